/*
 * Reads storage information from the file stores of the default file system. execute lists every
 * store's name and toString into two output arrays. Each exposed function looks up a store by name
 * through findFileStoreByName, writes one value into a port fetched by uid from the Unit it is
 * given, then sets a result flag and calls setDefaultTrigger with the outcome. A missing port
 * reports an error and sets no trigger; a missing store or an IOException leaves the result false.
 */
package plugins.units.file;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.ArrayList;

//*************************************************************
@UnitDoc(doc = "Unit for getting information on disks found by the system")
@UnitPluginImpl(
		name = "Mounted Disks List",
		version = "1.0", uid = -3314425890338808096L)
//*************************************************************
public class MountedDisksUnit extends UnitPlugin {
	protected static final long serialVersionUID = -3314425890338808096L;


	@PortDoc(doc = "Array of all mounted disk names")
	@ArrayPortParam(isOutput = true, name = "Mounted Disk Names", uid = "moun")
	public ArrayPort ouputDiskNames;

	@PortDoc(doc = "The full information for disks (may include the mount path)")
	@ArrayPortParam(isOutput = true, name = "Full info", uid = "tost")
	public ArrayPort outputFullInfo;
	
	//*************************************************************
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}

	//*************************************************************
	@Override
	public void execute(@SuppressWarnings("unused") Workflow _workflow) {
		// Both lists are filled in the same loop, so index i in each refers to the same store.
		ArrayList<Object> diskNames = new ArrayList<>();
		ArrayList<Object> toStrings = new ArrayList<>();

		FileSystems.getDefault().getFileStores().forEach(store -> {
			diskNames.add(store.name());
			toStrings.add(store.toString());
		});

		// The arrays are replaced on every run, so stores that are no longer mounted drop out.
		ouputDiskNames.setArrayValue(diskNames);
		outputFullInfo.setArrayValue(toStrings);

		setDefaultOutputTrigger();
	}

	//*************************************************************
	@ExposedUnitFunction(name = "Usable Space", uid = "avai", defaultFailTriggerUid="errt")
	@LongPortParam(name = "Usable Space in Bytes", uid = "usab")
	@BooleanPortParam(name = "Success", uid = "succ")
	public void getAvailableSpace(Unit _unit, @StringPortParam(name = "Mount Name", uid = "path") String _name) {

		// The ports are looked up on the Unit passed in, using the uids declared in the
		// annotations above; when either is null, nothing is written.
		Port<?> outputBytes = _unit.getPortWithId("usab");
		Port<?> successPort = _unit.getPortWithId("succ");

		if (outputBytes != null && successPort != null) {
			FileStore store = findFileStoreByName(_name);

			// Stays false when the store is not found or the query throws, so the Success port
			// reads false and setDefaultTrigger receives false.
			boolean result = false;

			if (store != null) {
				try {
					// Usable space is the number of bytes available to this JVM, which may be less
					// than the unallocated space.
					outputBytes.setLongValue(store.getUsableSpace());
					result = true;
				} catch (IOException _e) {
					Logging.logException(_e);
				}
			}
			successPort.setBooleanValue(result);
			_unit.setDefaultTrigger(result);
		} else {
			error("error tying to get port with id in Exposed function");
		}
	}
	
	/**
	 * Compares names exactly and case-sensitively in iteration order and returns the first match;
	 * when none matches, it reports an error and returns null, which callers treat as failure.
	 */
	private FileStore findFileStoreByName(String _name) {
		
		for (FileStore store : FileSystems.getDefault().getFileStores()) {
			if (store.name().equals(_name)) {
				return store;
			}
		}
		error("cound not find store with name: "+_name);
		return null;
	}

	//*************************************************************
	@ExposedUnitFunction(name = "Total Space", uid = "tota", defaultFailTriggerUid="errt")
	@LongPortParam(name = "Total Space in Bytes", uid = "tota")
	@BooleanPortParam(name = "Success", uid = "succ")
	public void getTotalSpace(Unit _unit, @StringPortParam(name = "Mount Name", uid = "path") String _name) {
		// The uid "tota" is used both for the function and for its output port; only the port
		// lookup uses it here.
		Port<?> outputBytes = _unit.getPortWithId("tota");
		Port<?> successPort = _unit.getPortWithId("succ");

		if (outputBytes != null && successPort != null) {
			FileStore store = findFileStoreByName(_name);

			boolean result = false;
			if (store != null) {
				try {
					outputBytes.setLongValue(store.getTotalSpace());
					result = true;
				} catch (IOException _e) {
					Logging.logException(_e);
				}
			}
			successPort.setBooleanValue(result);
			_unit.setDefaultTrigger(result);
		} else {
			error("error tying to get port with id in Exposed function");
		}
	}

	//*************************************************************
	@ExposedUnitFunction(name = "Unallocated Space", uid = "unal", defaultFailTriggerUid="errt")
	@LongPortParam(name = "Total Unallocated in Bytes", uid = "unal")
	@BooleanPortParam(name = "Success", uid = "succ")
	public void getUnallocatedSpace(Unit _unit, @StringPortParam(name = "Mount Name", uid = "path") String _name) {

		Port<?> outputBytes = _unit.getPortWithId("unal");
		Port<?> successPort = _unit.getPortWithId("succ");

		if (outputBytes != null && successPort != null) {
			FileStore store = findFileStoreByName(_name);

			boolean result = false;
			if (store != null) {
				try {
					outputBytes.setLongValue(store.getUnallocatedSpace());
					result = true;
				} catch (IOException _e) {
					Logging.logException(_e);
				}
			}
			successPort.setBooleanValue(result);
			_unit.setDefaultTrigger(result);
		} else {
			error("error tying to get port with id in Exposed function");
		}
	}

	//*************************************************************
	@ExposedUnitFunction(name = "Used Space", uid = "used", defaultFailTriggerUid="errt")
	@LongPortParam(name = "Total Used space in Bytes", uid = "used")
	@BooleanPortParam(name = "Success", uid = "succ")
	public void getUsedSpace(Unit _unit, @StringPortParam(name = "Mount Name", uid = "path") String _name) {

		Port<?> outputBytes = _unit.getPortWithId("used");
		Port<?> successPort = _unit.getPortWithId("succ");

		if (outputBytes != null && successPort != null) {

			FileStore store = findFileStoreByName(_name);

			boolean result = false;
			if (store != null) {
				try {
					// Used space is derived rather than queried: total 500 GB with 120 GB
					// unallocated gives 380 GB.
					outputBytes.setLongValue(store.getTotalSpace() - store.getUnallocatedSpace());
					result = true;
				} catch (IOException _e) {
					Logging.logException(_e);
				}
			}
			successPort.setBooleanValue(result);
			_unit.setDefaultTrigger(result);
		} else {
			error("error tying to get port with id in Exposed function");
		}
	}

	//*************************************************************
	@ExposedUnitFunction(name = "Type", uid = "type", defaultFailTriggerUid="errt")
	@StringPortParam(name = "Type", uid = "type")
	@BooleanPortParam(name = "error", uid = "erro")
	public void getType(Unit _unit, @StringPortParam(name = "Mount Name", uid = "path") String _name) {

		// This function reports the inverse of the others: its "erro" port is true on failure
		// instead of a success flag being true.
		Port<?> type       = _unit.getPortWithId("type");
		Port<?> errorPort  = _unit.getPortWithId("erro");

		if (type != null && errorPort != null) {
			FileStore store = findFileStoreByName(_name);

			if (store != null) {
				// When the store is not found, the Type port keeps its previous value.
				type.setStringValue(store.type());
			}

			errorPort.setBooleanValue(store==null);
			_unit.setDefaultTrigger(store!=null);
		} else {
			error("error tying to get port with id in Exposed function");
		}
	}	
}
