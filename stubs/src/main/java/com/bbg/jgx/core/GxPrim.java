// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.bbg.jgx.core;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

/** Base of all drawable primitives: a box (x, y, width, height) in its parent group's coordinates. */
public abstract class GxPrim {
  protected double x, y, width, height;
  protected Paint paint;
  protected Stroke stroke;
  protected boolean pickable = true;
  GxGroup parent;
  private Runnable changeListener;

  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return width; }
  public double getHeight() { return height; }
  public GxGroup getParent() { return parent; }
  public Paint getPaint() { return paint; }

  /** Used by layouts; does not count as a change. */
  public void setPosition(double x, double y) { this.x = x; this.y = y; }
  public void setWidth(double w) { width = w; repaint(); }
  public void setHeight(double h) { height = h; repaint(); }
  public void setPaint(Paint p) { paint = p; repaint(); }
  public void setStroke(Stroke s) { stroke = s; repaint(); }
  public void setPickable(boolean b) { pickable = b; }

  /** Paints first (behind all siblings). */
  public void moveToBack() {
    if (parent != null) parent.moveBefore(this, null);
  }

  /** Paints just before {@code other}, or before the sibling that contains it. */
  public void moveInBackOf(GxPrim other) {
    for (GxPrim p = other; p != null && parent != null; p = p.parent) {
      if (p.parent == parent) { parent.moveBefore(this, p); return; }
    }
  }

  /** Listener told about changes of a root prim (one without parent). */
  public void setChangeListener(Runnable l) { changeListener = l; }

  /** Reports a change up to the root, whose listener relayouts and repaints. */
  public void repaint() {
    if (parent != null) parent.repaint();
    else if (changeListener != null) changeListener.run();
  }

  /** Paints this prim; {@code g} is in parent coordinates. */
  public abstract void paint(Graphics2D g);
}
