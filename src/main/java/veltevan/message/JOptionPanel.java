/*
 * Each method hands its arguments to the JOptionPane call of the same name. A confirm box
 * therefore returns JOptionPane's option constant, and an input box returns the typed text, or
 * null when cancelled.
 */
package veltevan.message;

import javax.swing.JOptionPane;

import veltevan.MainFrame;

/** The client's message boxes, over JOptionPane with the frame's desk as parent. */
public class JOptionPanel {
	MainFrame frame;

	public JOptionPanel(MainFrame frame) {
		this.frame = frame;
	}

	public void showMessageDialog(String msg, String title, int msgType) {
		JOptionPane.showMessageDialog(frame.desk, msg, title, msgType);
	}

	/**
	 * Shorthand for information boxes: the title comes from the frame's MessageTitleInfo property.
	 */
	public void showMessageDialog(String msg) {
		showMessageDialog(msg, frame.getProperty("MessageTitleInfo"), JOptionPane.INFORMATION_MESSAGE);
	}

	public int showConfirmDialog(String msg, String title, int optionType, int msgType) {
		return JOptionPane.showConfirmDialog(frame.desk, msg, title, optionType, msgType);
	}

	public String showInputDialog(String msg, String title, int msgType) {
		return JOptionPane.showInputDialog(frame.desk, msg, title, msgType);
	}
}
