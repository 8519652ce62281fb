// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.bbg.jgx.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/** A filled and outlined shape, scaled to the prim's box. */
public class GxPath extends GxPrim {
  protected Paint strokePaint = Color.BLACK;
  private Shape shape;

  public GxPath(Shape shape) {
    paint = Color.WHITE;
    stroke = new BasicStroke(1f);
    setShape(shape);
  }

  /** Replaces the shape; the box becomes the shape's bounds. */
  public void setShape(Shape s) {
    shape = s;
    Rectangle2D b = s.getBounds2D();
    x = b.getX();
    y = b.getY();
    width = b.getWidth();
    height = b.getHeight();
    repaint();
  }

  /** The shape scaled and moved to the current box, in parent coordinates. */
  public Shape getShape() {
    Rectangle2D b = shape.getBounds2D();
    AffineTransform t = AffineTransform.getTranslateInstance(x, y);
    t.scale(b.getWidth() > 0 ? width / b.getWidth() : 1, b.getHeight() > 0 ? height / b.getHeight() : 1);
    t.translate(-b.getX(), -b.getY());
    return t.createTransformedShape(shape);
  }

  @Override
  public void paint(Graphics2D g) {
    Shape s = getShape();
    if (paint != null) {
      g.setPaint(paint);
      g.fill(s);
    }
    if (stroke != null) {
      g.setPaint(strokePaint);
      g.setStroke(stroke);
      g.draw(s);
    }
  }
}
