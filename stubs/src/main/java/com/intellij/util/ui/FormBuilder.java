/* Stand-in for the IntelliJ Platform: lays out a settings form, one row per call. */
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FormBuilder {

    private final JPanel myPanel = new JPanel(new GridBagLayout());
    private int myRow;

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public FormBuilder addComponent(JComponent component) {
        return addRow(null, component, 0, 0);
    }

    public FormBuilder addLabeledComponent(String label, JComponent component) {
        return addRow(new JLabel(label), component, 0, 0);
    }

    public FormBuilder addComponentFillVertically(JComponent component, int topInset) {
        return addRow(null, component, topInset, 1);
    }

    private FormBuilder addRow(JLabel label, JComponent component, int topInset, double weightY) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = myRow++;
        c.insets = new Insets(topInset + 4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        if (label != null) myPanel.add(label, c);
        c.gridx = label == null ? 0 : 1;
        c.gridwidth = label == null ? 2 : 1;
        c.weightx = 1;
        c.weighty = weightY;
        c.fill = weightY > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        myPanel.add(component, c);
        return this;
    }

    public JPanel getPanel() {
        return myPanel;
    }
}
