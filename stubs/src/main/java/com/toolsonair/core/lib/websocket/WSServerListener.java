// Stand-in for the workflow engine's WebSocket server callback: written from what the units call.
package com.toolsonair.core.lib.websocket;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

public interface WSServerListener {
	void onMessageRecieved(String message, WebSocket socket);
	void onClose(WebSocket socket);
	void onOpen(WebSocket socket, ClientHandshake handshake);
	/** socket is null when the error concerns the server itself (e.g. the port cannot be bound). */
	void onError(WebSocket socket, Exception error);
	/** Called once the server socket is bound and accepting. */
	void onStart();
}
