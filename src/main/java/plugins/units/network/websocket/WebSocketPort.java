/*
 * Port type that carries a WebSocketWrapper between units, such as the server unit's Socket output
 * into its Send Response function. The wrapper object itself is stored, and clone hands the same
 * wrapper to the new port. The port accepts only its own type id.
 */
package plugins.units.network.websocket;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.PortPlugin;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.VariableType;
import com.toolsonair.core.workflow.model.port.PortPluginImpl;

import java.awt.Color;
import java.util.Objects;

@PortPluginImpl(type = 1182099122002866346L, name = "WebSocket Port", version = "1", valueClazz = WebSocketWrapper.class, color = "#BF9350")
public class WebSocketPort extends PortPlugin<WebSocketWrapper>
{
  protected static final long serialVersionUID = 1182099122002866346L;
  private static Color        portColor        = new Color(0xBF, 0x93, 0x50);

  public WebSocketPort()
  {
  }
  
  public WebSocketPort(Unit _unit, WebSocketWrapper _value, String _name, long _uid)
  {
    super(_unit, _value, _name, _uid);
  }
  
  @Override
  public Port<WebSocketWrapper> clone(long _newuid)
  {
    // A _newuid of 0 keeps this port's uid. For example, clone(0) keeps the current uid, while
    // clone(42) gives uid 42.
    WebSocketPort new_port = new WebSocketPort(unitReference, getValue(), this.getName(), _newuid == 0 ? this.getUID(): _newuid);
    new_port.set(this.get());
    return new_port;
  }
  
  @Override
  public void reset()
  {
    // After a reset, get returns null, which Send Response treats as a closed socket.
    setValue(null);
  }
  
  @Override
  public boolean isEqual(WebSocketWrapper _value)
  {
    // Reset leaves the value null, which equals only null.
    return Objects.equals(getValue(), _value);
  }
  
  @Override
  public void setValueFrom(Variable<?> _var)
  {
    // The cast throws ClassCastException if the variable holds something other than a
    // WebSocketWrapper.
    setValue((WebSocketWrapper)_var.getValue());
  }
  
  /**
   * Lists only this port's own type, the same value as the annotation's type.
   */
  static final long[] compatiblePortTypes = new long[] { 1182099122002866346L };

  @Override
  public boolean isCompatible(long _type)
  {
    return VariableType.isCompatible(_type, compatiblePortTypes);
  }
    
  @Override
  public WebSocketWrapper get()
  {
    return getValue();
  }

  public void set(WebSocketWrapper _value)
  {
    setValue(_value);
  }
}
