// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.toolsonair.ui.gxui.layout;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/** Cell of a prim in a GxTableLayout; anchor values are those of java.awt.GridBagConstraints. */
public class GxTableLayoutConstraints {
  public int gridx;
  public int gridy;
  public int anchor = GridBagConstraints.CENTER;
  public Insets insets = new Insets(0, 0, 0, 0);
}
