// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.toolsonair.ui.workflow;

import com.bbg.jgx.core.GxPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.RoundRectangle2D;

/** The node's body shape. A resizeable node keeps the size it is given instead of its content's. */
public class NodePrim extends GxPath {
  static final Color BODY = new Color(66, 68, 74);
  private boolean resizeable;

  NodePrim() {
    super(new RoundRectangle2D.Double(0, 0, 1, 1, 10, 10));
    paint = BODY;
    stroke = new BasicStroke(1f);
    strokePaint = new Color(120, 122, 130);
  }

  public void setResizeable(boolean b) { resizeable = b; }

  public boolean isResizeable() { return resizeable; }
}
