/*
 * A console-style workflow node that shows a unit's text in a scrollable text pane and keeps the
 * two in step in both directions. Each edit in the pane is passed back to the unit through
 * triggerTextUpdate. Changes to the unit's content, width and height inputs come back in through
 * value-change listeners. The scroll pane is wrapped in a GxSwingAdapter that is registered as a
 * custom prim on the node container. That adapter is replaced every time the size changes.
 */
package plugins.units.core;

import com.bbg.jgx.swing.GxSwingAdapter;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.ui.workflow.Skin;
import com.toolsonair.ui.workflow.UnitNode;
import com.toolsonair.ui.workflow.VisualWorkflow;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.StyledDocument;

class TextConsoleUnitNode extends UnitNode {

    /**
     * Holds the text pane, and is the component wrapped by each adapter; its preferred size
     * follows the width and height inputs.
     */
    private final JScrollPane scrollComponent;
    private final JTextPane textPane = new JTextPane();
    /**
     * Starts out null; updateTextControl replaces it, so the container holds at most one adapter
     * from this node at a time.
     */
    private GxSwingAdapter textControl;

    TextConsoleUnitNode(VisualWorkflow visualWorkflow, Unit unit) {
        super(visualWorkflow, unit, 0);

        textPane.setFont(Skin.LOG_TABLE_FONT);
        textPane.setBackground(Color.BLACK);

        // Every insert, remove or attribute change pushes the pane's full text back to the unit,
        // whether it comes from typing or from setText.
        textPane.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                triggerTextUpdate();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                triggerTextUpdate();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                triggerTextUpdate();
            }
        });

        scrollComponent = new JScrollPane(textPane);

        // Registers an adapter before the size is known; sizeUpdated below then replaces it with
        // one at the configured size.
        updateTextControl();

        TextConsoleUnit textConsoleUnit = (TextConsoleUnit) unit;
        unit.setValueChangeListener(textConsoleUnit.inputContent, this::textUpdated);
        unit.setValueChangeListener(textConsoleUnit.inputWidth, this::sizeUpdated);
        unit.setValueChangeListener(textConsoleUnit.inputHeight, this::sizeUpdated);
        // The Variable argument is not read, so null is passed to apply the initial width and
        // height.
        sizeUpdated(null);

        // Runs after the listener is installed, so loading the initial content also reports it
        // back through triggerTextUpdate.
        textPane.setText(textConsoleUnit.inputContent.get());
    }

    private void triggerTextUpdate() {
        TextConsoleUnit textConsoleUnit = (TextConsoleUnit) unit;
        textConsoleUnit.triggerTextUpdate(textPane.getText());
    }

    /**
     * Removes and disposes the previous adapter before creating a new one around the same scroll
     * pane, so old adapters are not left in the container.
     */
    private void updateTextControl() {
        if (textControl != null) {
            nodeContainer.removeCustomPrim(textControl);
            textControl.dispose();
            textControl = null;
        }

        textControl = new GxSwingAdapter(scrollComponent);
        nodeContainer.addCustomPrim(textControl);
    }

    /**
     * For example, width 400 and height 200 give the scroll pane a preferred size of 400x200, and
     * the adapter is then rebuilt around it.
     */
    private void sizeUpdated(Variable<?> variable) {
        TextConsoleUnit textConsoleUnit = (TextConsoleUnit) getUnit();
        scrollComponent.setPreferredSize(new Dimension(textConsoleUnit.inputWidth.get(), textConsoleUnit.inputHeight.get()));
        updateTextControl();
    }

    private void textUpdated(Variable<?> variable) {
        TextConsoleUnit textConsoleUnit = (TextConsoleUnit) getUnit();
        StyledDocument doc = textPane.getStyledDocument();

        // Skips the rewrite when the pane already shows the value. Otherwise setText would fire
        // the document listener and send the same text back to the unit again.
        if (!textPane.getText().equals(variable.getStringValue())) {
            textPane.setText(variable.getStringValue());

            if (textConsoleUnit.inputAutoscroll.get()) {
                // Moving the caret to the document length scrolls the view to the last line.
                textPane.setCaretPosition(doc.getLength());
            }
        }
    }
}
