// Stand-in for the workflow engine's directory watcher: written from what the units call.
package com.toolsonair.core.lib;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watches the entries of one directory (not recursive) on its own thread; start and stop may be repeated. */
public class DirectoryWatcher {

	public static final int CREATE = 1;
	public static final int DELETE = 2;
	public static final int MODIFY = 4;

	private final Path dir;
	private final int eventMask;
	private final List<DirectoryWatcherListener> listeners = new CopyOnWriteArrayList<>();
	private WatchService service;
	private Thread thread;

	public DirectoryWatcher(Path dir, int eventMask) {
		this.dir = dir;
		this.eventMask = eventMask;
	}

	public void addListener(DirectoryWatcherListener listener) {
		listeners.add(listener);
	}

	public synchronized void start() {
		if (thread != null)
			return;
		List<WatchEvent.Kind<?>> kinds = new ArrayList<>();
		if ((eventMask & CREATE) != 0) kinds.add(StandardWatchEventKinds.ENTRY_CREATE);
		if ((eventMask & DELETE) != 0) kinds.add(StandardWatchEventKinds.ENTRY_DELETE);
		if ((eventMask & MODIFY) != 0) kinds.add(StandardWatchEventKinds.ENTRY_MODIFY);
		try {
			service = dir.getFileSystem().newWatchService();
			dir.register(service, kinds.toArray(new WatchEvent.Kind<?>[0]));
		} catch (IOException | RuntimeException e) {
			Logging.logException("cannot watch " + dir + ": ", e);
			closeService();
			return;
		}
		final WatchService ws = service;
		thread = new Thread(() -> run(ws), "DirectoryWatcher " + dir);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		closeService();
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private void closeService() {
		if (service != null) {
			try {
				service.close();
			} catch (IOException e) {
				Logging.logException(e);
			}
			service = null;
		}
	}

	private void run(WatchService ws) {
		try {
			while (true) {
				WatchKey key = ws.take();
				for (WatchEvent<?> event : key.pollEvents()) {
					if (!(event.context() instanceof Path))
						continue; // OVERFLOW
					Path path = dir.resolve((Path) event.context());
					for (DirectoryWatcherListener l : listeners) {
						try {
							if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE)
								l.fileCreated(path);
							else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE)
								l.fileDeleted(path);
							else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY)
								l.fileModified(path);
						} catch (RuntimeException e) {
							Logging.logException(e);
						}
					}
				}
				if (!key.reset())
					break; // directory gone
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			// stopped
		}
	}
}
