// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.bbg.jgx.swing;

import com.bbg.jgx.core.GxPrim;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import javax.swing.JComponent;

/**
 * Places a real Swing component where this prim is laid out. Its size is the component's
 * preferred size at construction. The host view adds the component as a child; it paints itself.
 */
public class GxSwingAdapter extends GxPrim {
  private final JComponent component;
  private volatile boolean disposed;

  public GxSwingAdapter(JComponent component) {
    this.component = component;
    Dimension d = component.getPreferredSize();
    width = d.width;
    height = d.height;
  }

  public JComponent getComponent() { return component; }

  public boolean isDisposed() { return disposed; }

  /** Detaches the component from whatever Swing container the host put it in. */
  public void dispose() {
    disposed = true;
    Container p = component.getParent();
    if (p != null) {
      p.remove(component);
      p.repaint();
    }
  }

  @Override
  public void paint(Graphics2D g) {
    // painted by Swing as a child component of the host view
  }
}
