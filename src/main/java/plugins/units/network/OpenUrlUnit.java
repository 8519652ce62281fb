/*
 * Hands the URL from its input port to the desktop's default handler each time it executes, firing
 * the output trigger only when the hand-off succeeds; on systems without desktop support it
 * reports an error instead.
 */
package plugins.units.network;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.URLPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.URLPortParam;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;

@UnitDoc(doc = "Opens a URL with default application.")
@UnitPluginImpl(name = "Open URL", version = "1.0", uid = 488424411291266662L)
public class OpenUrlUnit extends UnitPlugin {
	
    protected static final long serialVersionUID = 488424411291266662L;

	@PortDoc(doc = "URL to open with default application. http:// and https:// URLs are opened with the default web-browser.")
	@URLPortParam(name = "URL", isInput = true, uid = "_url")
	public URLPort inputURL;

	public OpenUrlUnit() {
        super();
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.NETWORK };
	}

	@Override
	public void setupPorts() {
	}

	@Override
	public void execute(final Workflow _workflow) {
		// isDesktopSupported is false on headless systems, where getDesktop would throw, so it is
		// checked first.
		if (Desktop.isDesktopSupported()) {
			try {
				// toURI throws URISyntaxException for a URL that is not a valid URI; that and I/O
				// failures are logged and no trigger fires.
				Desktop.getDesktop().browse(inputURL.get().toURI());
				setDefaultOutputTrigger();
			} catch (IOException | URISyntaxException _e) {
				Logging.logException(_e);
			}
		} else {
			error("Desktop not supported");
		}
	}

}
