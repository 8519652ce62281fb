/*
 * Writes a quarter-second 440 Hz tone as a 16-bit mono WAV and plays it through PlayAudioFileUnit.
 * It then waits for the unit's listener to report that playback ended and the clip closed.
 */
package plugins.units.audio;

import host.Harness;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Plays through the stand-in sound device (ALSA's null device, set by the build). */
class AudioUnitsTest {
	@TempDir
	Path tmp;

	@Test
	void playsAShortWavToTheEnd() throws Exception {
		// The 8000 Hz sample rate divided by 4 gives 2000 frames, a quarter second.
		int frames = 8000 / 4;
		byte[] pcm = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
			// The low byte comes first, matching the little-endian format built below.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		File wav = tmp.resolve("beep.wav").toFile();
		AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, frames), AudioFileFormat.Type.WAVE, wav);

		Harness h = Harness.start(PlayAudioFileUnit.class, "file=" + wav).execute();
		assertTrue(h.printed().contains("trigger trgo"));
		PlayAudioFileUnit.AudioListener l = ((PlayAudioFileUnit) h.run.unit).audioListener;
		assertTrue(l.playing);
		// Polls every 20 ms for up to 5 seconds, so a clip that never stops fails the next
		// assertion instead of hanging.
		long end = System.currentTimeMillis() + 5000;
		while (l.playing && System.currentTimeMillis() < end) Thread.sleep(20);
		assertFalse(l.playing);
		assertFalse(l.clip.isOpen());
		h.stop();
	}
}
