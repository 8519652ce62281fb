// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.bbg.jgx.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * An image drawn into a fixed box. Stretch modes (the callers only use 2): 0 = natural size at
 * the top left, 1 = stretched to the box, 2 = fitted into the box keeping its aspect, centred.
 * Render quality level 0 draws nearest-neighbour, anything else bicubic.
 */
public class GxImage extends GxPrim {
  private volatile BufferedImage image;
  private int stretchMode;
  private int quality;

  public GxImage(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    paint = new Color(24, 24, 24);
  }

  public void setStretchMode(int mode) { stretchMode = mode; repaint(); }

  /** {@code kind} is not known from the callers (always 1); only {@code level} is used. */
  public void setRenderQuality(int kind, int level) { quality = level; repaint(); }

  public BufferedImage getImage() { return image; }

  /** {@code flag}'s meaning is not known from the callers (always false); the prim always repaints. */
  public void setImage(BufferedImage img, boolean flag) { image = img; repaint(); }

  @Override
  public void paint(Graphics2D g) {
    Graphics2D c = (Graphics2D) g.create();
    Rectangle2D box = new Rectangle2D.Double(x, y, width, height);
    c.clip(box);
    if (paint != null) {
      c.setPaint(paint);
      c.fill(box);
    }
    BufferedImage img = image;
    if (img != null && img.getWidth() > 0 && img.getHeight() > 0) {
      double w = img.getWidth(), h = img.getHeight();
      if (stretchMode == 1) {
        w = width;
        h = height;
      } else if (stretchMode == 2) {
        double s = Math.min(width / w, height / h);
        w *= s;
        h *= s;
      }
      double dx = stretchMode == 0 ? x : x + (width - w) / 2, dy = stretchMode == 0 ? y : y + (height - h) / 2;
      c.setRenderingHint(RenderingHints.KEY_INTERPOLATION, quality == 0
          ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      c.drawImage(img, (int) Math.round(dx), (int) Math.round(dy), (int) Math.round(w), (int) Math.round(h), null);
    }
    c.dispose();
  }
}
