/*
 * A modal dialog with one labelled text field. OK, Enter or Cancel hides it, and Show returns the
 * trimmed text in a one-element array. Show sets flagCancel before the dialog opens; only OK and
 * Enter clear it.
 */
package veltevan.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import veltevan.MainFrame;

/** Asks for a value with a label. */
public class DialogInput extends JDialog {
	/**
	 * Stays true after Cancel or after the window is closed from its frame; only OK or Enter makes
	 * it false.
	 */
	public boolean flagCancel;
	JTextField field = new JTextField(16);

	public DialogInput(MainFrame frame, String title, String label) {
		super(frame.desk, title, true);
		JButton ok = new JButton(frame.getProperty("ButOk"));
		JButton cancel = new JButton(frame.getProperty("ButCancel"));
		ActionListener okAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				flagCancel = false;
				setVisible(false);
			}
		};
		ok.addActionListener(okAction);
		// Enter in the field acts as OK.
		field.addActionListener(okAction);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Leaves flagCancel as Show set it, true.
				setVisible(false);
			}
		});
		JPanel input = new JPanel(new FlowLayout(FlowLayout.LEFT));
		input.add(new JLabel(label));
		input.add(field);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(input, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(frame.desk);
	}

	/** shows the dialog and returns the values entered; flagCancel tells a cancel */
	public String[] Show() {
		// Set before showing, so any way out other than OK or Enter counts as a cancel.
		flagCancel = true;
		// The dialog is modal, so this call returns only once the dialog is hidden.
		setVisible(true);
		// The text is returned even after a cancel, so callers must check flagCancel before using
		// it.
		return new String[] { field.getText().trim() };
	}
}
