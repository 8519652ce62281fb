/*
 * Reports the host operating system to the workflow. On each execution it writes the architecture,
 * name and version to string outputs. It then fires exactly one of four OS-specific triggers
 * together with the default output, which is renamed to Found OS. If none of the four platform
 * flags is set, it reports an error and fires the fail trigger instead.
 */
package plugins.units.system;

import com.toolsonair.core.app.OnCoreApplicationBase;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.TriggerPortParam;

@UnitDoc(doc = "Which operating system is onCore running on")
@UnitPluginImpl(name = "OS Info", version = "1.0", uid = -7079924130065562326L)
public class WhichOSUnit extends UnitPlugin {

    protected static final long serialVersionUID = -7079924130065562326L;

    @TriggerPortParam(uid = "617v", name = "isMacOS", isOutput = true)
    @PortDoc(doc = "Triggers if operating system is Mac OS")
    public TriggerPort outputIsMacOS;

    @TriggerPortParam(uid = "0gc8", name = "isLinuxOS", isOutput = true)
    @PortDoc(doc = "Triggers if operating system is Linux OS")
    public TriggerPort outputIsLinuxOS;

    @TriggerPortParam(uid = "rz0m", name = "isWindowsOS", isOutput = true)
    @PortDoc(doc = "Triggers if operating system is Windows OS")
    public TriggerPort outputIsWindowsOS;

    @TriggerPortParam(uid = "l8x8", name = "isSolarisOS", isOutput = true)
    @PortDoc(doc = "Triggers if operating system is Solaris OS")
    public TriggerPort outputIsSolarisOS;

    @StringPortParam(uid = "z50g", name = "OS Architecture", isOutput = true)
    @PortDoc(doc = "Architecture od OS")
    public StringPort outputArch;

    @StringPortParam(uid = "1t5d", name = "OS Name", isOutput = true)
    @PortDoc(doc = "Name of the OS")
    public StringPort outputName;

    @StringPortParam(uid = "osvr", name = "OS Version", isOutput = true)
    @PortDoc(doc = "Version of OS")
    public StringPort outputVersion;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] {UnitCategory.SYSTEM};
    }

    @Override
    protected void setupPorts()
    {
        super.setupPorts();
        // Renames the default output trigger once the base setup has created the ports.
        setDefaultOutputTriggerName("Found OS");
    }

    @Override
    public void execute(Workflow _workflow) {
        // Architecture and name come from the application's static fields, while the version is
        // read straight from the os.version system property.
        outputArch.setStringValue(OnCoreApplicationBase.osarch);
        outputName.setStringValue(OnCoreApplicationBase.osname);
        outputVersion.setStringValue(System.getProperty("os.version"));
        // The flags are tested in a fixed order, Linux, macOS, Windows, Solaris, and only the
        // first match fires, so at most one OS trigger fires per execution.
        if(OnCoreApplicationBase.isLinux)
        {
            outputIsLinuxOS.set(true);
        }
        else if(OnCoreApplicationBase.isOSX)
        {
            outputIsMacOS.set(true);
        } else if(OnCoreApplicationBase.isWindows)
        {
            outputIsWindowsOS.set(true);
        }
        else if(OnCoreApplicationBase.isSolaris)
        {
            outputIsSolarisOS.set(true);
        }
        else
        {
            // The three string outputs were already written above, so they hold values even when
            // the OS is not recognised.
            error("Unknown Operating system");
            setDefaultFailTrigger();
            // Returning here keeps the default output from firing alongside the fail trigger.
            return;
        }
        // Reached only after one OS trigger has been set, so Found OS always comes with a specific
        // OS trigger.
        setDefaultOutputTrigger();
    }
}
