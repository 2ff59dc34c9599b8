/*
 * A JDialog whose owner is the desk window, built with the given title and modality.
 */
package veltevan;

import javax.swing.JDialog;

/** A dialog of the client, owned by the frame's desk. The last argument has no effect. */
public class InternalDialog extends JDialog {
	public InternalDialog(MainFrame frame, String title, boolean modal, boolean unused) {
		super(frame.desk, title, modal);
	}
}
