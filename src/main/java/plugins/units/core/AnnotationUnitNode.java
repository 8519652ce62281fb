/*
 * Draws an annotation unit as a resizable note: the node fill uses the background color, a darker
 * strip sits behind the bold title, and a text primitive shows the annotation text in the ink
 * color. The constructor builds these primitives and registers listeners on the unit's text, bcol
 * and tcol ports, each of which calls contentChanged to recolor and refill the note. Size is
 * handled in three places: setTitle widens the node to fit its title, setupShape clamps a
 * requested shape to the strip width and MIN_HEIGHT, and layoutCustomElements resizes the strip
 * and the text to the node.
 */
package plugins.units.core;

import com.bbg.jgx.core.GxPath;
import com.bbg.jgx.core.GxText;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.ui.gxui.layout.GxTableLayoutConstraints;
import com.toolsonair.ui.workflow.Skin;
import com.toolsonair.ui.workflow.UnitNode;
import com.toolsonair.ui.workflow.VisualWorkflow;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class AnnotationUnitNode extends UnitNode {
	private static final double TEXT_INSET = 12;// text distance from edges
	private static final int WIDTH_OFFSET = 16;// force space around titleText
	private static final int MIN_HEIGHT = 75;// minimal node height
	/**
	 * Created at 1 by 1 and red; contentChanged and layoutCustomElements give it its real color
	 * and size.
	 */
	private final GxPath titleBackground;
	private final GxText nodeText;
	/**
	 * Last position accepted by setupShape, reused when a requested size is clamped so an
	 * oversized shrink does not shift the node; both start at 0.
	 */
	private double lastX;
	private double lastY;

	/**
	 * Constructs the UnitNode
	 *
	 * @param _visualProcess The VisualProcess to which to add this UnitNode
	 * @param _unit          The Process from which to gather values
	 */
	public AnnotationUnitNode(VisualWorkflow _visualProcess, Unit _unit) {
		super(_visualProcess, _unit, 13);

		// Only the node prim is painted here, so this can run before titleBackground exists.
		updateBackgroundColor();
		getPrim().setStroke(null);

		titleBackground = new GxPath(new Rectangle2D.Double(0, 0, 1, 1));
		titleBackground.setPaint(Color.RED);// will be updated
		titleBackground.setPickable(false);
		titleBackground.setStroke(null);
		nodeContainer.getTitleText().setTextPaint(Color.black);

		nodeContainer.addChild(titleBackground);
		// Sent to the back first, then placed just behind the title text so the title stays
		// readable on the strip.
		titleBackground.moveToBack();
		titleBackground.moveInBackOf(nodeContainer.getTitleText());

		// put titleBackground behind the title text
		GxTableLayoutConstraints constraints = new GxTableLayoutConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = 17;
		nodeContainer.getTableLayout().setConstraints(titleBackground, constraints);

		layoutManager.setInsets(new Insets(0, 0, 0, 0));

		nodeText = new GxText(_unit.getUnitName(), Skin.DEFAULT_MEDIUM_FONT, Color.BLACK);
		nodeText.setPickable(false);
		nodeText.setConstrainHeightToTextHeight(false);
		nodeText.setConstrainWidthToTextWidth(false);
		nodeContainer.addCustomPrim(nodeText);

		GxTableLayoutConstraints c = nodeContainer.getTableLayout().getConstraints(nodeText);
		c.insets = new Insets(10, 20, 10, 10);
		c.anchor = 17;
		nodeContainer.getTableLayout().setConstraints(nodeText, c);

		// title without collapse button, in bold font
		nodeContainer.getTitleContainer().showCollapseButton(false);
		nodeContainer.getTitleText().setFont(Skin.DEFAULT_BOLD_FONT);
		nodeContainer.getTitleText().setTextPaint(Skin.BACKGROUND_COLOR);

		// make it resizeable
		nodePrim.setResizeable(true);
		// Applies the initial text, colors and sizes once, before any port change arrives.
		contentChanged();

		// listeners
		_unit.setValueChangeListener(_unit.getPortWithId("text"), _var -> contentChanged());
		// The text port is wired the same way just above; a change on any of the three ports
		// refreshes the whole note.
		_unit.setValueChangeListener(_unit.getPortWithId("bcol"), _var -> contentChanged());
		_unit.setValueChangeListener(_unit.getPortWithId("tcol"), _var -> contentChanged());
	}

	private void updateBackgroundColor() {
		AnnotationUnit ann = (AnnotationUnit) getUnit();
		Color bg = ann.getBackgroundColor();
		getPrim().setPaint(bg);
	}

	private void updateTitleColor() {
		AnnotationUnit ann = (AnnotationUnit) this.getUnit();
		Color bg = ann.getBackgroundColor();
		// The strip uses a darker shade of the canvas color, so it follows every canvas change.
		titleBackground.setPaint(bg.darker());
	}

	/**
	 * The strip height is set before nodeTextChange, because the text height is derived from it.
	 */
	private void contentChanged() {
		AnnotationUnit ann = (AnnotationUnit) this.getUnit();
		updateTitleColor();
		updateBackgroundColor();
		String text = ann.getText();

		// convert tabs to 4 spaces
		if (!text.isEmpty()) {
			text = text.replace("\t", "    ");
		}

		nodeText.setText(text);
		nodeText.setTextPaint(ann.getTextColor());
		// The strip is 1.8 times the title text height, e.g. a 20 high title gives a 36 high
		// strip.
		titleBackground.setHeight(nodeContainer.getTitleText().getHeight() * 1.8);

		nodeTextChange();
	}

	private void nodeTextChange() {
		// The text fills the node minus the strip and 24 in each direction, at least 1: a 200 by
		// 150 node with a 36 strip gives text 176 wide and 90 high.
		double val = nodePrim.getHeight() - titleBackground.getHeight() - 24;

		if (val < 1)
			val = 1;

		nodeText.setHeight(val);
		val = nodePrim.getWidth() - 24;

		if (val < 1)
			val = 1;

		nodeText.setWidth(val);
	}

	@Override
	public void setTitle(String _name) {
		super.setTitle(_name);

		// Widens the node when the title plus WIDTH_OFFSET no longer fits, e.g. a 120 wide title
		// in a 100 wide node makes it 136.
		if (nodePrim.getWidth() < nodeContainer.getTitleText().getWidth() + WIDTH_OFFSET) {
			nodePrim.setWidth(nodeContainer.getTitleText().getWidth() + WIDTH_OFFSET);
		}
	}

	@Override
	public Shape setupShape(Rectangle2D.Double _size) {
		double w = _size.getWidth();
		double h = _size.getHeight();
		double x = _size.getX();
		double y = _size.getY();

		// Requests narrower than the strip or lower than MIN_HEIGHT are clamped, and the clamped
		// axis keeps its last accepted position: asking for width 80 with a 136 strip gives width
		// 136 at lastX.
		if (w < titleBackground.getWidth()) {
			w = titleBackground.getWidth();
			x = lastX;// keep last accepted position
		} else {
			lastX = x;
		}

		if (h < MIN_HEIGHT) {
			h = MIN_HEIGHT;
			y = lastY;// keep last accepted position
		} else {
			lastY = y;
		}

		return new Rectangle2D.Double(x, y, w, h);
	}

	@Override
	public void layoutCustomElements() {
		// The strip takes the node width, or the title width plus WIDTH_OFFSET when that is
		// larger.
		if (nodePrim.getWidth() < nodeContainer.getTitleText().getWidth() + WIDTH_OFFSET) {
			titleBackground.setWidth(nodeContainer.getTitleText().getWidth() + WIDTH_OFFSET);
		} else {
			titleBackground.setWidth(nodePrim.getWidth());
		}

		nodeTextChange();
	}
}
