/*
 * Mutable holder for one library WebSocket connection, so it can travel as a port value. Holds
 * null until a socket is set.
 */
package plugins.units.network.websocket;

import org.java_websocket.WebSocket;

public class WebSocketWrapper
{
  private WebSocket websocket = null;
  
  public WebSocketWrapper()
  {
  }
  
  public WebSocketWrapper(WebSocket _socket)
  {
    websocket = _socket;
  }

  public void setWebSocket(WebSocket _socket)
  {
    websocket = _socket;
  }

  public WebSocket getWebSocket()
  {
    return websocket;
  }
}
