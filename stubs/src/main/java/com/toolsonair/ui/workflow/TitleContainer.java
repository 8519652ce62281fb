// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.toolsonair.ui.workflow;

import com.bbg.jgx.core.GxGroup;
import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxText;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/** The title row: an optional collapse triangle and the title text, 8 px padding either side. */
public class TitleContainer extends GxGroup {
  private static final double PAD = 8, BUTTON = 8, GAP = 6;
  private final GxText titleText;
  private final GxPath collapseButton;
  private boolean showCollapseButton = true;

  TitleContainer(Color textColor) {
    titleText = new GxText("", Skin.DEFAULT_MEDIUM_FONT, textColor);
    Path2D.Double triangle = new Path2D.Double();
    triangle.moveTo(0, 0);
    triangle.lineTo(BUTTON, 0);
    triangle.lineTo(BUTTON / 2, BUTTON * 0.75);
    triangle.closePath();
    collapseButton = new GxPath(triangle);
    collapseButton.setPaint(textColor);
    collapseButton.setStroke(null);
    addChild(collapseButton);
    addChild(titleText);
  }

  public GxText getTitleText() { return titleText; }

  public void showCollapseButton(boolean b) { showCollapseButton = b; repaint(); }

  @Override
  public double getWidth() { return PAD + (showCollapseButton ? BUTTON + GAP : 0) + titleText.getWidth() + PAD; }

  @Override
  public double getHeight() { return titleText.getHeight() + 8; }

  @Override
  public void paint(Graphics2D g) {
    double tx = PAD;
    if (showCollapseButton) {
      collapseButton.setPosition(PAD, (getHeight() - collapseButton.getHeight()) / 2);
      tx += BUTTON + GAP;
    }
    titleText.setPosition(tx, (getHeight() - titleText.getHeight()) / 2);
    Graphics2D c = (Graphics2D) g.create();
    c.translate(x, y);
    if (showCollapseButton) collapseButton.paint(c);
    titleText.paint(c);
    c.dispose();
  }
}
