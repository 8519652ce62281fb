/*
 * Makes a workflow fire its default output when the JVM receives the USR2 signal. One handler,
 * installed when the class is initialised, forwards each signal to every unit in the shared
 * listener list. startUp adds a unit to the list and shutDown removes it. handleSignal stores the
 * signal and asks the workflow to execute the unit. execute then consumes the stored signal.
 */
package plugins.units.system;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.UnitDoc;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import sun.misc.Signal;

@UnitPluginImpl(uid = -3430866774363124591L, name = "Signal Unit", version = "1.0", defaultOutputTriggerName = "USR2")
@UnitDoc(doc = "Unit to catch system signal USR2")
public class SignalUnit extends UnitPlugin {
    protected static final long serialVersionUID = -3430866774363124591L;

    /**
     * Shared by every instance so one JVM-wide USR2 handler can reach all running units; a
     * copy-on-write list, since registration and signal delivery run on different threads.
     */
    private static final CopyOnWriteArrayList<SignalUnit> listeners = new CopyOnWriteArrayList<>();

    public static void addSignalListener(SignalUnit _listener) {
        // Skips a unit already in the list, so starting it twice does not make one signal execute
        // it twice.
        if (!listeners.contains(_listener)) {
            listeners.add(_listener);
        }
    }

    public static void removeSignalListener(SignalUnit _listener) {
        // Removing a unit that is not registered changes nothing.
        if (listeners.contains(_listener)) {
            listeners.remove(_listener);
        }
    }

    // Forward USR2 to every registered unit
    static {
        // Runs once per class load, so all instances share this single handler instead of each
        // installing its own.
        Signal.handle(new Signal("USR2"), sig -> listeners.forEach(_signalUnit -> _signalUnit.handleSignal(sig)));
    }

    /**
     * Set by handleSignal before the execution it requests, and cleared by execute, so one signal
     * yields at most one firing.
     */
    private Signal lastSignal = null;

    private final ReentrantLock lock = new ReentrantLock();

    public SignalUnit() {
        super(4);
    }

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.SYSTEM };
    }

    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        // Registered only while started, so signals arriving before startUp or after shutDown
        // reach no workflow.
        addSignalListener(this);
        return super.startUp(_workflow, _delay);
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        removeSignalListener(this);
        return super.shutDown(_workflow);
    }

    private void handleSignal(Signal _signal) {
        // Holds the lock across the store and the execute request, so a second delivery cannot
        // replace lastSignal between them.
        synchronized (lock) {
            lastSignal = _signal;
            getWorkflow().doExecute(this, true);
        }
    }

    @Override
    public void execute(Workflow _workflow) {
        if (lastSignal != null) {
            if (lastSignal.getName().equals("USR2")) {
                setDefaultOutputTrigger();
            } else {
                debug("not handling signal: " + lastSignal.getName());
            }
            // Cleared so a later execution with no new signal reports an error rather than firing
            // again.
            lastSignal = null;
        } else {
            error("no signal to handle");
        }
    }
}
