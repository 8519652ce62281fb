/*
 * Runs a private in-memory Quartz scheduler for each unit instance and exposes workflow functions
 * that add, list, reschedule, cancel and clear one-shot jobs. The first startUp creates and starts
 * the scheduler and stores this unit in the scheduler context. Later startUp calls restart it.
 * shutDown only puts it in standby, while freeInstance shuts it down and drops it, so the next
 * startUp builds a fresh one. Each fired job is a TriggerJob that reads the unit back from that
 * context and executes it in its workflow. Every exposed function refuses to act while no
 * scheduler exists.
 */
package plugins.units.time.scheduler;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Scheduler Unit based on the Quartz library.
 *
 * Make it possible to add a new Unit trigger on a specific time. 
 * Jobs are kept in memory only (RAM job store) and are not persisted;
 * they are lost when the unit instance is freed.
 */
@UnitDoc(doc = "Scheduler Unit usindg Quartz")
@UnitPluginImpl(name = "Scheduler Unit", version = "1.0", uid = 3518659330765368524l)
public class SchedulerUnit extends UnitPlugin {

    protected static final long serialVersionUID = 3518659330765368524l;

    // disable Quartz Logging, unless ERROR
    static {
        // Quartz logs under the org.quartz logger hierarchy, so raising this one level quiets all
        // its classes.
        Logger logger = Logger.getLogger("org.quartz");
        logger.setLevel(Level.ERROR);
    }

    public SchedulerUnit() {
        super(1024);
    }

    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.EVENT, UnitCategory.FLOW_CONTROL };
    }

    @Override
    public void setupPorts() {
    }

    /*
     * SCHEDULER Run/Stop
     */
    private Scheduler scheduler = null;

    /**
     * startUp stores this unit in the scheduler context under this key, and TriggerJob reads it
     * back with the same key, so both sides must agree.
     */
    public static final String UNIT_REF_STR = "unitRef";

    @Override
    public boolean startUp(Workflow workflow, long delay) {
        // A non-null scheduler here is one that shutDown left in standby, so start resumes it with
        // its jobs instead of building another.
        if (scheduler != null) {
            try {
                scheduler.start();
            } catch (SchedulerException e) {
                Logging.logException(e);
            }
        } else {
            try {
                Properties props = new Properties();
                props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
                // A random instance name keeps StdSchedulerFactory from returning a scheduler
                // already registered under the same name by another unit, so each unit owns its
                // own jobs.
                props.setProperty("org.quartz.scheduler.instanceName", UUID.randomUUID().toString());
                // The RAM job store keeps jobs only in memory, so all scheduled jobs vanish when
                // the scheduler is shut down.
                props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
                props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
                // At most ten jobs run at the same time; later fires wait for a free worker
                // thread.
                props.setProperty("org.quartz.threadPool.threadCount", "10");
                scheduler = (new StdSchedulerFactory(props)).getScheduler();
                // The unit is placed in the context before start, so no job can fire and find the
                // key missing.
                scheduler.getContext().put(UNIT_REF_STR, this);
                scheduler.start();
            } catch (SchedulerException e) {
                Logging.logException(e);
            }
        }
        // Failures are only logged and startup still reports success; if getScheduler failed, the
        // field stays null and the exposed functions report "no scheduler!".
        return true;
    }

    @Override
    public boolean shutDown(Workflow workflow) {
        if (scheduler != null) {
            try {
                // Standby stops triggers from firing but keeps the jobs, so a later startUp
                // resumes them; triggers whose time passed meanwhile follow their misfire rule.
                scheduler.standby();
            } catch (SchedulerException e) {
                Logging.logException(e);
            }
        }
        return true;
    }

    @Override
    public void freeInstance() {
        if (scheduler != null) {
            try {
                // Quartz cannot restart a shut-down scheduler, so the field is cleared in finally
                // even if shutdown throws, forcing startUp to build a new one.
                scheduler.shutdown();
            } catch (SchedulerException e) {
                Logging.logException(e);
            } finally {
                scheduler = null;
            }
        }
        super.freeInstance();
    }

    public void execute(Workflow workflow) {
        setDefaultOutputTrigger();
    }

    @ExposedUnitFunction(name = "Add Now", uid = "_now")
    public void doAddNowJob(Unit unit) {
        if (scheduler == null) {
            fatal("no scheduler!");
            return;
        }

        // Without an identity, Quartz generates a unique job name in the default group; the
        // trigger fires once, as soon as a worker thread is free.
        JobDetail job = JobBuilder.newJob(TriggerJob.class).build();
        Trigger trigger = TriggerBuilder.newTrigger().startNow().build();
        try {

            scheduler.scheduleJob(job, trigger);
            // The output trigger signals that the job was scheduled, not that it has run; the run
            // happens later on a Quartz thread.
            unit.setDefaultOutputTrigger();
        } catch (SchedulerException e) {
            Logging.logException(e);
        }
    }

    @ExposedUnitFunction(name = "Schedule Trigger", uid = "schT")
    @StringPortParam(name = "Job Name", uid = "jbnm")
    public void doScheduleTrigger(//
            Unit unit, //
            @StringPortParam(name = "Job Name", uid = "jbni") String name, //
            @LongPortParam(name = "Time", uid = "ttim") long time //
    ) {
        if (scheduler == null) {
            fatal("no scheduler!");
            return;
        }
        // The Job Name output port is reset first, so a call that is rejected or fails leaves no
        // stale name from an earlier call.
        Port<?> outputJobName = unit.getPortWithId("jbnm");
        if (outputJobName == null) {
            fatal("could not get Job Name port");
            return;
        }
        outputJobName.safeReset();

        // The time is in milliseconds since the epoch; for example, 0 becomes a date in 1970, is
        // dropped as past and fires no output trigger.
        Date fireDate = new Date(time);
        if (fireDate.before(new Date())) {
            info("ignoring past date");
            return;
        }
        JobDetail job;
        // An empty name lets Quartz generate a unique one, while a given name goes to the default
        // group; if that name is already scheduled, scheduleJob throws and the exception is only
        // logged.
        if (name.isEmpty()) {
            job = JobBuilder.newJob(TriggerJob.class).build();
        } else {
            job = JobBuilder.newJob(TriggerJob.class).withIdentity(name).build();
        }
        // The next-with-remaining-count misfire rule means this single-shot trigger is not
        // replayed late if its time passes while the scheduler is in standby.
        Trigger trigger = TriggerBuilder.newTrigger().startAt(fireDate) //
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionNextWithRemainingCount()).build();

        try {
            scheduler.scheduleJob(job, trigger);
            // The actual key name, generated or given, is reported so callers can later cancel or
            // reschedule the job by it.
            outputJobName.setStringValue(job.getKey().getName());
            unit.setDefaultOutputTrigger();
        } catch (SchedulerException e) {
            Logging.logException(e);
        }
    }

    @ExposedUnitFunction(name = "Cancel Trigger", uid = "cncl")
    public void doCancelJob(//
            Unit unit, //
            @StringPortParam(name = "Job Name", uid = "jbnm") String name //
    ) {
        if (scheduler == null) {
            fatal("no scheduler!");
            return;
        }
        // A JobKey built from a name alone uses Quartz's default group, which matches jobs created
        // here with or without an explicit name.
        JobKey key = new JobKey(name);
        try {
            boolean result = scheduler.deleteJob(key);
            // deleteJob returns false when no job has that key, for example a one-shot job that
            // already ran and was removed.
            unit.setDefaultTrigger(result);
        } catch (SchedulerException e) {
            Logging.logException(e);
        }
    }

    @ExposedUnitFunction(name = "Re-schedule Trigger", uid = "jbup")
    public void doUpdateJob(//
            Unit unit, //
            @StringPortParam(name = "Job Name", uid = "jbnm") String name, //
            @LongPortParam(name = "Time", uid = "jbtm") long time //
    ) {
        if (scheduler == null) {
            fatal("no scheduler!");
            return;
        }

        Date fireDate = new Date(time);
        if (fireDate.before(new Date())) {
            info("ignoring past date");
            return;
        }
        try {
            // One new trigger is built up front and swapped in for each existing trigger of the
            // job.
            Trigger trigger = TriggerBuilder.newTrigger().startAt(fireDate) //
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionNextWithRemainingCount()).build();

            JobKey key = new JobKey(name);
            // An unknown name yields an empty list, so the loop does nothing and the result stays
            // true.
            List<? extends Trigger> triggers = scheduler.getTriggersOfJob(key);
            info("rescheduling #trigger: " + triggers.size());
            boolean fail = false;
            for (Trigger trig : triggers) {
                try {
                    scheduler.rescheduleJob(trig.getKey(), trigger);
                } catch (SchedulerException e) {
                    Logging.logException(e);
                    // A failure on one trigger is logged and the loop continues with the rest; any
                    // failure makes the final result false.
                    fail = true;
                }
            }
            unit.setDefaultTrigger(!fail);
        } catch (SchedulerException e) {
            Logging.logException(e);
        }
    }

    @ExposedUnitFunction(name = "Get Scheduled Trigger", uid = "gttr")
    @ArrayPortParam(name = "Job Names", uid = "jids")
    public void doGetScheduledTrigger(//
            Unit unit //
    ) {
        if (scheduler == null) {
            fatal("no scheduler!");
            return;
        }
        Port<?> outputJobIds = unit.getPortWithId("jids");
        if (outputJobIds == null) {
            fatal("could not get Job Name port");
            return;
        }

        ArrayList<Object> jobNames = new ArrayList<Object>();
        try {
            // Every job group is walked and every job name collected; group names and next fire
            // times go only to the log, not to the output.
            for (String groupName : scheduler.getJobGroupNames()) {

                for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.<JobKey> jobGroupEquals(groupName))) {

                    String jobName = jobKey.getName();
                    jobNames.add(jobName);
                    String jobGroup = jobKey.getGroup();

                    // Only the first trigger's next fire time is logged, and it is null when the
                    // job has no trigger.
                    List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);
                    // TODO for now only one trigger
                    Date nextFireTime = triggers.isEmpty() ? null : triggers.get(0).getNextFireTime();

                    info("[jobName] : " + jobName + " [groupName] : " + jobGroup + " - " + nextFireTime);
                }
            }

            outputJobIds.setArrayValue(jobNames);
            unit.setDefaultOutputTrigger();
        } catch (SchedulerException e) {
            Logging.logException(e);
            // On failure the port is reset, so it does not keep an earlier list.
            outputJobIds.safeReset();
        }
    }

    @ExposedUnitFunction(name = "Clear", uid = "cler")
    public void doClear(//
            Unit unit //
    ) {
        if (scheduler == null) {
            fatal("no scheduler!");
            return;
        }
        try {
            // clear removes all jobs and triggers while the scheduler keeps running, so nothing
            // scheduled so far will fire.
            scheduler.clear();
            unit.setDefaultOutputTrigger();
        } catch (SchedulerException e) {
            Logging.logException(e);
        }
    }
}
