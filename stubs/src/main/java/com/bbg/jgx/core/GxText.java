// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.bbg.jgx.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * Multi-line text. By default its box follows the text size; once a constraint is switched off
 * that side keeps the size set with setWidth/setHeight and the text is clipped to it.
 */
public class GxText extends GxPrim {
  private static final FontRenderContext FRC = new FontRenderContext(null, true, false);
  private String text;
  private Font font;
  private Paint textPaint;
  private boolean constrainWidth = true, constrainHeight = true;

  public GxText(String text, Font font, Color color) {
    this.text = text == null ? "" : text;
    this.font = font;
    this.textPaint = color;
  }

  public void setText(String t) { text = t == null ? "" : t; repaint(); }
  public void setFont(Font f) { font = f; repaint(); }
  public void setTextPaint(Paint p) { textPaint = p; repaint(); }

  public void setConstrainWidthToTextWidth(boolean b) {
    if (constrainWidth && !b) width = textWidth();
    constrainWidth = b;
    repaint();
  }

  public void setConstrainHeightToTextHeight(boolean b) {
    if (constrainHeight && !b) height = textHeight();
    constrainHeight = b;
    repaint();
  }

  @Override public double getWidth() { return constrainWidth ? textWidth() : width; }
  @Override public double getHeight() { return constrainHeight ? textHeight() : height; }

  private String[] lines() { return text.split("\\r?\\n", -1); }

  private LineMetrics metrics() { return font.getLineMetrics("Ag", FRC); }

  private double textWidth() {
    double w = 0;
    for (String l : lines()) w = Math.max(w, font.getStringBounds(l, FRC).getWidth());
    return Math.ceil(w) + 1;
  }

  private double textHeight() { return Math.ceil(lines().length * metrics().getHeight()); }

  @Override
  public void paint(Graphics2D g) {
    Graphics2D c = (Graphics2D) g.create();
    Rectangle2D box = new Rectangle2D.Double(x, y, getWidth(), getHeight());
    c.clip(box);
    if (paint != null) {
      c.setPaint(paint);
      c.fill(box);
    }
    c.setFont(font);
    c.setPaint(textPaint);
    LineMetrics m = metrics();
    double base = y + m.getAscent();
    for (String l : lines()) {
      c.drawString(l, (float) x, (float) base);
      base += m.getHeight();
    }
    c.dispose();
  }
}
