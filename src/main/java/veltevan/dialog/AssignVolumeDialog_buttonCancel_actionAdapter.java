/*
 * Passes a click on the Cancel button to the handler of the AssignVolumeDialog given at
 * construction, with the event unchanged.
 */
package veltevan.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The Cancel button's action of AssignVolumeDialog. */
public class AssignVolumeDialog_buttonCancel_actionAdapter implements ActionListener {
	AssignVolumeDialog adaptee;

	public AssignVolumeDialog_buttonCancel_actionAdapter(AssignVolumeDialog adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		// The handler is read at each click, so it must be set on the dialog before the button is
		// pressed.
		adaptee.handler.but_cancel_actionPerformed(e);
	}
}
