// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.toolsonair.ui.gxui.layout;

import com.bbg.jgx.core.GxPrim;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lays prims out in rows, in gridy order (gridx is not used). A row is as high as its highest
 * prim plus cell insets; in a row each prim is aligned by its anchor across the whole width.
 * Prims without constraints are left where they are.
 */
public class GxTableLayout {
  private final Map<GxPrim, GxTableLayoutConstraints> constraints = new ConcurrentHashMap<>();
  private Insets insets = new Insets(0, 0, 0, 0);

  public void setInsets(Insets i) { insets = (Insets) i.clone(); }

  public void setConstraints(GxPrim p, GxTableLayoutConstraints c) {
    constraints.put(p, copy(c));
    p.repaint();
  }

  /** A copy of the prim's constraints (defaults if it has none); change it and set it back. */
  public GxTableLayoutConstraints getConstraints(GxPrim p) {
    GxTableLayoutConstraints c = constraints.get(p);
    return copy(c != null ? c : new GxTableLayoutConstraints());
  }

  public void removeConstraints(GxPrim p) { constraints.remove(p); }

  /** The row after the last one in use. */
  public int nextRow() {
    return constraints.values().stream().mapToInt(c -> c.gridy + 1).max().orElse(0);
  }

  /** Size needed by the prims, layout insets included. */
  public Rectangle2D preferredSize(Collection<GxPrim> prims) {
    double w = 0, h = 0;
    for (List<GxPrim> row : rows(prims).values()) {
      h += rowHeight(row);
      for (GxPrim p : row) {
        Insets i = insetsOf(p);
        w = Math.max(w, p.getWidth() + i.left + i.right);
      }
    }
    return new Rectangle2D.Double(0, 0, w + insets.left + insets.right, h + insets.top + insets.bottom);
  }

  /** Positions the prims within {@code width}. */
  public void layout(Collection<GxPrim> prims, double width) {
    double avail = width - insets.left - insets.right, top = insets.top;
    for (List<GxPrim> row : rows(prims).values()) {
      double rh = rowHeight(row);
      for (GxPrim p : row) {
        Insets i = insetsOf(p);
        int a = constraints.get(p).anchor;
        double fx = avail - i.left - i.right - p.getWidth(), fy = rh - i.top - i.bottom - p.getHeight();
        double px = isOneOf(a, GridBagConstraints.WEST, GridBagConstraints.NORTHWEST, GridBagConstraints.SOUTHWEST) ? 0
            : isOneOf(a, GridBagConstraints.EAST, GridBagConstraints.NORTHEAST, GridBagConstraints.SOUTHEAST) ? fx
            : Math.max(0, fx / 2);
        double py = isOneOf(a, GridBagConstraints.NORTH, GridBagConstraints.NORTHWEST, GridBagConstraints.NORTHEAST) ? 0
            : isOneOf(a, GridBagConstraints.SOUTH, GridBagConstraints.SOUTHWEST, GridBagConstraints.SOUTHEAST) ? fy
            : fy / 2;
        p.setPosition(insets.left + i.left + px, top + i.top + py);
      }
      top += rh;
    }
  }

  private TreeMap<Integer, List<GxPrim>> rows(Collection<GxPrim> prims) {
    TreeMap<Integer, List<GxPrim>> rows = new TreeMap<>();
    for (GxPrim p : prims) {
      GxTableLayoutConstraints c = constraints.get(p);
      if (c != null) rows.computeIfAbsent(c.gridy, k -> new ArrayList<>()).add(p);
    }
    return rows;
  }

  private double rowHeight(List<GxPrim> row) {
    double h = 0;
    for (GxPrim p : row) {
      Insets i = insetsOf(p);
      h = Math.max(h, p.getHeight() + i.top + i.bottom);
    }
    return h;
  }

  private Insets insetsOf(GxPrim p) {
    GxTableLayoutConstraints c = constraints.get(p);
    return c == null || c.insets == null ? new Insets(0, 0, 0, 0) : c.insets;
  }

  private static boolean isOneOf(int a, int... values) {
    for (int v : values) if (a == v) return true;
    return false;
  }

  private static GxTableLayoutConstraints copy(GxTableLayoutConstraints c) {
    GxTableLayoutConstraints n = new GxTableLayoutConstraints();
    n.gridx = c.gridx;
    n.gridy = c.gridy;
    n.anchor = c.anchor;
    n.insets = c.insets == null ? null : (Insets) c.insets.clone();
    return n;
  }
}
