// Stand-in for the workflow editor's UI kit: plain Swing/Java2D, written from what the unit nodes call.
package com.toolsonair.ui.workflow;

import com.bbg.jgx.core.GxPrim;
import com.bbg.jgx.swing.GxSwingAdapter;
import com.toolsonair.core.workflow.model.IUnitVisualizer;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.ui.gxui.layout.GxTableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A unit's node: a body shape (nodePrim) holding a title row and custom prims stacked below it
 * (nodeContainer, laid out by layoutManager). Any prim change relayouts and repaints the view.
 *
 * <p>Layout: the size is the content's preferred size, or for a resizeable node its own size
 * (at least 240x120 the first time); setupShape turns it into the body shape, then
 * layoutCustomElements runs, then the table layout places the prims in the body's width.
 */
public class UnitNode implements IUnitVisualizer {
  private static final Color TITLE_BAR = new Color(86, 92, 108);
  private static final Color TITLE_TEXT = new Color(232, 232, 232);
  private static final int MARGIN = 10, DEFAULT_WIDTH = 240, DEFAULT_HEIGHT = 120;

  protected Unit unit;
  protected final NodeContainer nodeContainer;
  protected final GxTableLayout layoutManager;
  protected final NodePrim nodePrim;
  private volatile boolean dirty = true;
  private boolean layingOut, sized;
  private JComponent view;

  public UnitNode(VisualWorkflow workflow, Unit unit) {
    this(workflow, unit, 0);
  }

  /** {@code flags}: meaning not known from the callers (0 and 13 are passed); unused. */
  public UnitNode(VisualWorkflow workflow, Unit unit, int flags) {
    this.unit = unit;
    nodePrim = new NodePrim();
    nodePrim.setChangeListener(this::primsChanged);
    nodeContainer = new NodeContainer(TITLE_TEXT);
    nodeContainer.setChangeListener(this::primsChanged);
    layoutManager = nodeContainer.getTableLayout();
    layoutManager.setInsets(new Insets(0, 6, 6, 6));
    setTitle(unit.getUnitName());
  }

  public Unit getUnit() { return unit; }

  public NodePrim getPrim() { return nodePrim; }

  public void setTitle(String name) { nodeContainer.getTitleText().setText(name); }

  /** Turns the proposed bounds into the body shape; a node may adjust it. */
  public Shape setupShape(Rectangle2D.Double size) {
    return new RoundRectangle2D.Double(size.x, size.y, size.width, size.height, 10, 10);
  }

  /** Called after the body shape is set and before the prims are placed. */
  public void layoutCustomElements() {
  }

  /** A component painting this node, with its Swing prims as real children. */
  public synchronized JComponent getComponent() {
    if (view == null) view = new NodeView();
    return view;
  }

  private void primsChanged() {
    if (layingOut && Thread.holdsLock(this)) return; // changes made by the layout itself
    dirty = true;
    JComponent v = view;
    if (v != null) {
      v.revalidate();
      v.repaint();
    }
  }

  private synchronized void ensureLayout() {
    if (!dirty) return;
    dirty = false;
    layingOut = true;
    try {
      Rectangle2D pref = layoutManager.preferredSize(nodeContainer.getChildren());
      double w = pref.getWidth(), h = pref.getHeight();
      if (nodePrim.isResizeable()) {
        w = sized ? nodePrim.getWidth() : Math.max(Math.max(w, nodePrim.getWidth()), DEFAULT_WIDTH);
        h = sized ? nodePrim.getHeight() : Math.max(Math.max(h, nodePrim.getHeight()), DEFAULT_HEIGHT);
      }
      nodePrim.setShape(setupShape(new Rectangle2D.Double(0, 0, w, h)));
      layoutCustomElements();
      layoutManager.layout(nodeContainer.getChildren(), nodePrim.getWidth());
      nodeContainer.setPosition(nodePrim.getX(), nodePrim.getY());
      sized = true;
    } finally {
      layingOut = false;
    }
  }

  private final class NodeView extends JPanel {
    private static final long serialVersionUID = 1L;

    NodeView() {
      super(null);
      setBackground(Skin.BACKGROUND_COLOR);
    }

    @Override
    public Dimension getPreferredSize() {
      ensureLayout();
      return new Dimension((int) Math.ceil(nodePrim.getWidth()) + 2 * MARGIN,
          (int) Math.ceil(nodePrim.getHeight()) + 2 * MARGIN);
    }

    @Override
    public void doLayout() {
      ensureLayout();
      Set<Component> live = new HashSet<>();
      for (GxPrim p : nodeContainer.getChildren()) {
        if (p instanceof GxSwingAdapter a && !a.isDisposed()) {
          JComponent c = a.getComponent();
          live.add(c);
          if (c.getParent() != this) add(c);
          c.setBounds((int) Math.round(MARGIN + nodeContainer.getX() + p.getX()),
              (int) Math.round(MARGIN + nodeContainer.getY() + p.getY()), (int) p.getWidth(), (int) p.getHeight());
        }
      }
      for (Component c : getComponents()) if (!live.contains(c)) remove(c);
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      ensureLayout();
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.translate(MARGIN, MARGIN);
      nodePrim.paint(g2);
      g2.clip(nodePrim.getShape());
      if (nodePrim.getPaint() == NodePrim.BODY) { // default look: a title bar; styled nodes draw their own
        TitleContainer t = nodeContainer.getTitleContainer();
        g2.setPaint(TITLE_BAR);
        g2.fill(new Rectangle2D.Double(nodePrim.getX(), nodePrim.getY(), nodePrim.getWidth(),
            nodeContainer.getY() + t.getY() + t.getHeight()));
      }
      nodeContainer.paint(g2);
      g2.dispose();
    }
  }
}
