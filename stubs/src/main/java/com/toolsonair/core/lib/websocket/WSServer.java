// Stand-in for the workflow engine's WebSocket server: written from what the units call.
package com.toolsonair.core.lib.websocket;

import com.toolsonair.core.lib.Logging;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A Java-WebSocket 1.3.0 server on all interfaces of the given port. A stopped server cannot be
 * started again; make a new one. 1.3.0 has no onStart hook, so start() waits (up to 5 s) until the
 * selector thread has bound the server socket and then calls the listener's onStart itself; a
 * failed bind is reported through onError(null, e) instead.
 */
public class WSServer extends WebSocketServer {

	private static final long BIND_TIMEOUT_MS = 5000;

	private volatile WSServerListener listener;
	private volatile boolean failed;

	public WSServer(int port) {
		super(new InetSocketAddress(port));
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
		Field field;
		try {
			field = WebSocketServer.class.getDeclaredField("server");
			field.setAccessible(true);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return true; // cannot look inside this library version: assume the bind works
		}
		long end = System.currentTimeMillis() + BIND_TIMEOUT_MS;
		try {
			while (!failed && System.currentTimeMillis() < end) {
				ServerSocketChannel channel = (ServerSocketChannel) field.get(this);
				if (channel != null && channel.socket().isBound())
					return !failed;
				Thread.sleep(5);
			}
		} catch (IllegalAccessException e) {
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		if (!failed)
			Logging.error("websocket server on port " + getPort() + " did not come up");
		return false;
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
