/*
 * Reads a file's modified, created and last-accessed times on each execution. It writes them as
 * epoch milliseconds to three outputs and echoes the path. The default output fires only when the
 * attributes were read. An empty path reports an error, and a read failure is logged; in both
 * cases no trigger fires.
 */
package plugins.units.time;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;

@UnitDoc(doc = "Checks various Time Attributes of a file e.g. Date Modified, Date Created... All Outputs in milliseconds")
@UnitPluginImpl(name = "File Time", version = "1.0", uid = 1197621712155432285L, defaultInputTriggerUid = "enab", defaultInputTriggerName = "Trigger Check", defaultOutputTriggerUid = "fire", defaultOutputTriggerName = "Done Checking")
public class FileTimeUnit extends UnitPlugin {
    public static final long serialVersionUID = 1197621712155432285L;

    @StringPortParam(uid = "fnam", name = "Input File Path", isInput = true)
    @PortDoc(doc = "FilePath to Check")
    public StringPort inputFilePath;

    @StringPortParam(uid = "outf", name = "File Path", isOutput = true)
    @PortDoc(doc = "Name Of Checked File")
    public StringPort outputFileName;

    @LongPortParam(uid = "dmod", name = "Date Modified", isOutput = true)
    @PortDoc(doc = "Date Modified")
    public LongPort dateModified;

    @LongPortParam(uid = "dcre", name = "Date Created", isOutput = true)
    @PortDoc(doc = "Date Created")
    public LongPort dateCreated;

    @LongPortParam(uid = "dacc", name = "Date Accessed", isOutput = true)
    @PortDoc(doc = "Date Accessed")
    public LongPort dateAccessed;



    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.TIME, UnitCategory.FILE };
    }

    @Override
    public void execute(Workflow _workflow) {
        // An empty path skips the file system entirely and reports an error, with no trigger.
        if (!inputFilePath.isEmpty()) {
            Path p = Paths.get(inputFilePath.getStringValue());
            try {
                // Reading all basic attributes in one call gives three times from the same
                // snapshot of the file.
                BasicFileAttributes attributes = Files.getFileAttributeView(p, BasicFileAttributeView.class).readAttributes();
                dateModified.setLongValue(attributes.lastModifiedTime().toMillis());
                // On file systems that keep no creation time, this returns an
                // implementation-specific default rather than failing.
                dateCreated.setLongValue(attributes.creationTime().toMillis());
                dateAccessed.setLongValue(attributes.lastAccessTime().toMillis());
                // The path is echoed only after all three times are set, so it always matches the
                // values beside it.
                outputFileName.setStringValue(inputFilePath.getStringValue());
                setDefaultOutputTrigger();
            }catch (IOException e) {
                // A missing or unreadable file lands here. No trigger fires, and the time outputs
                // keep whatever they held before.
                Logging.logException("Could not check File Time Attributes, possibly incorrect path: " + getName() + "! ", e);
            }
        } else {
            error("no file specified");

        }
    }


}
