// Stand-in for the workflow engine's WebSocket server: written from what the units call.
package com.toolsonair.core.lib.websocket;

import com.toolsonair.core.lib.Logging;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A Java-WebSocket 1.3.0 server on 127.0.0.1 at the given port. A stopped server cannot be
 * started again; make a new one. 1.3.0 has no onStart hook, so start() waits (up to 5 s) until the
 * selector thread has bound the server socket and then calls the listener's onStart itself; a
 * failed bind is reported through onError(null, e) instead. Reading the library's private state
 * (bind check, selector close in stop) is needed because 1.3.0 offers no hooks for it.
 */
public class WSServer extends WebSocketServer {

	private static final long BIND_TIMEOUT_MS = 5000;

	private volatile WSServerListener listener;
	private volatile boolean failed;

	public WSServer(int port) {
		super(new InetSocketAddress("127.0.0.1", port));
	}

	public void setListener(WSServerListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (waitForBind() && listener != null)
			listener.onStart();
	}

	private boolean waitForBind() {
		long end = System.currentTimeMillis() + BIND_TIMEOUT_MS;
		try {
			while (!failed && System.currentTimeMillis() < end) {
				Object channel = libraryField("server");
				if (channel == UNREADABLE)
					return true; // cannot look inside this library version: assume the bind works
				if (channel != null && ((ServerSocketChannel) channel).socket().isBound())
					return !failed;
				Thread.sleep(5);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		if (!failed)
			Logging.error("websocket server on port " + getPort() + " did not come up");
		return false;
	}

	/** 1.3.0 leaves its selector open after stopping, which keeps the closed server socket bound; close it so the port is free again. */
	@Override
	public void stop(int timeout) throws IOException, InterruptedException {
		// 1.3.0's stop closes each connection while it holds the connection set, and its selector
		// thread takes the same two locks the other way round when a peer closes at that moment.
		// So the connections are closed first, and stop waits (up to a second) until the selector
		// has removed them.
		List<WebSocket> open;
		synchronized (connections()) {
			open = new ArrayList<>(connections());
		}
		for (WebSocket socket : open)
			socket.close(CloseFrame.GOING_AWAY);
		long end = System.currentTimeMillis() + Math.max(timeout, 1000);
		while (!open.isEmpty() && System.currentTimeMillis() < end) {
			synchronized (connections()) {
				open.retainAll(connections());
			}
			Thread.sleep(5);
		}
		super.stop(timeout);
		Object selector = libraryField("selector");
		if (selector instanceof Selector)
			((Selector) selector).close();
	}

	private static final Object UNREADABLE = new Object();

	/** A private field of the library's WebSocketServer, or UNREADABLE if it cannot be read. */
	private Object libraryField(String name) {
		try {
			Field field = WebSocketServer.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(this);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return UNREADABLE;
		}
	}

	public void sendToAll(String text) {
		synchronized (connections()) {
			for (WebSocket socket : connections()) {
				try {
					socket.send(text);
				} catch (RuntimeException e) {
					Logging.logException(e);
				}
			}
		}
	}

	@Override
	public void onOpen(WebSocket socket, ClientHandshake handshake) {
		if (listener != null)
			listener.onOpen(socket, handshake);
	}

	@Override
	public void onClose(WebSocket socket, int code, String reason, boolean remote) {
		if (listener != null)
			listener.onClose(socket);
	}

	@Override
	public void onMessage(WebSocket socket, String message) {
		if (listener != null)
			listener.onMessageRecieved(message, socket);
	}

	@Override
	public void onError(WebSocket socket, Exception error) {
		if (socket == null)
			failed = true;
		if (listener != null)
			listener.onError(socket, error);
	}
}
