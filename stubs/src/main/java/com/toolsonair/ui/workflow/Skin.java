// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.toolsonair.ui.workflow;

import java.awt.Color;
import java.awt.Font;

/** Fonts and colours of the editor. */
public final class Skin {
  public static final Font DEFAULT_MEDIUM_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
  public static final Font DEFAULT_BOLD_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);
  public static final Font LOG_TABLE_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);
  /** Canvas colour behind the nodes. */
  public static final Color BACKGROUND_COLOR = new Color(48, 50, 54);

  private Skin() {
  }
}
