// Stand-in for the workflow engine's directory watcher callback: written from what the units call.
package com.toolsonair.core.lib;

import java.nio.file.Path;

public interface DirectoryWatcherListener {
	void fileCreated(Path path);
	void fileModified(Path path);
	void fileDeleted(Path path);
}
