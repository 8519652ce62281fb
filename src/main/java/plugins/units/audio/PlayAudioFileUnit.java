/*
 * Plays a sound file through a javax.sound Clip when the unit executes, and fires the Done trigger
 * once playback stops or the line closes. execute lazily creates one AudioListener that owns a
 * single Clip, and startPlaybackIfRequested opens the file named by the File Name port and starts
 * that clip unless Stop is set. A change on the Stop port calls togglePlayback, which stops or
 * restarts playback, but only while the unit is started up. The listener's stop is reached either
 * from the clip's STOP or CLOSE events or directly, closes the stream and clip, and calls
 * playbackComplete, whose complete flag lets Done fire once per start.
 */
package plugins.units.audio;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.TriggerPortParam;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

@UnitPluginImpl(name = "Play Audio File", uid = -3986664281697350108L, version = "1.0")
@UnitDoc(doc = "Plays an audio file from a specified file location.")
public class PlayAudioFileUnit extends UnitPlugin {

	protected static final long serialVersionUID = -3986664281697350108L;

	@PortDoc(doc = "Input file name")
	@StringPortParam(name = "File Name", uid = "file", isInput = true)
	public StringPort inputFilename;

	@PortDoc(doc = "Stop playback")
	@BooleanPortParam(name = "Stop", uid = "stop", isInput = true)
	public BooleanPort inputStop;

	@PortDoc(doc = "Output done execution flow trigger")
	@TriggerPortParam(name = "Done", uid = "done", isOutput = true)
	public TriggerPort outputDone;

	public AudioListener audioListener;

	/**
	 * Set by playbackComplete and cleared on each new start; a clip stop followed by its close
	 * event would otherwise fire Done twice for one playback.
	 */
	private boolean complete = false;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.AUDIO };
	}

	@Override
	protected void setupPorts() {
		// Stop changes act at once between executions, not only when the unit next executes.
		setValueChangeListener(inputStop, _port -> {
			togglePlayback(inputStop.get());
		});
	}

	@Override
	public boolean shutDown(Workflow _workflow) {
		stopPlayback();
		audioListener = null;
		return super.shutDown(_workflow);
	}

	@Override
	public void execute(Workflow _workflow) {
		// The listener is created on first execute; a missing audio line makes the constructor
		// throw, which is logged here.
		if (audioListener == null) {
			try {
				audioListener = new AudioListener(this);
			} catch (Exception e) {
				error(e.getMessage());
			}
		}
		// Without a listener execute returns early, so the default output trigger is not fired
		// either.
		if (audioListener == null) {
			return;
		}
		startPlaybackIfRequested();
		// startPlaybackIfRequested does nothing while Stop is set, so this only stops a clip that
		// was already playing.
		if (inputStop.get()) {
			stopPlayback();
		}
		setDefaultOutputTrigger();
	}

	private void startPlaybackIfRequested() {
		if (audioListener != null && !inputStop.get()) {
			// A second execute while the clip is playing leaves it running rather than restarting
			// it.
			if (!audioListener.playing) {
				if (!inputFilename.isEmpty()) {
					// Done is lowered and the completion guard reset before the clip starts, so the
					// next stop or close event fires Done again, however soon it comes.
					outputDone.set(false);
					complete = false;
					// The port value goes through FileUtils.checkPath with the workflow before it
					// is opened as a File.
					audioListener.startPlayback(FileUtils.checkPath(inputFilename.get(), getWorkflow()));
				}
			}
		}
	}

	void stopPlayback() {
		if (audioListener != null && audioListener.playing) {
			audioListener.stop();
		}
	}

	void togglePlayback(boolean _stop) {
		// Prevents startPlayback()- or stopPlayback()-calls on the audioListener if the
		// workflow is stopped
		if (!isStartedUp())
			return;
		if (_stop) {
			stopPlayback();
		} else {
			startPlaybackIfRequested();
		}
	}

	/**
	 * Done is pulsed only when outputDone has an observer that is a Port; the first such observer
	 * is run synchronously by the workflow while Done is true, and Done is lowered again
	 * afterwards. complete is set before that check, so with no connection the call still counts
	 * and later calls return early.
	 */
	public void playbackComplete() {
		if (complete)
			return;
		complete = true;
		TriggerPort next_trigger = null;
		Object[] obs = outputDone.getObservers();
		for (Object listener : obs) {
			if (listener instanceof Port) {
				next_trigger = (TriggerPort) listener;
				break;
			}
		}
		if (next_trigger == null)
			return;
		outputDone.set(true);
		getWorkflow().executeUnit(next_trigger);
		outputDone.set(false);
	}

	/**
	 * Bridges the Clip's line events to the unit; the one Clip made in the constructor is reopened
	 * by each startPlayback after stop has closed it.
	 */
	class AudioListener implements LineListener {
		AudioInputStream audioInputStream;
		private boolean done = false;
		boolean playing = false;
		Clip clip;
		PlayAudioFileUnit playAudioFileUnit;

		public AudioListener(PlayAudioFileUnit _unit) {
			playAudioFileUnit = _unit;
			try {
				clip = AudioSystem.getClip();
			} catch (LineUnavailableException e) {
				// Reported by execute, which then keeps no listener without a clip.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		void startPlayback(String _filename) {
			try {
				audioInputStream = AudioSystem.getAudioInputStream(new File(_filename));
				clip.addLineListener(this);
				clip.open(audioInputStream);
				try {
					clip.start();
					// playing becomes true only after start succeeds, so a failed start leaves the
					// unit free to try again on the next execute.
					playing = true;
				} catch (Exception e) {
					error(e.getMessage());
				}
			} catch (Exception e) {
				error(e.getMessage());
				// The clip did not take the stream, so nothing else will close it.
				try {
					if (audioInputStream != null) audioInputStream.close();
				} catch (IOException x) {
					error(x.getMessage());
				}
			}
		}

		@Override
		public synchronized void update(LineEvent event) {
			LineEvent.Type eventType = event.getType();
			// Both event types lead to the same stop, since stop closes the clip and that close
			// raises a further event; playbackComplete's guard absorbs the repeat.
			if (eventType == LineEvent.Type.STOP || eventType == LineEvent.Type.CLOSE) {
				stop();
			}
		}

		/**
		 * Synchronized with update and waitUntilDone; done and notifyAll release any thread
		 * blocked in waitUntilDone. An IOException while closing the stream skips the clip close
		 * and playbackComplete but still sets done.
		 */
		public synchronized void stop() {
			done = true;
			try {
				audioInputStream.close();
				clip.close();
				playing = false;
				playAudioFileUnit.playbackComplete();
			} catch (IOException e) {
				error(e.getMessage());
			}
			notifyAll();
		}

		/**
		 * done is never reset, so after the first stop this returns at once.
		 */
		public synchronized void waitUntilDone() throws InterruptedException {
			while (!done) {
				wait();
			}
		}
	}
}
