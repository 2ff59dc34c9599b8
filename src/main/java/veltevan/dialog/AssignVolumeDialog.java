/*
 * Lets the user assign a selected virtual volume of the current device to a remote device, given
 * by device uid and, for devices with iSCSI channels, a list of IP addresses, or remove such an
 * assignment. Clicks in the embedded partition pane refresh the dialog. initRemoteDiskDevice
 * writes the current remote uid, or a not-set text, into a label. initRemoteDiskButton reads that
 * label to set the main button to assign or unassign, and initButton then decides whether it is
 * enabled. The Handler actions check the input, then do the device work inside
 * SwingWorker.construct while a progress message is shown. Each remote login they open is closed
 * through closeDevices in a finally block.
 */
package veltevan.dialog;

import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.dataService.BAT;
import autoraidclass.dataService.ExtendedHostInfo;
import autoraidclass.dataService.MediaExtentId;
import autoraidclass.dataService.SAS;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.dataServiceCode;

import com.borland.jbcl.control.GroupBox;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import veltevan.DummyDevice;
import veltevan.InternalDialog;
import veltevan.MainFrame;
import veltevan.SetTextCall;
import veltevan.message.JOptionPanel;
import veltevan.snapshot.VLvPartitionPane;
import veltevan.tool.LoginRemote;
import veltevan.tool.ToolLib;

import tool.SwingWorker;
import tool.Tool;

public class AssignVolumeDialog extends InternalDialog implements SetTextCall {
    /**
     * Source of localized strings, the current device, the shared message dialog and the progress
     * message that every action uses.
     */
    MainFrame parent;
    JPanel panRemoteDiskAssign = new JPanel();
    JButton butRemoteDiskAddIP = new JButton();
    JButton butRemoteDiskDeleteIP = new JButton();
    JButton butRemoteDiskAssignorUnassignDevice = new JButton();
    JButton but_cancel = new JButton();
    JList listRemoteDiskAddDeviceIP = new JList();
    JPanel panRemoteDiskAddDeviceIPButton = new JPanel();
    JPanel panRemoteDiskAddDeviceIP = new JPanel();
    JPanel panRemoteDiskAddDeviceID = new JPanel();
    JLabel l_RemoteDiskAddDeviceID = new JLabel();
    /**
     * Editable combo built in initialize: entry 0 is blank, so a blank selection means no device
     * id has been given.
     */
    JComboBox textFieldRemoteDiskAddDeviceID;
    JLabel l_RemoteDiskAddDeviceIP = new JLabel();
    /**
     * Backing model of the IP list; its entries, in order, become the address array written to the
     * device on assign.
     */
    DefaultListModel listModelRemoteDiskAddDeviceIP = new DefaultListModel();
    JScrollPane scrollerPaneRemoteDiskAddDeviceIP = new JScrollPane();
    JPanel panRemoteDiskCurrentDevice = new JPanel();
    VerticalFlowLayout verticalFlowLayout2 = new VerticalFlowLayout();
    VerticalFlowLayout verticalFlowLayoutRemoteDiskAddDeviceIPButton = new VerticalFlowLayout();
    FlowLayout flowLayoutRemoteDiskAddDeviceID = new FlowLayout();
    FlowLayout flowLayoutRemoteDiskAddDeviceIP = new FlowLayout();
    FlowLayout flowLayoutRemoteDiskCurrentDevice = new FlowLayout();
    JLabel l_RemoteDiskCurrentDevice = new JLabel();
    /**
     * Holds either the localized not-set text or the remote subsystem uid; initRemoteDiskButton
     * compares its text to choose the button mode, so it doubles as dialog state.
     */
    JLabel l_RemoteDiskCurrentDeviceID = new JLabel();
    /**
     * Created lazily by getLvPartPane; initButton and initRemoteDiskDevice return early while it
     * is still null.
     */
    LvPartitionPaneForAssignment lvPartPane;
    GroupBox groupBoxVolume = new GroupBox();
    BorderLayout borderLayout1 = new BorderLayout();
    SelectIPDialog selectIPDialog;
    JOptionPanel msg;
    private JPanel jPanelTop = null;
    /**
     * Single Handler instance shared by all button listeners registered in initialize.
     */
    Handler handler = new Handler();
    private JPanel jPanelBottom = null;

    /**
     * initialize builds and packs the layout; setText then reapplies the localized texts once
     * more.
     */
    public AssignVolumeDialog(MainFrame frame) {
        super(frame, frame.getProperty(""), true, true);
        parent = frame;
        msg = frame.msg;
        initialize();

        setText();
    }

    /**
     * Each time the dialog is shown, the remote-device label and button mode are rebuilt from
     * whatever volume the pane still has selected, before that selection is cleared. The device id
     * then returns to the blank entry and the IP list is emptied. setResizable(false) runs after
     * super.setVisible on both show and hide.
     */
    public void setVisible(boolean b) {
        if (b) {
            setLocationRelativeTo(null);
            initRemoteDiskDevice();
            initRemoteDiskButton();
            getLvPartPane().unSelectLdLv();
            // The selection is cleared, so the button waits for a volume to be chosen.
            initButton();

            textFieldRemoteDiskAddDeviceID.setSelectedIndex(0);
            listModelRemoteDiskAddDeviceIP.removeAllElements();
        }
        super.setVisible(b);
        setResizable(false);
    }

    /**
     * Refreshes the title, the group label, cancel and the four id/IP texts from the parent's
     * properties. It leaves the assign/unassign button text alone, because that text carries the
     * mode set by initRemoteDiskButton.
     */
    public void setText() {
        setTitle(parent.getProperty("RemoteReplication_menuItem_RemoteVolume"));

        groupBoxVolume.setLabel(parent.getProperty("configSnapshot_LVGroup"));

        but_cancel.setText(parent.getProperty("ButCancel"));

        l_RemoteDiskAddDeviceID.setText(parent.getProperty("maintainLdPanel_LdViewPanel_LdOption_RemoteDiskAddDeviceID") + ":");
        l_RemoteDiskAddDeviceIP.setText(parent.getProperty("maintainLdPanel_LdViewPanel_LdOption_RemoteDiskAddDeviceIP") + ":");
        butRemoteDiskAddIP.setText(parent.getProperty("maintainLdPanel_LdViewPanel_AddRemoteDeviceIP"));
        butRemoteDiskDeleteIP.setText(parent.getProperty("maintainLdPanel_LdViewPanel_DeleteRemoteDeviceIP"));
        l_RemoteDiskCurrentDevice.setText(parent.getProperty("maintainLdPanel_LdViewPanel_LdOption_RemoteDiskCurrentDevice") + ":");
    }

    /**
     * Lazy creation, so initialize and later calls share one pane instance.
     */
    private LvPartitionPaneForAssignment getLvPartPane() {
        if (lvPartPane == null) {
            lvPartPane = new LvPartitionPaneForAssignment(parent);
        }
        return lvPartPane;
    }


    private void initialize() {
        verticalFlowLayout2.setAlignment(VerticalFlowLayout.TOP);

        panRemoteDiskAddDeviceID.setBackground(MainFrame.secondBackground);
        panRemoteDiskAddDeviceID.setLayout(flowLayoutRemoteDiskAddDeviceID);
        flowLayoutRemoteDiskAddDeviceID.setAlignment(FlowLayout.LEFT);
        l_RemoteDiskAddDeviceID.setMinimumSize(new Dimension(200, 23));
        l_RemoteDiskAddDeviceID.setPreferredSize(new Dimension(200, 23));
        l_RemoteDiskAddDeviceID.setText(parent.getProperty("maintainLdPanel_LdViewPanel_LdOption_RemoteDiskAddDeviceID") + ":");
        // Builds the combo items from the desk's stored argument strings. Slot 0 stays blank, and
        // slot i takes the third '/'-separated field of argAll[i], so argAll[0] itself is never
        // shown. For example, an entry "x/y/12/z" yields "12". With a null argAll only the blank
        // entry exists.
        String[] argAll = parent.desk.getArgAll();
        String[] deviceIdItems = new String[argAll != null ? argAll.length : 1];
        deviceIdItems[0] = "";
        if (argAll != null) {
            for (int i = 1; i < argAll.length; i++) {
                deviceIdItems[i] = argAll[i].split("[/]")[2];
            }
        }
        // Editable, so a uid that has no stored entry can still be typed in.
        textFieldRemoteDiskAddDeviceID = new JComboBox(deviceIdItems);
        textFieldRemoteDiskAddDeviceID.setEditable(true);
        textFieldRemoteDiskAddDeviceID.setMinimumSize(new Dimension(150, 23));
        textFieldRemoteDiskAddDeviceID.setPreferredSize(new Dimension(150, 23));
        panRemoteDiskAddDeviceID.add(l_RemoteDiskAddDeviceID, null);
        panRemoteDiskAddDeviceID.add(textFieldRemoteDiskAddDeviceID, null);


        groupBoxVolume.setLayout(new BorderLayout());
        groupBoxVolume.add(getLvPartPane(), BorderLayout.CENTER);

        panRemoteDiskAssign.setLayout(verticalFlowLayout2);
        panRemoteDiskAssign.setBackground(MainFrame.secondBackground);
        panRemoteDiskAssign.setDebugGraphicsOptions(0);

        panRemoteDiskAddDeviceIP.setBackground(MainFrame.secondBackground);
        panRemoteDiskAddDeviceIP.setLayout(flowLayoutRemoteDiskAddDeviceIP);
        flowLayoutRemoteDiskAddDeviceIP.setAlignment(FlowLayout.LEFT);
        panRemoteDiskAddDeviceIP.add(l_RemoteDiskAddDeviceIP, null);
        l_RemoteDiskAddDeviceIP.setMinimumSize(new Dimension(200, 23));
        l_RemoteDiskAddDeviceIP.setPreferredSize(new Dimension(200, 23));
        l_RemoteDiskAddDeviceIP.setText(parent.getProperty("maintainLdPanel_LdViewPanel_LdOption_RemoteDiskAddDeviceIP") + ":");
        // A new JList is built over the model and replaces the one created at field
        // initialization. Single-interval mode allows a contiguous range to be selected, but
        // butDeleteIP removes only the first selected index.
        listRemoteDiskAddDeviceIP = new JList(listModelRemoteDiskAddDeviceIP);
        listRemoteDiskAddDeviceIP.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        listRemoteDiskAddDeviceIP.setLayoutOrientation(JList.VERTICAL);
        listRemoteDiskAddDeviceIP.setVisibleRowCount(-1);
        listRemoteDiskAddDeviceIP.setEnabled(true);
        scrollerPaneRemoteDiskAddDeviceIP = new JScrollPane(listRemoteDiskAddDeviceIP);
        scrollerPaneRemoteDiskAddDeviceIP.setPreferredSize(new Dimension(150, 60));
        panRemoteDiskAddDeviceIP.add(scrollerPaneRemoteDiskAddDeviceIP, null);
        listModelRemoteDiskAddDeviceIP.removeAllElements();

        panRemoteDiskAddDeviceIPButton.setBackground(MainFrame.secondBackground);
        panRemoteDiskAddDeviceIPButton.setLayout(verticalFlowLayoutRemoteDiskAddDeviceIPButton);
        panRemoteDiskAddDeviceIPButton.add(butRemoteDiskAddIP, null);
        panRemoteDiskAddDeviceIPButton.add(butRemoteDiskDeleteIP, null);

        butRemoteDiskAddIP.setMinimumSize(new Dimension(100, 23));
        butRemoteDiskAddIP.setPreferredSize(new Dimension(100, 23));
        butRemoteDiskAddIP.setText(parent.getProperty("maintainLdPanel_LdViewPanel_AddRemoteDeviceIP"));
        butRemoteDiskAddIP.setBackground(MainFrame.buttonColor);
        butRemoteDiskAddIP.setMnemonic('0');
        butRemoteDiskAddIP.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                handler.butAddIP(e);
            }
        });

        butRemoteDiskDeleteIP.setMinimumSize(new Dimension(100, 23));
        butRemoteDiskDeleteIP.setPreferredSize(new Dimension(100, 23));
        butRemoteDiskDeleteIP.setText(parent.getProperty("maintainLdPanel_LdViewPanel_DeleteRemoteDeviceIP"));
        butRemoteDiskDeleteIP.setBackground(MainFrame.buttonColor);
        butRemoteDiskDeleteIP.setMnemonic('0');
        butRemoteDiskDeleteIP.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                handler.butDeleteIP(e);
            }
        });

        l_RemoteDiskCurrentDevice.setMinimumSize(new Dimension(200, 23));
        l_RemoteDiskCurrentDevice.setPreferredSize(new Dimension(200, 23));
        l_RemoteDiskCurrentDevice.setText(parent.getProperty("maintainLdPanel_LdViewPanel_LdOption_RemoteDiskCurrentDevice") + ":");

        l_RemoteDiskCurrentDeviceID.setForeground(Color.blue);
        l_RemoteDiskCurrentDeviceID.setMinimumSize(new Dimension(155, 23));
        l_RemoteDiskCurrentDeviceID.setPreferredSize(new Dimension(155, 23));
        panRemoteDiskCurrentDevice.setBackground(MainFrame.secondBackground);
        panRemoteDiskCurrentDevice.setLayout(flowLayoutRemoteDiskCurrentDevice);
        flowLayoutRemoteDiskCurrentDevice.setAlignment(FlowLayout.LEFT);
        panRemoteDiskCurrentDevice.add(l_RemoteDiskCurrentDevice, null);
        panRemoteDiskCurrentDevice.add(l_RemoteDiskCurrentDeviceID, null);

        butRemoteDiskAssignorUnassignDevice.setMinimumSize(new Dimension(100, 23));
        butRemoteDiskAssignorUnassignDevice.setPreferredSize(new Dimension(100, 23));
        butRemoteDiskAssignorUnassignDevice.setText(parent.getProperty("maintainLdPanel_LdViewPanel_AssignRemoteDeviceButton"));
        butRemoteDiskAssignorUnassignDevice.setBackground(MainFrame.buttonColor);
        butRemoteDiskAssignorUnassignDevice.setMnemonic('0');

        // The action is picked by comparing the button text, ignoring case, with the localized
        // assign text. The NVRAM flag is set after either handler returns, including when it
        // returned early on a failed check or a cancelled confirmation, because the handlers only
        // start their workers.
        butRemoteDiskAssignorUnassignDevice.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (butRemoteDiskAssignorUnassignDevice.getText().equalsIgnoreCase(parent.getProperty("maintainLdPanel_LdViewPanel_AssignRemoteDeviceButton"))) {
                    handler.butRemoteDiskAssignDevice_actionPerformed(e);
                } else {
                    handler.butRemoteDiskUnassignDevice_actionPerformed(e);
                }
                parent.toStoreNVRAM = true;
            }
        });

        panRemoteDiskAssign.add(panRemoteDiskAddDeviceID, null);
        // The bottom panel is filled before getJPanelTop places it, so it already holds the
        // assign/unassign and cancel buttons in that order.
        getJPanelBottom().add(butRemoteDiskAssignorUnassignDevice);
        getJPanelBottom().add(but_cancel);
        // The IP row is added only if the device current at construction has an iSCSI channel. The
        // assign checks later test hasIscsiChl again on whatever device is then current.
        if (parent.getCurrentDevice().hasIscsiChl()) {

            panRemoteDiskAssign.add(panRemoteDiskAddDeviceIP, null);
        }
        panRemoteDiskAssign.add(panRemoteDiskCurrentDevice, null);
        // The add/delete IP buttons sit inside the IP row, so they are shown only when that row
        // is.
        panRemoteDiskAddDeviceIP.add(panRemoteDiskAddDeviceIPButton, null);
        this.setLayout(new BorderLayout());
        setBackground(MainFrame.mainBackground);

        add(getJPanelTop(), BorderLayout.CENTER);
        groupBoxVolume.setBackground(MainFrame.mainBackground);
        but_cancel.setBackground(MainFrame.buttonColor);
        but_cancel.setMinimumSize(new Dimension(100, 23));
        but_cancel.setPreferredSize(new Dimension(100, 23));
        setText();
        but_cancel.addActionListener(new AssignVolumeDialog_buttonCancel_actionAdapter(this));
        // pack sizes the dialog from the fixed preferred sizes set above; setVisible then makes it
        // non-resizable.
        pack();
    }

    /**
     * Enabling needs a selected volume. In assign mode the device must also allow async or sync
     * remote replication according to ToolLib. In unassign mode a selection is enough. Running
     * after initRemoteDiskButton, this narrows the enabling that method set without looking at the
     * selection.
     */
    private void initButton() {
        if (lvPartPane == null) {
            return;
        }
        BAT bat = lvPartPane.getSelectedVV();
        DummyDevice dummyDevice = parent.getCurrentDevice();
        butRemoteDiskAssignorUnassignDevice.setEnabled(bat != null);
        if (butRemoteDiskAssignorUnassignDevice.getText().equalsIgnoreCase(parent.getProperty("maintainLdPanel_LdViewPanel_AssignRemoteDeviceButton"))) {
            butRemoteDiskAssignorUnassignDevice.setEnabled(bat != null && (ToolLib.canCreateAsyncRemoteReplication(dummyDevice.realDevice) || ToolLib.canCreateSyncRemoteReplication(dummyDevice.realDevice)));
        }


    }

    /**
     * The label and IP list are reset first, so no selection, no matching host record or any
     * exception leaves the not-set text, and initRemoteDiskButton then switches to assign mode.
     * The lookup scans the extended host info objects for the first one whose media extent volume
     * id equals the selected volume's BAT uid, and shows that record's subsystem uid.
     */
    private void initRemoteDiskDevice() {
        listModelRemoteDiskAddDeviceIP.removeAllElements();
        l_RemoteDiskCurrentDeviceID.setText(parent.getProperty("maintainLdPanel_LdViewPanel_LdOption_RemoteDiskCurrentDeviceNotSet"));
        Device currentDevice = parent.getCurrentDevice().realDevice;

        if (lvPartPane == null) {
            return;
        }
        BAT bat = lvPartPane.getSelectedVV();

        try {
            if (bat != null) {
                long batUid = bat.getBATUid();
                // extended host info objects
                ArrayList hosts = currentDevice.dataManager.getEIObjects(43);
                ExtendedHostInfo host;
                for (Iterator iterator = hosts.iterator(); iterator.hasNext();) {
                    host = (ExtendedHostInfo) iterator.next();
                    if (host.getMediaExtentId().getMediaExtentVolumeId() != batUid) {
                        continue;
                    }

                    // The subsystem uid becomes the label text; it is the only place besides the
                    // assign worker that writes a uid here.
                    l_RemoteDiskCurrentDeviceID.setText(Integer.toString(host.getHI_subsystemUid()));

                    textFieldRemoteDiskAddDeviceID.setSelectedIndex(0);

                    listModelRemoteDiskAddDeviceIP.removeAllElements();

                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mode follows the label. The not-set text gives assign mode with the id and IP inputs
     * editable. Any other text gives unassign mode, with those inputs locked so the shown
     * assignment cannot be edited. The button is enabled in unassign mode. In assign mode it is
     * enabled only if the device supports async or sync remote replication.
     */
    private void initRemoteDiskButton() {
        if (l_RemoteDiskCurrentDeviceID.getText().equalsIgnoreCase(parent.getProperty("maintainLdPanel_LdViewPanel_LdOption_RemoteDiskCurrentDeviceNotSet"))) {
            butRemoteDiskAssignorUnassignDevice.setText(parent.getProperty("maintainLdPanel_LdViewPanel_AssignRemoteDeviceButton"));
            textFieldRemoteDiskAddDeviceID.setEditable(true);
            textFieldRemoteDiskAddDeviceID.setEnabled(true);
            butRemoteDiskAddIP.setEnabled(true);
            butRemoteDiskDeleteIP.setEnabled(true);
        } else {
            butRemoteDiskAssignorUnassignDevice.setText(parent.getProperty("maintainLdPanel_LdViewPanel_UnassignRemoteDeviceButton"));
            textFieldRemoteDiskAddDeviceID.setEditable(false);
            textFieldRemoteDiskAddDeviceID.setEnabled(false);
            butRemoteDiskAddIP.setEnabled(false);
            butRemoteDiskDeleteIP.setEnabled(false);
        }

        DummyDevice dummyDevice = parent.getCurrentDevice();
        butRemoteDiskAssignorUnassignDevice.setEnabled(true );
        if (butRemoteDiskAssignorUnassignDevice.getText().equalsIgnoreCase(parent.getProperty("maintainLdPanel_LdViewPanel_AssignRemoteDeviceButton"))) {
            butRemoteDiskAssignorUnassignDevice.setEnabled(ToolLib.canCreateAsyncRemoteReplication(dummyDevice.realDevice) || ToolLib.canCreateSyncRemoteReplication(dummyDevice.realDevice));
        }
    }


    /**
     * Holds the button actions; as an inner class it works directly on the dialog's fields and on
     * lvPartPane.
     */
    class Handler {

        /**
         * Adds addresses to the IP list, either typed by hand or chosen from the remote device's
         * own addresses. The combo text decides the path. For example, "abc" is refused, a uid
         * with stored login arguments leads to a remote login, and any other number opens a manual
         * IP prompt.
         */
        public void butAddIP(ActionEvent e) {

            parent.desk.getArgAll();
            // With an editable combo, the selected item is the typed text or the chosen entry; its
            // toString is what gets checked.
            String deviceid = textFieldRemoteDiskAddDeviceID.getSelectedItem().toString();
            if (deviceid.equals("")) {
                msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignInputDeviceIDFirst"),
                        parent.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // A device uid with no stored login arguments means the IP has to be typed by hand. A
            // known uid leads to a login on that device so the user can pick from its own IP list.
            // A non-numeric id is refused with the same message as an empty one.
            boolean noStoredArgs;
            try {
                noStoredArgs = ToolLib.getArgsByUid(parent, Integer.valueOf(deviceid)) == null;
            } catch (NumberFormatException ex) {
                msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignInputDeviceIDFirst"),
                        parent.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (noStoredArgs) {
                DialogInput ip = new DialogInput(parent, parent.getProperty("maintainLdPanel_LdViewPanel_AddRemoteDeviceIP"),
                        parent.getProperty("maintainLdPanel_LdViewPanel_AddRemoteDeviceIPAddress"));
                // rv[0] holds the entered address. Cancel adds nothing. An address that fails
                // MainFrame.isValidIp is reported and not added.
                String[] rv = ip.Show();
                if (ip.flagCancel) {
                    return;
                } else if (!MainFrame.isValidIp(rv[0])) {
                    msg.showMessageDialog(parent.getProperty("Msg_Error_InvalidIP") + "!",
                            parent.getProperty("MessageTitleError"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Nothing checks for duplicates, so the same address can appear twice and is then
                // written twice on assign.
                listModelRemoteDiskAddDeviceIP.addElement(rv[0]);
            } else {
                // The arguments are fetched again with the same uid. args[2] must parse as an
                // integer, and a parse failure inside the worker lands in its catch as a connect
                // failure.
                String[] args = ToolLib.getArgsByUid(parent, Integer.valueOf(textFieldRemoteDiskAddDeviceID.
                        getSelectedItem().toString()));
                // Progress is set to 50 before the worker starts and made visible after start at
                // the end of this branch.
                parent.showProgressMessage(
                        parent.getProperty("OpenDeviceSearch"), 50);

                if (args != null) {
                    new SwingWorker() {

                        // Logs into the remote device, checks that it is an iSCSI model, and lets
                        // the user pick its IPs into this dialog's list. Each exit path hides the
                        // progress message.
                        public Object construct() {
                            // stays empty when the login throws, so finally has nothing to close
                            Map DeviceMgrList = new HashMap();
                            LoginRemote mag;
                            try {
                                mag = new LoginRemote(parent, args[0],
                                        Integer.
                                        valueOf(args[2]).intValue(), args[1], true);

                                parent.showProgressMessage(
                                        parent.getProperty("OpenDeviceInitialize"), 80);


                                DeviceMgrList = mag.deviceMgrList;

                                // A login that yields no devices is reported as a failed
                                // connection. The finally block still runs, with nothing to close.
                                if (DeviceMgrList.size() == 0) {
                                    parent.getProgressMessage().setVisible(false);
                                    msg.showMessageDialog(parent.getProperty(
                                            "RemoteReplication_Msg_remoteCtlrConnectFailed"),
                                            parent.getProperty("notificationDialogTitle_Error"),
                                            JOptionPane.ERROR_MESSAGE);

                                    return this;
                                }

                                // only the first device of the remote login is used
                                Iterator iterator = DeviceMgrList.values().iterator();
                                if (iterator.hasNext()) {
                                    Device dev = (Device) iterator.next();

                                    // The fixed page table is loaded before initAllChannels, and
                                    // both run before the iSCSI check and the IP lookup read the
                                    // device.
                                    int[][] initData = {{0, 0, 96}, {1, 8, 256}, {1, 10, 24},
                                        {5, 1, 24}, {5, 2, 64}
                                    };
                                    dev.initControllerPagesData(initData);

                                    dev.initAllChannels();

                                    // A remote device that is not iSCSI gets a warning and
                                    // contributes no addresses; its login is still closed in
                                    // finally.
                                    if (!dev.isISCSI()) {
                                        parent.getProgressMessage().setVisible(false);
                                        msg.showMessageDialog(parent.getProperty(
                                                "message_specifiedDeviceNotISCSIModel"),
                                                parent.getProperty("message_title_warning"),
                                                JOptionPane.WARNING_MESSAGE);
                                        return this;
                                    }
                                    // The picker is refilled for this device on each call because
                                    // the same SelectIPDialog instance is reused. The progress
                                    // message is hidden before the picker opens.
                                    ArrayList ipStr = ToolLib.getDeviceIPs(dev);
                                    getSelectIPDialog().initIPs(dev, ipStr);
                                    parent.getProgressMessage().setVisible(false);
                                    ArrayList ips = getSelectIPDialog().Show();
                                    if (getSelectIPDialog().flagCancel) {
                                        parent.getProgressMessage().setVisible(false);
                                        return this;
                                    }
                                    // Chosen addresses are appended after any already in the list,
                                    // in the order the picker returns them.
                                    for (Iterator iter = ips.iterator(); iter.hasNext();) {
                                        String ip = (String) iter.next();
                                        listModelRemoteDiskAddDeviceIP.addElement(ip);
                                    }
                                }

                            } catch (Exception ex) {
                                // Any failure during login or device reads, including a bad port
                                // argument, produces the same connect-failed error.
                                ex.printStackTrace();
                                parent.getProgressMessage().setVisible(false);
                                msg.showMessageDialog(parent.getProperty(
                                        "RemoteReplication_Msg_remoteCtlrConnectFailed"),
                                        parent.getProperty("notificationDialogTitle_Error"),
                                        JOptionPane.ERROR_MESSAGE);
                            } finally {
                                // Every device from the login is closed, not only the one used.
                                closeDevices(DeviceMgrList.values());
                                parent.getProgressMessage().setVisible(false);
                            }
                            return this;
                        }
                    }.start();
                }
                parent.getProgressMessage().setVisible(true);
            }
        }

        /**
         * The confirmation is asked before the selection is checked, so answering yes with nothing
         * selected does nothing. Only the first selected index is removed.
         */
        public void butDeleteIP(ActionEvent e) {
            int result1 = msg.showConfirmDialog(parent.getProperty("cfgParaPaneISNS_askAServerIP"),
                    parent.getProperty("notificationDialogTitle_Question"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (result1 == JOptionPane.YES_OPTION) {
                if (listRemoteDiskAddDeviceIP.getSelectedIndex() < 0) {
                    return;
                }
                listModelRemoteDiskAddDeviceIP.removeElementAt(
                        listRemoteDiskAddDeviceIP.getSelectedIndex());
            }
        }

        /**
         * Hides through the overridden setVisible, which on false only calls super and
         * setResizable.
         */
        public void but_cancel_actionPerformed(ActionEvent e) {
            setVisible(false);
        }

        /**
         * Runs its checks in order: volume name, device id, IP list (for iSCSI devices only),
         * existing volume pairs, numeric non-negative device uid, and whether the volume is
         * mapped. Most failures clear the IP list and reset the combo to blank; the name and pair
         * checks do not. Only when every check passes is the dialog hidden and the worker started.
         */
        private void butRemoteDiskAssignDevice_actionPerformed(ActionEvent e) {
            final Device currentDevice = parent.getCurrentDevice().realDevice;
            final BAT bat = lvPartPane.getSelectedVV();
            final SAS pool = lvPartPane.getPool();

            String inputName = "";
            boolean isToInputName = false;

            // Loop until there is a usable name. A volume that already has a non-blank name uses
            // that name without asking. Otherwise the user is prompted again until the input is
            // non-blank and at most 16 characters; cancelling the prompt assigns nothing.
            do {
                if (bat.getName().length() != 0 && !bat.getName().trim().equals("")) {
                    inputName = bat.getName();
                    isToInputName = true;
                } else {
                    // Prompt results are checked on the raw text: "  " is blank and asked again,
                    // and 17 characters warn and ask again. " vol1 " is 6 characters and is
                    // accepted, giving vvName "vol1", so surrounding spaces count toward the
                    // 16-character limit.
                    inputName = msg.showInputDialog(parent.getProperty("message_InputPartitionName"), parent.getProperty("MessageTitleNotify"), JOptionPane.WARNING_MESSAGE);
                    if (inputName == null) {
                        return;
                    }
                }
                if (inputName.length() > 16) {
                    msg.showMessageDialog(parent.getProperty("partitionPanel_setPartitionNameExceed16") + ".",
                            parent.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                } else if (inputName.trim().length() > 0) {
                    isToInputName = true;
                }
            } while (!isToInputName);
            final String vvName = inputName.trim();
            // A blank combo entry means no device id has been given.
            if (textFieldRemoteDiskAddDeviceID.getSelectedItem().toString().equals("")) {
                msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignInputDeviceIDFirst"), parent.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
                listModelRemoteDiskAddDeviceIP.removeAllElements();
                textFieldRemoteDiskAddDeviceID.setSelectedItem("");
                return;
            }

            // A device with iSCSI channels needs at least one address; other devices pass no
            // addresses at all.
            if (parent.getCurrentDevice().hasIscsiChl() && listModelRemoteDiskAddDeviceIP.size() == 0) {
                msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignInputIPFirst"), parent.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
                listModelRemoteDiskAddDeviceIP.removeAllElements();
                textFieldRemoteDiskAddDeviceID.setSelectedItem("");
                return;
            }

            // A volume that is the source of any pair is refused. As a destination, it is refused
            // only if a pair names a non-zero source SMS uid, so destination pairs whose source
            // uid is 0 do not block the assignment.
            ArrayList sms = currentDevice.getSMPsBySrcBATUid(bat.getBATUid());
            ArrayList list = currentDevice.getSMPsByDstBATUid(bat.getBATUid());
            if ( (sms.size() > 0)) {
                msg.showMessageDialog(parent.getProperty("message_createdVolumePairCannotAssign"), parent.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                SMP smp = (SMP) iterator.next();
                if (smp.getSrcSMSUid() != 0) {
                    msg.showMessageDialog(parent.getProperty("message_createdVolumePairCannotAssign"), parent.getProperty("message_title_warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            try {
                // The parsed value only gates entry: "-1" and "abc" both show the device-id error.
                // The text is parsed again at each later use.
                int devUid = Integer.valueOf(textFieldRemoteDiskAddDeviceID.getSelectedItem().toString()).intValue();
                if(devUid < 0) {
                    msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignInputDeviceIDFirst"), parent.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
                    listModelRemoteDiskAddDeviceIP.removeAllElements();
                    textFieldRemoteDiskAddDeviceID.setSelectedItem("");
                    return;
                }
            } catch (Exception ex) {
                msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignInputDeviceIDFirst"), parent.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
                listModelRemoteDiskAddDeviceIP.removeAllElements();
                textFieldRemoteDiskAddDeviceID.setSelectedItem("");
                return;
            }
            // A volume that is already mapped cannot be assigned and gets its own error.
            if (bat.device.isBATMapped(bat)) {
                msg.showMessageDialog(parent.getProperty("message_mappedCannotAssign"), parent.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
                listModelRemoteDiskAddDeviceIP.removeAllElements();
                textFieldRemoteDiskAddDeviceID.setSelectedItem("");
                return;
            }
            // The dialog is hidden before the worker starts, and progress begins at 20.
            parent.getAssignVolumeDialog().setVisible(false);
            parent.showProgressMessage(parent.getProperty("message_assignVVToRemote"), 20);

            new SwingWorker() {

                // Does the assignment work. It ensures a container BAT and its SAS exist, drops
                // any existing remote assignment of either the container or the volume, and writes
                // the new host info onto each matching media extent. It then refreshes the device
                // data and reports the outcome.
                public Object construct() {
                    Object obj = null;
                    boolean isAssign = false;
                    // A null result means no container BAT exists yet and one is created through
                    // createSMS below.
                    BAT batCreatedByVV = lvPartPane.getBATForContainer();
                    MediaExtentId meId;
                    // the devices of the remote logins, closed in finally
                    ArrayList remoteDevices = new ArrayList();
                    // A pool at exactly 100 percent use stops the work before the try.
                    // remoteDevices is still empty at this point, so nothing needs closing.
                    if (bat.getOwnSAS() != null && bat.getOwnSAS().getPoolUsedPercentage() == 100) {
                        parent.getProgressMessage().setVisible(false);
                        msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignNoFreeSize"));
                        return obj;
                    }


                    try {
                        Tool.printDebugMsg("batForContainer " + batCreatedByVV);
                        BAT batCreatedBySAS;
                        if (batCreatedByVV == null) {
                            // Return codes -1, -2 and -4 share the not-find message, and -3 gets
                            // the insufficient-space message. Any other value is taken as success,
                            // and the new container BAT is read back from the volume.
                            long smsUid = ToolLib.createSMS(parent, bat);
                            if (smsUid == -1 || smsUid == -2 || smsUid == -4) {
                                parent.getProgressMessage().setVisible(false);
                                msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignNotFind"));
                                return obj;
                            } else if (smsUid == -3) {
                                parent.getProgressMessage().setVisible(false);
                                msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignInsufficientAvail"));
                                return obj;
                            }
                            batCreatedBySAS = bat.getBelongBATForCreateSAS();


                        } else {
                            batCreatedBySAS = batCreatedByVV;
                            try {
                                // A failed SAS refresh is only logged; the existing container BAT
                                // is used anyway.
                                bat.device.refreshAllSASs();
                            } catch (Exception e) {
                                Tool.printDebugMsg("initAllSASs failed", e);
                            }
                            Tool.printDebugMsg("SASs " + new ArrayList(bat.device.dataManager.getEIObjects(20)));
                        }

                        // The volume is renamed only when the chosen name differs from its current
                        // one.
                        if (vvName.length() != 0) {
                            if (!vvName.equals(bat.getName())) {
                                bat.setName(vvName);
                            }
                        }
                        SAS belongSAS = batCreatedBySAS.getBelongSAS();
                        Tool.printDebugMsg("sasCreatedByBAT " + belongSAS);
                        // With no SAS on the container BAT, one is built from the container's SAS
                        // uid, BAS uid and size.
                        if (belongSAS == null) {
                            belongSAS = ToolLib.createSCByVV(bat.device, 0L, batCreatedBySAS.getSASUid(), batCreatedBySAS.getBASUid(), 0L, batCreatedBySAS.getSize(), "");
                            Tool.printDebugMsg("Create Src SAS OK " + belongSAS);
                        }

                        // Attribute 22 gets "<pool SAS id>/<name>"; for example, pool id "P1" and
                        // name "vol1" give "P1/vol1".
                        belongSAS.setAttribute(dataServiceCode.virtualObjAttribute[22], pool.getSASIdString() + "/" + vvName);

                        parent.showProgressMessage(
                                parent.getProperty("message_assignVVToRemote"), 50);

                        // Media extent ids are reloaded first, so the list read next and the
                        // isVVAssignedRemote checks see current data.
                        currentDevice.initAllMediaExtentId();
                        long mediaId = bat.getBATUid();
                        // 42: media extent ids, 43: extended host info
                        ArrayList meIds = currentDevice.dataManager.getEIObjects(42);
                        Tool.printDebugMsg("meIds " + new ArrayList(meIds));
                        Tool.printDebugMsg("HostInfo " + new ArrayList(currentDevice.dataManager.getEIObjects(43)));
                        Tool.printDebugMsg("mediaId " + mediaId);
                        if (batCreatedBySAS != null) {
                            Tool.printDebugMsg("bat " + batCreatedBySAS.getBATUid());
                        }
                        // An existing remote assignment of the container BAT is removed first. The
                        // stored login arguments for the recorded subsystem uid give a login, and
                        // the device whose uid matches is fully loaded. When there are no
                        // arguments, no devices or no match, unAssignVV is still called with a
                        // null remote device. Every device from the login is queued for closing.
                        if (currentDevice.isVVAssignedRemote(batCreatedBySAS.getBATUid())) {
                            ExtendedHostInfo meHostInfo = currentDevice.getMeHostInfo(batCreatedBySAS.getBATUid());
                            Device remoteDevice = null;
                            if (meHostInfo != null) {
                                String[] args = ToolLib.getArgsByUid(parent, meHostInfo.getHI_subsystemUid());
                                if (args != null) {
                                    LoginRemote mag = new LoginRemote(parent, args[0],
                                            Integer.parseInt(args[2]), args[1], true);
                                    Map DeviceMgrList = mag.deviceMgrList;
                                    remoteDevices.addAll(DeviceMgrList.values());
                                    if (DeviceMgrList.size() != 0) {
                                        Device dev;
                                        for (Iterator iterator = DeviceMgrList.values().iterator(); iterator.hasNext();) {
                                            dev = (Device) iterator.next();
                                            if (dev.uid == meHostInfo.getHI_subsystemUid()) {
                                                dev.initAllData();
                                                remoteDevice = dev;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            ToolLib.unAssignVV(parent, remoteDevice, currentDevice, batCreatedBySAS.getBATUid(), true, true);
                        }
                        // Same removal for the volume's own uid, which may carry its own separate
                        // remote assignment.
                        if (currentDevice.isVVAssignedRemote(mediaId)) {
                            ExtendedHostInfo meHostInfo = currentDevice.getMeHostInfo(mediaId);
                            Device remoteDevice = null;
                            if (meHostInfo != null) {
                                String[] args = ToolLib.getArgsByUid(parent, meHostInfo.getHI_subsystemUid());
                                if (args != null) {
                                    LoginRemote mag = new LoginRemote(parent, args[0],
                                            Integer.parseInt(args[2]), args[1], true);
                                    Map DeviceMgrList = mag.deviceMgrList;
                                    remoteDevices.addAll(DeviceMgrList.values());
                                    if (DeviceMgrList.size() != 0) {
                                        Device dev;
                                        for (Iterator iterator = DeviceMgrList.values().iterator(); iterator.hasNext();) {
                                            dev = (Device) iterator.next();
                                            if (dev.uid == meHostInfo.getHI_subsystemUid()) {
                                                dev.initAllData();
                                                remoteDevice = dev;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            ToolLib.unAssignVV(parent, remoteDevice, currentDevice, mediaId, true, true);
                        }

                        // Only media extents whose volume id equals the volume uid or the
                        // container BAT uid are assigned. For example, ids 5, 9 and 7 with volume
                        // 5 and container 9 assign 5 and 9 and skip 7.
                        for (Iterator iterator = meIds.iterator(); iterator.hasNext();) {
                            meId = (MediaExtentId) iterator.next();
                            if (mediaId != meId.getMediaExtentVolumeId() && (batCreatedBySAS == null || (batCreatedBySAS != null && batCreatedBySAS.getBATUid() != meId.getMediaExtentVolumeId()))) {
                                continue;
                            }
                            Tool.printDebugMsg("meId.getSubsystemUid() " + meId.getSubsystemUid());
                            Tool.printDebugMsg("meId.getMediaExtentVolumeId() " + meId.getMediaExtentVolumeId());
                            Tool.printDebugMsg("Assign to " + Integer.valueOf(textFieldRemoteDiskAddDeviceID.getSelectedItem().toString()));

                            if (parent.getCurrentDevice().hasIscsiChl()) {
                                // Addresses are converted in list order with Tool.getIpByte, one
                                // byte array per entry.
                                byte[][] addresses = new byte[listModelRemoteDiskAddDeviceIP.size()][];
                                for (int i = 0; i < listModelRemoteDiskAddDeviceIP.size(); i++) {
                                    addresses[i] = Tool.getIpByte((String) listModelRemoteDiskAddDeviceIP.get(i));
                                }

                                currentDevice.setMediaExtendedHostInfo(meId.source, Integer.
                                        valueOf(textFieldRemoteDiskAddDeviceID.getSelectedItem().
                                        toString()), addresses, null);
                            } else {
                                currentDevice.setMediaExtendedHostInfo(meId.source, Integer.
                                        valueOf(textFieldRemoteDiskAddDeviceID.getSelectedItem().
                                        toString()), (byte[][]) null, null);
                            }
                            // isAssign records that at least one extent matched; it picks the
                            // success or not-find message below.
                            isAssign = true;
                            // This label text is replaced by initRemoteDiskDevice below, which
                            // reads the assignment back from the device.
                            l_RemoteDiskCurrentDeviceID.setText(textFieldRemoteDiskAddDeviceID.getSelectedItem().toString());
                        }
                        parent.showProgressMessage(
                                parent.getProperty("message_assignVVToRemote"), 90);
                        // SASs are refreshed only after a real assignment; a refresh failure is
                        // printed and does not change the reported result.
                        if (isAssign) {
                            try {
                                parent.getCurrentDevice().realDevice.refreshAllSASs();
                                parent.getCurrentDevice().initDummySAS();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // The inputs are cleared and the label and button mode rebuilt, so the
                        // dialog reflects the new assignment when it is next shown.
                        listModelRemoteDiskAddDeviceIP.removeAllElements();
                        textFieldRemoteDiskAddDeviceID.setSelectedItem("");
                        initRemoteDiskDevice();
                        initRemoteDiskButton();

                        parent.getProgressMessage().setVisible(false);
                        if (isAssign) {
                            msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignSuccess"));
                        } else {
                            msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignNotFind"));
                        }
                    } catch (Exception ex) {
                        // Any exception in the assignment, including from remote logins or
                        // unAssignVV, is reported as a failed assignment.
                        Tool.printDebugMsg("assign remote failed ", ex);
                        parent.getProgressMessage().setVisible(false);
                        msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDAssignFailed"));
                    } finally {
                        // The remote devices of the logins above are closed, each as butAddIP
                        // closes its own.
                        closeDevices(remoteDevices);
                        parent.getProgressMessage().setVisible(false);
                    }

                    return this;
                }
            }.start();
            parent.getProgressMessage().setVisible(true);
        }

        /**
         * Asks for confirmation, then hides the dialog and starts a worker. The worker logs into
         * the remote device recorded for the volume if login arguments are stored, and calls
         * unAssignVV. It reports success when that call returns 0.
         */
        public void butRemoteDiskUnassignDevice_actionPerformed(ActionEvent e) {
            int result1 = msg.showConfirmDialog(parent.getProperty("maintainLdPanel_LdViewPanel_LdOption_UnassignWarningMsg"),
                    parent.getProperty("notificationDialogTitle_Question"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (result1 == JOptionPane.YES_OPTION) {
                final Device device = parent.getCurrentDevice().realDevice;
                final BAT vv = lvPartPane.getSelectedVV();
                {
                    parent.getAssignVolumeDialog().setVisible(false);
                    parent.showProgressMessage(parent.getProperty("message_unassignVV"), 60);
                }

                new SwingWorker() {

                    public Object construct() {
                        Device destDevice;
                        // the devices of the remote login, closed in finally
                        ArrayList remoteDevices = new ArrayList();
                        // The SAS uid and the container BAT are only written to the debug log
                        // here.
                        SAS sasCreatedByVV = vv.getBelongSAS();

                        long sasCreatedByVVUid = 0;
                        if (sasCreatedByVV != null) {
                            sasCreatedByVVUid = sasCreatedByVV.getSASUid();
                        }
                        Tool.printDebugMsg("sasCreatedByVV " + Long.toHexString(sasCreatedByVVUid).toUpperCase());

                        BAT batCreatedByVV = vv.getBelongBATForCreateSAS();
                        Tool.printDebugMsg("batForCreateSAS " + batCreatedByVV);
                        long mediaId = 0;
                        if (batCreatedByVV != null) {
                            mediaId = batCreatedByVV.getBATUid();
                        }
                        try {

                            boolean remoteFound = false;
                            destDevice = null;
                            // remoteFound becomes true only when the login yields a device whose
                            // uid matches the recorded subsystem uid. Otherwise destDevice stays
                            // null and unAssignVV gets false for its last argument.
                            ExtendedHostInfo meHostInfo = device.getMeHostInfo(vv.getBATUid());
                            if (meHostInfo != null) {
                                String[] args = ToolLib.getArgsByUid(parent, meHostInfo.getHI_subsystemUid());
                                if (args != null) {
                                    LoginRemote mag = new LoginRemote(parent, args[0],
                                            Integer.parseInt(args[2]), args[1], true);
                                    Map DeviceMgrList = mag.deviceMgrList;
                                    remoteDevices.addAll(DeviceMgrList.values());
                                    if (DeviceMgrList.size() != 0) {
                                        Device dev;
                                        for (Iterator iterator = DeviceMgrList.values().iterator(); iterator.hasNext();) {
                                            dev = (Device) iterator.next();
                                            if (dev.uid == meHostInfo.getHI_subsystemUid()) {
                                                dev.initAllData();
                                                destDevice = dev;
                                                remoteFound = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Media extent ids are reloaded before unAssignVV so that it works on
                            // current data.
                            device.initAllMediaExtentId();
                            long batUid = vv.getBATUid();
                            long unAssigned = ToolLib.unAssignVV(parent, destDevice, device, batUid, true, remoteFound);

                            parent.showProgressMessage(parent.getProperty("message_unassignVV"), 90);
                            // A return value of 0 counts as success, which triggers the SAS
                            // refresh. Any other value shows the not-find message instead.
                            if (unAssigned == 0) {
                                try {
                                    parent.getCurrentDevice().realDevice.refreshAllSASs();
                                    parent.getCurrentDevice().initDummySAS();
                                } catch (Exception ex1) {
                                    ex1.printStackTrace();
                                }
                                parent.getProgressMessage().setVisible(false);
                            }
                            // Rebuilds the label and button mode; after a successful unassign the
                            // label shows not-set and the button returns to assign mode.
                            initRemoteDiskDevice();
                            initRemoteDiskButton();

                            parent.getProgressMessage().setVisible(false);
                            if (unAssigned == 0) {
                                msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDUnassignSuccess"));
                            } else {
                                msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDUnassignNotFind"));
                            }
                        } catch (Exception ex) {
                            // Any exception, such as a failed remote login, is reported as a
                            // failed unassign; the finally block still closes the login's devices.
                            Tool.printDebugMsg("un-assign remote failed ", ex);
                            parent.getProgressMessage().setVisible(false);
                            msg.showMessageDialog(parent.getProperty("maintainLdPanel_LdViewPanel_Msg_RemoteLDUnassignFailed"));
                        } finally {
                            closeDevices(remoteDevices);
                            parent.getProgressMessage().setVisible(false);
                        }
                        return this;
                    }
                }.start();
                {
                    parent.getProgressMessage().setVisible(true);
                }
            }
        }
    }

    /**
     * One picker instance is created lazily and kept, so butAddIP refills it with initIPs before
     * each Show.
     */
    private SelectIPDialog getSelectIPDialog() {
        if (selectIPDialog == null) {
            selectIPDialog = new SelectIPDialog(parent);
        }
        return selectIPDialog;
    }

    /**
     * Partition pane used by this dialog. Drive clicks only delegate. Partition clicks also
     * refresh the remote label, then the button mode, then the enabling, the same order setVisible
     * uses.
     */
    class LvPartitionPaneForAssignment extends VLvPartitionPane {

        public LvPartitionPaneForAssignment(MainFrame frame) {
            super(frame);
        }

        @Override
        public void MouseOnDrive(MouseEvent e) {
            super.MouseOnDrive(e);
        }

        @Override
        public void MouseOnPartition(MouseEvent e) {
            super.MouseOnPartition(e);

            initRemoteDiskDevice();
            initRemoteDiskButton();
            initButton();
        }
    }

    /**
     * Lays out three cells with GridBag. Row 0 holds the volume group box across two columns and
     * takes all extra height. Row 1 has the id/IP inputs on the left and the button panel on the
     * right. Built once and cached.
     */
    private JPanel getJPanelTop() {
        if (jPanelTop == null) {
            java.awt.GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints1.weighty = 1.0;
            gridBagConstraints1.insets = new java.awt.Insets(5, 5, 2, 5);
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.gridwidth = 2;
            java.awt.GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gridBagConstraints2.anchor = java.awt.GridBagConstraints.LINE_END;
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.gridy = 1;
            gridBagConstraints2.insets = new java.awt.Insets(3, 5, 5, 5);
            gridBagConstraints2.weighty = 0.0D;
            gridBagConstraints2.gridwidth = 1;
            java.awt.GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gridBagConstraints3.anchor = java.awt.GridBagConstraints.LAST_LINE_START;
            gridBagConstraints3.gridx = 1;
            gridBagConstraints3.gridy = 1;
            gridBagConstraints3.insets = new java.awt.Insets(3, 5, 5, 5);
            gridBagConstraints3.weighty = 0.0D;
            gridBagConstraints3.gridwidth = 1;
            jPanelTop = new JPanel();
            jPanelTop.setLayout(new GridBagLayout());
            jPanelTop.add(groupBoxVolume, gridBagConstraints1);
            jPanelTop.add(panRemoteDiskAssign, gridBagConstraints2);
            jPanelTop.add(getJPanelBottom(), gridBagConstraints3);
            jPanelTop.setBackground(MainFrame.mainBackground);
        }
        return jPanelTop;
    }

    /**
     * Cached right-aligned flow panel; initialize fills it with the assign/unassign and cancel
     * buttons before getJPanelTop places it.
     */
    private JPanel getJPanelBottom() {
        if (jPanelBottom == null) {
            java.awt.FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(java.awt.FlowLayout.RIGHT);
            flowLayout.setVgap(6);
            flowLayout.setHgap(15);
            jPanelBottom = new JPanel();
            jPanelBottom.setLayout(flowLayout);
            jPanelBottom.setBackground(MainFrame.secondBackground);
        }
        return jPanelBottom;
    }

    /** closes each device; a failed close is logged so that the others still get closed */
    static void closeDevices(Collection devices) {
        // The three finally blocks pass either a login's device map values or the collected
        // remoteDevices list; each element is cast to Device.
        for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
            Device dev = (Device) iterator.next();
            try {
                dev.close();
            } catch (AgentException ex1) {
                Tool.printDebugMsg("logout ", ex1);
            }
        }
    }
}
