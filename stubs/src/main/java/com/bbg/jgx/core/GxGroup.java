// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.bbg.jgx.core;

import java.awt.Graphics2D;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A prim holding child prims, painted in list order (first = back). */
public class GxGroup extends GxPrim {
  private final List<GxPrim> children = new CopyOnWriteArrayList<>();

  public void addChild(GxPrim p) {
    if (p.parent != null) p.parent.children.remove(p);
    p.parent = this;
    children.add(p);
    repaint();
  }

  public void removeChild(GxPrim p) {
    if (children.remove(p)) {
      p.parent = null;
      repaint();
    }
  }

  public List<GxPrim> getChildren() { return Collections.unmodifiableList(children); }

  /** Moves {@code p} right before {@code other}, or to the front of the list if other is null. */
  void moveBefore(GxPrim p, GxPrim other) {
    children.remove(p);
    int i = other == null ? 0 : children.indexOf(other);
    children.add(Math.max(i, 0), p);
    repaint();
  }

  @Override
  public void paint(Graphics2D g) {
    Graphics2D c = (Graphics2D) g.create();
    c.translate(x, y);
    for (GxPrim p : children) p.paint(c);
    c.dispose();
  }
}
