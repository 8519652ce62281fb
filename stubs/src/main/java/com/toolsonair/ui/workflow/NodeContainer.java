// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.toolsonair.ui.workflow;

import com.bbg.jgx.core.GxGroup;
import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.core.GxText;
import com.toolsonair.ui.gxui.layout.GxTableLayout;
import com.toolsonair.ui.gxui.layout.GxTableLayoutConstraints;

import java.awt.Color;
import java.awt.GridBagConstraints;

/** The node's content: the title row (row 0) and the custom prims, laid out by a table layout. */
public class NodeContainer extends GxGroup {
  private final GxTableLayout tableLayout = new GxTableLayout();
  private final TitleContainer titleContainer;

  NodeContainer(Color titleColor) {
    titleContainer = new TitleContainer(titleColor);
    addChild(titleContainer);
    GxTableLayoutConstraints c = new GxTableLayoutConstraints();
    c.anchor = GridBagConstraints.WEST;
    tableLayout.setConstraints(titleContainer, c);
  }

  public GxText getTitleText() { return titleContainer.getTitleText(); }

  public TitleContainer getTitleContainer() { return titleContainer; }

  public GxTableLayout getTableLayout() { return tableLayout; }

  /** Adds the prim in a new row below the others. */
  public void addCustomPrim(GxPrim p) {
    GxTableLayoutConstraints c = new GxTableLayoutConstraints();
    c.gridy = Math.max(1, tableLayout.nextRow());
    tableLayout.setConstraints(p, c);
    addChild(p);
  }

  public void removeCustomPrim(GxPrim p) {
    removeChild(p);
    tableLayout.removeConstraints(p);
  }
}
