/*
 * Distributes string jobs to network workers over a ZeroMQ ROUTER socket bound on all interfaces
 * at the chosen TCP port. Exposed functions fill and edit the job queue. Each execute() call waits
 * once for one incoming message, answers it, and fires a trigger that tells the workflow whether
 * work remains. A worker that sends the ready string while jobs are queued is at first only
 * registered and given the default response; on its next ready message it is handed the head of
 * the queue, which then sits on the pending list until the Finished, Error or Remove functions
 * settle it. The socket, the queue, the pending list and the worker map are shared between
 * execute() and those functions.
 */
package plugins.units.network.zmq;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;
import com.toolsonair.core.workflow.model.port.param.TriggerPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.Charsets;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * plugin to create a load balancer using zmq's ROUTER socket.
 * the socket waits for any client to request a connection,
 * the unit registers a request as client and answers with the default response.
 * after that it will assign tasks to the clients using a ready-trigger
 * which the client sends through the socket 
 * 
 *
 */
@UnitPluginImpl(name = "ZMQ Balancer", version="1.0", uid=8592480207840362765L,
		defaultInputTriggerUid="itrg", defaultOutputTriggerUid="otrg", defaultOutputTriggerName="Tasks Done")
public class ZMQLoadBalancerUnit extends UnitPlugin {

	protected static final long serialVersionUID=8592480207840362765L;

	@TriggerPortParam(name="Trigger Client", uid="tgcl", isOutput=true)
	@PortDoc(doc="Output trigger")
	public TriggerPort outputTriggerClient;

	@TriggerPortParam(name="No Worker", uid="tgnw", isOutput=true)
	@PortDoc(doc="No Worker Trigger")
	public TriggerPort outputTriggerNoWorker;

	@IntegerPortParam(name = "Port", uid = "port", minimum = 1025, maximum = 65535, value = 9009, isInput = true)
	@PortDoc(doc = "Network port to bind to")
	public IntegerPort inputPort;

	@StringPortParam(name = "Ready match name", uid = "rdym", isInput = true)
	@PortDoc(doc = "Whenever a client sends this string, we push a task to it")
	public StringPort inputReadyMatch;

	@StringPortParam(name = "Default response", uid = "dftr", value = "OK", isInput = true)
	@PortDoc(doc = "default response for requests other than \"Ready match Name\"")
	public StringPort inputDefaultResponse;

	@StringPortParam(name = "Worker ID", uid = "wkid", isOutput = true)
	@PortDoc(doc = "Worker ID")
	public StringPort outputWorkerID;

	@StringPortParam(name = "from Worker", uid = "frwk", isOutput = true)
	@PortDoc(doc = "Message received from Worker")
	public StringPort outputFromWorker;

	@StringPortParam(name = "Sent", uid = "tsko", isOutput = true)
	@PortDoc(doc = "Task sent to worker")
	public StringPort outputToWorker;

	@IntegerPortParam(name = "# of Jobs", uid = "jbsc", isOutput = true)
	@PortDoc(doc = "Number of Jobs")
	public IntegerPort outputNumJobs;

	@IntegerPortParam(name = "# pending Jobs", uid = "jbwc", isOutput = true)
	@PortDoc(doc = "Number of pending Jobs")
	public IntegerPort outputNumJobsPending;
	
	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.NETWORK};
	}

	/**
	 * Per-worker record keyed by the ROUTER identity string: count is the number of tasks
	 * successfully sent to that worker, and currentJob is the last task handed to it, with the
	 * empty string meaning none is outstanding.
	 */
	private class WorkerStat {
		final String id;
		int count;
		String currentJob;
		WorkerStat(String _id) {
			id = _id;
			count = 0;
			currentJob = "";
		}
	}		
	
	/**
	 * Both are created when the unit is constructed; this first ROUTER socket is never bound,
	 * because endpoint starts out different from any tcp endpoint, so bindRouter closes it and
	 * makes a new bound socket.
	 */
	ZMQ.Context context = ZMQ.context(1);
	ZMQ.Socket router = context.socket(ZMQ.ROUTER);
	/**
	 * Poll sets for readability and writability of the current router; each refers to one socket
	 * instance, so bindRouter rebuilds them on every bind.
	 */
	private ZMQ.PollItem[] itemsIn, itemsOut;
	private String endpoint = "";
	/**
	 * Queue of jobs waiting to be sent, always taken from the head; tasklistPending holds jobs
	 * that were sent but not yet reported as finished. Jobs are plain strings matched by equality,
	 * so duplicates cannot be told apart and remove(Object) drops the first equal entry.
	 */
	private final ArrayList<String> tasklist = new ArrayList<>();
	private final ArrayList<String> tasklistPending = new ArrayList<>();
	private final HashMap<String, WorkerStat> workerTaskMap = new HashMap<>();
	
	@Override
	public void setupPorts() {
		// Rebinds only while running; before startUp the new port value is picked up by the bind
		// done there.
		setValueChangeListener(inputPort, (_port)->{if (isStartedUp()) bindRouter();});
	}
	
	@Override
	public boolean startUp(Workflow _workflow, long _delay) {
		// Bound before super.startUp so the socket and poll sets exist before the first execute().
		bindRouter();
		return super.startUp(_workflow, _delay);
	}
	
	@Override
	public boolean shutDown(Workflow _workflow) {
		unbindRouter();
		return super.shutDown(_workflow);
	}

	@Override
	public void freeInstance() {
		unbindRouter();
		// The socket is closed first because terminating a ZeroMQ context blocks while any of its
		// sockets is still open.
		context.term();
		super.freeInstance();
	}

	public void execute(Workflow _workflow) {
		// Per-message outputs are cleared first, so a step that times out leaves no stale worker
		// id, message or sent task from the previous step.
		outputWorkerID.safeReset();
		outputFromWorker.safeReset();
		outputToWorker.safeReset();
		byte[] id = null;
		try {
		// wait for client to connect
		try {
			ZMQ.poll(itemsIn, ZMQUtils.POLL_DEFAULT_TIMEOUT);
		} catch (ZMQException e) {
			Logging.logException(e);
			return;
		}
		// check if we got data or if we were interrupted
		if (itemsIn[0].isReadable()) {
			// The first frame a ROUTER socket delivers is the sender's identity, which is needed
			// later to address the reply.
			id = router.recv();
		} else {
			if (Thread.currentThread().isInterrupted()) return;
		}
		
		// Reached when the poll timed out without an interrupt. With nothing queued or pending the
		// step counts as done; otherwise work is outstanding but no worker asked for it, so No
		// Worker fires.
		if (id == null) {
			if (tasklist.isEmpty() && tasklistPending.isEmpty())
				this.setDefaultOutputTrigger();
			else
				outputTriggerNoWorker.set(true); // no worker connected
			return;
		}

		// we got a client, converting id to a string 
		String idStr = new String(id, Charsets.UTF_8);
		
		// now get the message
		String clientdata = null;
		// With identity, delimiter and body frames, the third frame is the body; with only two
		// frames, a non-empty second frame is taken as the body.
		if (router.hasReceiveMore()) {
			byte[] delim = router.recv();
			if (router.hasReceiveMore()) {
				clientdata = new String(router.recv(), Charsets.UTF_8);
			} else {
				if (delim.length > 0) {
					//we got no delimiter so assume this is the message
					clientdata = new String(delim, Charsets.UTF_8);
				} else {
					debug(" ### client did not send data: " + idStr);
				}
			}
		}
		
		// report worker id and what worker sent
		outputWorkerID.set(idStr);;
		if (clientdata == null)
			outputFromWorker.safeReset();
		else
			outputFromWorker.set(clientdata);

		// now response: identity (deliver to client that sent to us), empty delimiter and body are
		// sent together, so a reply that cannot be written leaves no frames on the socket
		if ((clientdata != null) && !clientdata.isEmpty() && clientdata.equals(inputReadyMatch.get()) && !tasklist.isEmpty()) {
			// assign task
			if (workerTaskMap.containsKey(idStr)) {
				// worker is registered, send job to worker
				WorkerStat wstat = workerTaskMap.get(idStr);

				// wait until output is writable, polling up to 1000 times for 10 ms each
				final long maxPolls = 1000;
				// The loop ends early on writability, an interrupt or a poll error; the writable
				// flag is checked again after the loop to tell these apart.
				for (int centitick = 0; centitick < maxPolls; centitick++) {
					try {
						ZMQ.poll(itemsOut, ZMQUtils.POLL_DEFAULT_TIMEOUT);
					} catch (ZMQException e) {
						Logging.logException(e);
						break;
					}
					// check if we can send or if interrupt 
					if (itemsOut[0].isWritable() || Thread.currentThread().isInterrupted())
						  break;
				}
				
				// get task from list
				boolean result = false;
				// The task leaves the queue before the send so a failed send can put it back; it
				// returns at the tail, e.g. a queue of [a, b, c] where sending a fails becomes [b,
				// c, a].
				String task =  tasklist.remove(0);
				// check if socket is writable (detect errors)
				if (itemsOut[0].isWritable()) {
					info("sending task: '" + task + "' to client with id: " + idStr);
					wstat.currentJob = task;
					// Because of &&, the first frame that fails stops the chain and the later
					// frames are not attempted.
					result = router.send(id, ZMQ.SNDMORE) && router.sendMore("") && router.send(task);
				} else {
					// got interrupted?
					if (Thread.currentThread().isInterrupted()) 
						debug("thread got interrupted");
					error(" could not write to client: " + idStr);
				}

				// put on progress list
				if (result) {
					// sent succesful
					tasklistPending.add(task);
					outputToWorker.set(task);
					// Counts only successful sends; this is the number getWorkerStat reports.
					wstat.count++;
				} else {
					error("failed to send task to worker: " + idStr + ". Adding task to jobs again.");
					tasklist.add(task); // re-add
				}
				updateJobOutput(); // update output
			} else {
				// worker is not registered -> send the default response
				info("registering worker: " + idStr);
				// The worker is only registered here; its first ready message receives the default
				// response, and it gets a task on its next ready message.
				workerTaskMap.put(idStr, new WorkerStat(idStr));
				router.send(id, ZMQ.SNDMORE);
				router.sendMore("");
				router.send(inputDefaultResponse.get());
				outputToWorker.set(inputDefaultResponse.get());
			}
		} else {
			// nothing matching "ready" or tasklist is empty -> send the default response
			router.send(id, ZMQ.SNDMORE);
			router.sendMore("");
			router.send(inputDefaultResponse.get());
			outputToWorker.set(inputDefaultResponse.get());
		}
		
		// check if done
		if (tasklist.isEmpty() && tasklistPending.isEmpty())  {
			// Done only when both the queue and the pending list are empty; otherwise Trigger
			// Client fires so the workflow can run execute() again.
			this.setDefaultOutputTrigger();
		} else {
			// got more to do -> set trigger for client
			outputTriggerClient.set(true);
		}
		
		} catch (Exception e) {
			// Any other runtime failure in the step is only logged, and no trigger is fired.
			Logging.logException(e);
		}
	}
	
	
	private void updateJobOutput() {
		outputNumJobs.set(tasklist.size());
		outputNumJobsPending.set(tasklistPending.size());		
	}

	private void bindRouter() {
		String new_endpoint = "tcp://*:" + inputPort.get();
		if (router != null) {
			if (endpoint != null && endpoint.equals(new_endpoint))
				return; // already open with right parameters
			// else we got new parameters
			unbindRouter();
		}
		endpoint = new_endpoint;

		// bind create and bind the data socket
		try {
			router = context.socket(ZMQ.ROUTER);
			// Linger 0 makes close() discard unsent frames instead of holding them, so the later
			// context term does not wait on them.
			router.setLinger(0);
			router.bind(endpoint);
			itemsIn = new ZMQ.PollItem[]{
					new ZMQ.PollItem(router, ZMQ.Poller.POLLIN)
			};
			itemsOut = new ZMQ.PollItem[]{
					new ZMQ.PollItem(router, ZMQ.Poller.POLLOUT)
			};			
		} catch (ZMQException e) {
			Logging.logException("Failed binding router", e);
			// After a failed bind, router and itemsIn are left null.
			unbindRouter();
		}
	}

	private void unbindRouter() {
		// close and remove the data socket. Close doesnt destroy context.
		if (router != null) {
			try {
				router.close();
			} catch (ZMQException e) {
				error("error closing router!");
			}
			router = null;
		}
		itemsIn = null;
	}

	/* ---------------------------------------------------------------------------------------------------------
	 * Functions
	 */

	@ExposedUnitFunction(name = "Add Jobs", uid = "tc1f")
	@IntegerPortParam(name = "# of Jobs", uid = "tc1r")
	public void addJobs(Unit _unit,
			@ArrayPortParam(name = "Jobs", uid = "tc00") ArrayList<String> _joblist) {
		Port<?> numJobs = _unit.getPortWithId("tc1r");
		if (numJobs == null) {
			this.fatal("could not get # of Jobs output");
			return;
		}
		// Appends after any queued jobs and keeps their order; both the unit's counter and this
		// function's result port receive the new queue size.
		tasklist.addAll(_joblist);
		outputNumJobs.set(tasklist.size());
		numJobs.setIntValue(tasklist.size());
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Add Job", uid = "adjb")
	public void addJob(Unit _unit,
			@StringPortParam(name = "Job", uid = "tc00") String _job) {
		tasklist.add(_job);
		outputNumJobs.set(tasklist.size());
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Clear Jobs", uid = "tc2f")
	public void clearJobs(Unit _unit) {
		// Only the queue is emptied; pending jobs and registered workers stay as they are.
		tasklist.clear();
		outputNumJobs.set(tasklist.size());
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Get Jobs", uid = "tc3f")
	@ArrayPortParam(name = "Jobs", uid = "tc3r")
	public void getJobs(Unit _unit) {
		Port<?> outputJobs = _unit.getPortWithId("tc3r");
		if (outputJobs == null) {
			this.fatal("could not get Jobs output");
			return;
		}
		// The queue is copied, so later queue changes do not alter the array already handed to the
		// port.
		ArrayList<Object> retArr = new ArrayList<>(tasklist);
		outputJobs.setArrayValue(retArr);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Set Jobs", uid = "tc4f")
	public void setJobs(Unit _unit,
			@ArrayPortParam(name = "Jobs", uid = "tc00") ArrayList<String> _joblist) {
		// Replaces the queue but leaves the pending list alone, so the same job string can end up
		// both queued and pending.
		tasklist.clear();
		tasklist.addAll(_joblist);
		outputNumJobs.set(tasklist.size());
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Clear pending Jobs", uid = "tc5f")
	public void clearProgressJobs(Unit _unit) {
		tasklistPending.clear();
		outputNumJobsPending.set(tasklistPending.size());
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Remove pending Job", uid = "tc6f")
	public void removeProgressJob(Unit _unit,
			@StringPortParam(name = "Job", uid = "tc00") String _job) {
		// Removes the first equal pending entry; if there is none, nothing changes, but the
		// trigger still fires.
		tasklistPending.remove(_job);
		outputNumJobsPending.set(tasklistPending.size());
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Get pending Jobs", uid = "gtpj")
	@ArrayPortParam(name = "Pending Jobs", uid = "pdjb")
	public void getPendingJobs(Unit _unit) {
		Port<?> outputPending = _unit.getPortWithId("pdjb");
		if (outputPending == null) {
			this.fatal("could not get Pending Jobs output");
			return;
		}
		ArrayList<Object> retArr = new ArrayList<>(tasklistPending);
		outputPending.setArrayValue(retArr);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Worker Statistic", uid = "wsta")
	@StructurePortParam(name="Statistic", uid="osta")
	public void getWorkerStat(Unit _unit) {
		Port<?> outputStat = _unit.getPortWithId("osta");
		if (outputStat == null) {
			this.fatal("could not get Statistic output port");
			return;
		}
		Structure outputStructure = new Structure();
		// One member per worker, its identity string mapped to the number of tasks sent to it, in
		// HashMap iteration order.
		workerTaskMap.forEach((_id, _workerStat)->{outputStructure.addMember(_id, _workerStat.count);});
		outputStat.setStructureValue(outputStructure);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Clear Worker List", uid = "clrw")
	public void clearWorkerList(Unit _unit) {
		// Forgotten workers must register again with a ready message before they receive tasks.
		workerTaskMap.clear();
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "Current Job", uid = "curr")
	@StringPortParam(name = "Current Job", uid="thej")
	public void getCurrentJobForClientFunc(Unit _unit,
			@StringPortParam(name = "Client ID", uid = "clid") String _clientId) {
		Port<?> outputJob = _unit.getPortWithId("thej");
		if (outputJob == null) {
			this.fatal("could not get Current Job output port");
			return;
		}
		// An unknown client id resets the result port and fires no trigger.
		if (workerTaskMap.containsKey(_clientId)) {
			WorkerStat stat = workerTaskMap.get(_clientId);
			outputJob.setStringValue(stat.currentJob);
			_unit.setDefaultOutputTrigger();
		} else {
			error("client is not registered with id: " + _clientId);
			outputJob.safeReset();
		}
	}

	@ExposedUnitFunction(name = "Finished Job", uid = "fini")
	public void finishedJobFunc(Unit _unit,
			@StringPortParam(name = "Client ID", uid = "clid") String _clientId) {
		if (workerTaskMap.containsKey(_clientId)) {
			WorkerStat stat = workerTaskMap.get(_clientId);
			if (stat.currentJob.isEmpty()) {
				debug("client has no current job: " + _clientId);
				return;
			}
			// The trigger fires only when the worker's job was actually pending; in every case
			// where a job was recorded, currentJob is cleared afterwards, so the same job cannot
			// be settled twice.
			if (tasklistPending.contains(stat.currentJob)) {
				tasklistPending.remove(stat.currentJob);
				outputNumJobsPending.set(tasklistPending.size());
				_unit.setDefaultOutputTrigger();
			} else {
				if (tasklist.contains(stat.currentJob))
					error("job is not pending: " + stat.currentJob);
				else
					error("job not in list: " + stat.currentJob);
			}
			stat.currentJob = "";
		} else {
			error("client is not registered with id: " + _clientId);
		}
	}

	@ExposedUnitFunction(name = "Error Job", uid = "erjb")
	public void errorJobFunc(Unit _unit,
			@StringPortParam(name = "Client ID", uid = "clid") String _clientId) {
		if (workerTaskMap.containsKey(_clientId)) {
			WorkerStat stat = workerTaskMap.get(_clientId);
			if (stat.currentJob.isEmpty()) {
				debug("client has no current job: " + _clientId);
				return;
			}
			// A failed job moves from the pending list back to the tail of the queue, unless an
			// equal string is already queued, in which case it is only dropped from the pending
			// list.
			if (tasklistPending.contains(stat.currentJob)) {
				tasklistPending.remove(stat.currentJob);
				if (!tasklist.contains(stat.currentJob))
					tasklist.add(stat.currentJob); // re-add
				else
					error("tasklist already contains job: " + stat.currentJob);
				updateJobOutput();
				_unit.setDefaultOutputTrigger();
			} else {
				if (tasklist.contains(stat.currentJob))
					error("job is not pending: " + stat.currentJob);
				else
					error("job not in list: " + stat.currentJob);
			}
			stat.currentJob = "";
		} else {
			error("client is not registered with id: " + _clientId);
		}
	}


	@ExposedUnitFunction(name = "Remove Client", uid = "rmcl")
	public void removeClientFunc(Unit _unit,
			@StringPortParam(name = "Client ID", uid = "clid") String _clientId,
			@BooleanPortParam(name="Re-add pending job", uid="read") boolean _readd) {
		// The worker is dropped in every case. With _readd set, its pending job goes back to the
		// queue as in errorJobFunc. The trigger fires only when _readd is false or the pending job
		// was moved back; an unknown id does nothing.
		if (workerTaskMap.containsKey(_clientId)) {
			WorkerStat stat = workerTaskMap.remove(_clientId);
			if (_readd) {
				if (!stat.currentJob.isEmpty()) {
					if (tasklistPending.contains(stat.currentJob)) {
						tasklistPending.remove(stat.currentJob);
						if (!tasklist.contains(stat.currentJob))
							tasklist.add(stat.currentJob); // re-add
						else
							error("tasklist already contains job: " + stat.currentJob);
						updateJobOutput();
						_unit.setDefaultOutputTrigger();
					} else {
						if (tasklist.contains(stat.currentJob))
							error("job is not pending: " + stat.currentJob);
						else
							error("job not in list: " + stat.currentJob);
					}
				}
			} else {
				_unit.setDefaultOutputTrigger();
			}
		}
	}
	
}
