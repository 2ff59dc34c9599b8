/*
 * A modal Swing dialog that takes one flush entry (an IP address, a platform picked from
 * BAT.platform and a disk string) and stores it in the flush information array of the object
 * passed to initValue, as one comma-joined string. initValue must be called first with that object
 * and TYPE_ADD or TYPE_EDIT; in edit mode the row comes from the table selection of the flush
 * information dialog on the parent's hostlunpanel. OK runs the inner Handler, which validates the
 * input, builds a new array with the entry at the chosen row, stores it, hides this dialog and
 * refreshes and raises the list dialog. Cancel and Escape hide the dialog with isForward false and
 * isClosed true, and every panel and control is built lazily by getters that initialize calls
 * through getJPanel1.
 */
package veltevan.dialog;

import autoraidclass.dataService.BAT;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import veltevan.MainFrame;
import veltevan.SetTextCall;
import veltevan.tool.ToolLib;

import tool.Tool;

/**
 * Adds or edits an outband flush entry (IP, platform, disk).
 */
public class FlushEditionDialog extends JDialog implements SetTextCall {

	protected MainFrame parent;
	/**
	 * Holds the OK and Cancel logic, shared by both buttons and the Escape key binding.
	 */
	Handler handler = new Handler();
	private JPanel jPanel1 = null;
	protected JPanel jPanelTop = null;
	private JPanel jPanelBottom = null;
	protected JButton jButtonOK = null;

	private JTextField jTextFieldIP = null;
	private JTextField jTextFieldDisk = null;

	protected JLabel jLabelIP = null;
	protected JLabel jLabelDisk = null;
	private JButton jButtonCancel = null;
	/**
	 * Set true by the window close box or by cancel, and reset to false each time the dialog is
	 * shown.
	 */
	protected boolean isClosed = false;

	/**
	 * True on show and after OK; only cancel sets it false, so callers read it after the modal
	 * dialog returns to tell cancel apart.
	 */
	protected boolean isForward;
	private JPanel jPanelContent = null;
	private JLabel jLabelOS = null;
	private JComboBox jComboBoxOS = null;
	private JLabel jLabelHint = null;
	/**
	 * Set by initValue; OK reads its flush information array and replaces it with a new one.
	 */
	private BAT vv = null;
	public static final int TYPE_ADD = 1;
	public static final int TYPE_EDIT = 2;
	/**
	 * Must be set through initValue before OK is pressed, because the size of the new array in
	 * btn_ok_actionPerformed depends on it.
	 */
	int type = 0;
	public FlushEditionDialog(MainFrame parent) {
		// Modal (the true flag), owned by parent.desk, with the title taken from the parent's
		// properties.
		super(parent.desk, parent.getProperty("dialog_EditOutbandFlush_title"), true);
		this.parent = parent;
		initialize();
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				isClosed = true;
			}
		});

		// Escape is bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so it fires whichever
		// child has focus and runs the same path as Cancel.
		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
				0, false);
		Action escapeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				handler.cancelButton_actionPerformed(null);
			}
		};
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		.put(esc, "ESCAPE");
		getRootPane().getActionMap().put("ESCAPE", escapeAction);

		

		// Building the whole component tree before pack lets pack size the window from the
		// preferred sizes set on the fields and buttons.
		this.setContentPane(getJPanel1());
		this.pack();
		// A null reference centres the dialog on the screen rather than over the parent.
		this.setLocationRelativeTo(null);

		this.setText();
		this.repaint();

	}

	public void initValue( BAT vv, int type){
		this.vv = vv;
		this.type = type;
		if( type == TYPE_ADD){
			jTextFieldIP.setText("");
			jComboBoxOS.setSelectedIndex(0);
			jTextFieldDisk.setText("");
		}else{
			// The list dialog must have a selected row here, because the row is used directly as
			// an index into the flush information array.
			int row = parent.hostlunpanel.getFlushInformationDialog().getJTable().getSelectedRow();
			String[] splitString = vv.getFlushInformation()[row].split("[,]");
			jTextFieldIP.setText( splitString[0]);
			jComboBoxOS.setSelectedItem( splitString[1]);
			jTextFieldDisk.setText( splitString[2]);
		}
	}

	public boolean isClosed() {
		return isClosed;
	}

	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setLayout(new BorderLayout());
			jPanel1.add(getJPanelContent(), BorderLayout.CENTER);
			jPanel1.add(getJPanelBottom(), BorderLayout.SOUTH);
			
		}
		return jPanel1;
	}

	

	/**
	 * This method initializes jPanelTop
	 *
	 * @return javax.swing.JPanel
	 */
	protected JPanel getJPanelTop() {
		// Labels go in column 0 and inputs in column 1, with IP in row 0, platform in row 1 and
		// disk in row 2; the hint sits in row 3 under the inputs. weightx on the inputs gives the
		// spare width to column 1.
		if (jPanelTop == null) {
			GridBagConstraints constraintsImageHint = new GridBagConstraints();
			constraintsImageHint.gridx = 1;
			constraintsImageHint.insets = new Insets(10, 10, 10, 25);
			constraintsImageHint.anchor = GridBagConstraints.WEST;
			constraintsImageHint.gridy = 3;
			jLabelHint = new JLabel();
			jLabelHint.setText( parent.getProperty("virtualVolFlush_Hint"));
			GridBagConstraints constraints8 = new GridBagConstraints();
			constraints8.fill = GridBagConstraints.NONE;
			constraints8.gridx = 1;
			constraints8.gridy = 1;
			constraints8.anchor = GridBagConstraints.WEST;
			constraints8.insets = new Insets(10, 10, 0, 0);
			constraints8.weightx = 1.0;
			GridBagConstraints constraints7 = new GridBagConstraints();
			constraints7.gridx = 0;
			constraints7.anchor = GridBagConstraints.WEST;
			constraints7.insets = new Insets(10, 10, 0, 0);
			constraints7.gridy = 1;
			jLabelOS = new JLabel();
			jLabelOS.setText( parent.getProperty("virtualVolFlush_Col_Platform") + ":");
			GridBagConstraints constraints6 = new GridBagConstraints();
			constraints6.gridx = 0;
			constraints6.fill = GridBagConstraints.NONE;
			constraints6.anchor = GridBagConstraints.WEST;
			constraints6.gridy = 2;
			constraints6.insets = new Insets(10, 10, 0, 0);
			GridBagConstraints constraints5 = new GridBagConstraints();
			constraints5.gridx = 0;
			constraints5.gridy = 0;
			constraints5.fill = GridBagConstraints.NONE;
			constraints5.anchor = GridBagConstraints.WEST;
			constraints5.insets = new Insets(10, 10, 0, 0);
			jLabelDisk = new JLabel();
			jLabelDisk.setText( parent.getProperty("virtualVolFlush_Col_Disk") + ":");
			jLabelIP = new JLabel();
			jLabelIP.setText( parent.getProperty("virtualVolFlush_Col_IP") + ":");

			GridBagConstraints constraints1 = new GridBagConstraints();
			constraints1.fill = GridBagConstraints.NONE;
			constraints1.gridx = 1;
			constraints1.gridy = 2;
			constraints1.insets = new Insets(10, 10, 0, 25);
			constraints1.anchor = GridBagConstraints.WEST;
			constraints1.weightx = 1.0;
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.insets = new Insets(10, 10, 0, 0);
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weightx = 1.0;

			jPanelTop = new JPanel();
			jPanelTop.setLayout(new GridBagLayout());
			// The title string is empty, so the border draws only an etched frame.
			jPanelTop.setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED),
					"", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
					javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font(
							"Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
			jPanelTop.add(getJTextFieldIP(), constraints);
			jPanelTop.add(getJComboBoxOS(), constraints8);
			jPanelTop.add(getJTextFieldDisk(), constraints1);
			jPanelTop.add(jLabelHint, constraintsImageHint);
			jPanelTop.add(jLabelIP, constraints5);
			jPanelTop.add(jLabelOS, constraints7);
			jPanelTop.add(jLabelDisk, constraints6);
			
		}
		return jPanelTop;
	}

	
	/**
	 * This method initializes jPanelBottom
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelBottom() {
		if (jPanelBottom == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.CENTER);
			flowLayout.setVgap(12);
			flowLayout.setHgap(15);
			jPanelBottom = new JPanel();
			jPanelBottom.setLayout(flowLayout);
			
			jPanelBottom.add(getJButtonOK(), null);
			jPanelBottom.add(getJButtonCancel(), null);
		}
		return jPanelBottom;
	}

	/**
	 * This method initializes jButtonOK
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOK() {
		if (jButtonOK == null) {
			jButtonOK = new JButton();
			jButtonOK.setAction(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// isForward is set before validation, so it stays true even when a warning
					// keeps the dialog open.
					isForward = true;
					handler.btn_ok_actionPerformed(e);
				}
			});

		}
		// Size, colour and text are applied outside the null check, so they are reapplied on every
		// call, not only on creation.
		jButtonOK.setPreferredSize(new Dimension(80, 22));
		jButtonOK.setBackground(MainFrame.buttonColor);
		jButtonOK.setText(parent.getProperty("ButOk"));

		return jButtonOK;
	}

	

	

	/**
	 * This method initializes jTextFieldIP
	 *
	 * @return javax.swing.JTextField
	 */
	public JTextField getJTextFieldIP() {
		if (jTextFieldIP == null) {
			jTextFieldIP = new JTextField();
			jTextFieldIP.setPreferredSize(new Dimension(180, 22));
		}
		return jTextFieldIP;
	}

	public JTextField getJTextFieldDisk() {
		if (jTextFieldDisk == null) {
			jTextFieldDisk = new JTextField();
			jTextFieldDisk.setPreferredSize(new Dimension(270, 22));
		}
		return jTextFieldDisk;
	}

	/**
	 *  (non-Javadoc)
	 * @see java.awt.Component#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		if (visible) {
		

			this.pack();
			this.isClosed = false;
			this.isForward = true;
			
		}

		super.setVisible(visible);
	}

	/**
	 * Required by SetTextCall; the body is empty, so the call in initialize has no effect.
	 */
	public void setText() {
	}

	class Handler{
		
		/**
		 * Hides this dialog and brings the list dialog to the front if it is showing, so focus
		 * returns there.
		 */
		public void cancelButton_actionPerformed(ActionEvent e) {
			isForward = false;
			isClosed = true;
			setVisible(false);
			if( parent.hostlunpanel.getFlushInformationDialog().isVisible()){
				parent.hostlunpanel.getFlushInformationDialog().toFront();
			}
		}
		public void btn_ok_actionPerformed(ActionEvent  e) { 
		String[] oldFlushInformation;

		// The IP is trimmed both for validation and for storage, while the disk text is used
		// exactly as typed.
		if (!MainFrame.isValidIp(jTextFieldIP.getText().trim())) {
			JOptionPane.showMessageDialog(parent, parent
					.getProperty("addIPAddrInvalid"), parent
					.getProperty("message_title_warning"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// If ToolLib reports the same IP, platform and disk triple as already present, a warning
		// is shown and the dialog stays open with its input kept.
		if( ToolLib.checkIfFlushDataExist(vv, new String[]{jTextFieldIP.getText().trim(), jComboBoxOS.getSelectedItem().toString(), jTextFieldDisk.getText()})){
			JOptionPane.showMessageDialog(parent,parent
					.getProperty("message_flushDataAlreadyExists"), parent
					.getProperty("message_title_warning"),
					JOptionPane.WARNING_MESSAGE);  
			return;
		}
		oldFlushInformation = vv.getFlushInformation();
		String flush;

		int size = 0;
		int selectRow = 0;
		// With TYPE_ADD and an empty attribute the result is a one-entry array. Otherwise add
		// appends and edit replaces in place: with 3 old entries, add gives size 4 and selectRow
		// 3, while edit of row 1 gives size 3 and selectRow 1.
		if( type == FlushEditionDialog.TYPE_ADD && vv.getFlushInformationAttribute().equals("")){
			size = 1;
		}else{
			if( type == FlushEditionDialog.TYPE_ADD){
				size = oldFlushInformation.length+1;
				selectRow = size-1;
			}else if( type == FlushEditionDialog.TYPE_EDIT ){
				size = oldFlushInformation.length;
				selectRow = parent.hostlunpanel.getFlushInformationDialog().getJTable().getSelectedRow();
			}
		}
		String[] newFlushInformation;
		newFlushInformation = new String[size];
		
		// Copies each old entry except at selectRow, which receives the new joined string. In the
		// one-entry add case selectRow is 0, so the old array is never read.
		for(int i=0;i<newFlushInformation.length; i++ ){
			if( i == selectRow ){
				flush = jTextFieldIP.getText().trim()+ "," + 
				jComboBoxOS.getSelectedItem() + "," + 
				jTextFieldDisk.getText();
				newFlushInformation[i] = flush;
			}else{
				newFlushInformation[i] = oldFlushInformation[i];
			}
		}

		

		// The dialog is hidden only after setFlushInformation returns; if it throws, the progress
		// message is hidden, an error is shown and the dialog stays open.
		try {
			vv.setFlushInformation(newFlushInformation);
			setVisible(false);
			if( parent.hostlunpanel.getFlushInformationDialog().isVisible()){
				// initValue(vv) reloads the list dialog from the updated array before it is
				// raised.
				parent.hostlunpanel.getFlushInformationDialog().initValue(vv);
				parent.hostlunpanel.getFlushInformationDialog().toFront();
			}
		} catch (Exception e2) {
			Tool.printDebugMsg("Set flush setting failed ", e2);
			parent.getProgressMessage().setVisible(false);
			JOptionPane.showMessageDialog(parent, parent
					.getProperty("message_setFlushAgentFail"),
					parent.getProperty("message_title_error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}	
		
		}
	}

	/**
	 * Cancel gets the same size, colour and per-call text handling as OK.
	 */
	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setAction(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					handler.cancelButton_actionPerformed(e);
				}
			});
		}
		jButtonCancel.setPreferredSize(new Dimension(80, 22));
		jButtonCancel.setBackground(MainFrame.buttonColor);
		jButtonCancel.setText(parent.getProperty("ButCancel"));

		return jButtonCancel;
	}

	

	/**
	 * Reports whether the last session ended through OK rather than cancel.
	 */
	public boolean isForward() {
		return isForward;
	}

	/**
	 * This method initializes jPanelContent
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelContent() {
		if (jPanelContent == null) {
			GridBagConstraints constraints14 = new GridBagConstraints();
			constraints14.gridx = 0;
			constraints14.insets = new Insets(15, 15, 0, 15);
			constraints14.gridy = 0;
			jPanelContent = new JPanel();
			jPanelContent.setLayout(new GridBagLayout());
			jPanelContent.add(getJPanelTop(), constraints14);
		}
		return jPanelContent;
	}

	/**
	 * This method initializes jComboBoxOS
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getJComboBoxOS() {
		if (jComboBoxOS == null) {
			// Non-editable and filled in BAT.platform order, so index 0, which initValue selects
			// for add, is the first platform.
			jComboBoxOS = new JComboBox<>();
			jComboBoxOS.setPreferredSize(new Dimension(180, 22));
			jComboBoxOS.setEditable(false);
			for( int i=0;i< BAT.platform.length;i++){
				jComboBoxOS.addItem( BAT.platform[i]);
			}
		}
		return jComboBoxOS;
	}

}
