/*
 * Runs on a Quartz worker thread at each fire; Quartz's default job factory creates a new instance
 * per run. Each run fetches the unit that SchedulerUnit.startUp placed in the scheduler context
 * and asks that unit's workflow to execute it.
 */
package plugins.units.time.scheduler;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Unit;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

/**
 *
 * Quartz Job for executing a workflow Unit on a scheduler trigger
 *
 */
public class TriggerJob implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        try {
            final Object unit = context.getScheduler().getContext().get(SchedulerUnit.UNIT_REF_STR);
            // Anything other than a SchedulerUnit under the key is logged rather than cast, and so
            // is a missing entry.
            if (unit instanceof SchedulerUnit) {
                ((Unit) unit).getWorkflow().doExecute(((Unit) unit), false);
            } else if (unit == null) {
                Logging.fatal("no unit in scheduler context!");
            } else {
                Logging.fatal("not a unit in scheduler context: " + unit.getClass().getName());
            }
        } catch (SchedulerException e) {
            Logging.logException(e);
        }
    }
}
