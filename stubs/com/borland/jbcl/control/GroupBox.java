/*
 * Stand-in for JBuilder's GroupBox (com.borland.jbcl.control.GroupBox): a panel with a titled
 * border whose title is the label.
 */
package com.borland.jbcl.control;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class GroupBox extends JPanel {
	public GroupBox() {
		setBorder(BorderFactory.createTitledBorder(""));
	}

	public void setLabel(String label) {
		setBorder(BorderFactory.createTitledBorder(label));
	}
}
