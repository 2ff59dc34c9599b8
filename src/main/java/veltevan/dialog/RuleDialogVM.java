/*
 * Builds and edits scheduled sync/split jobs for asynchronous volume pairs on the current device,
 * using one dialog whose content pane swaps between two pages: componentPane lists eligible pairs
 * with option check boxes, and jPanel1 holds a rule form, a rules table and save/delete buttons.
 * showNew opens the pair list. Next collects the chosen pairs, gathers rules from a
 * NewRuleDialogVM, hands them to SchedulerLib's static setters and runs setScheduleVM in a
 * tool.SwingWorker. showSchedule instead loads an existing Schedule, its first Rule and its THEN*
 * companion into the form, and Save rebuilds a main schedule plus an optional companion that share
 * one group value before sending them through the device's data server. Nearly every control
 * change ends in initDescription, which rewrites the summary text area from the current form
 * state.
 */
package veltevan.dialog;

import autoraidclass.Device;
import autoraidclass.data.RemoteMediaExtent;
import autoraidclass.dataService.SMP;
import autoraidclass.dataService.dataServiceCode;

import com.borland.jbcl.control.GroupBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import ndmp.data.AuthData;
import ndmp.data.Rule;
import ndmp.data.Schedule;

import veltevan.DummySMP;
import veltevan.InternalDialog;
import veltevan.LookAndFeel.JTable;
import veltevan.MainFrame;
import veltevan.SetTextCall;
import veltevan.snapshot.CalendarPaneListener;
import veltevan.snapshot.VolumeCopyMirrorPane;
import veltevan.tool.FixedLengthDoc;
import veltevan.tool.ToolLib;

import ntool.SchedulerLib;

import tool.Tool;

import xdr.XdrException;

/**
 * Implements CalendarPaneListener so a calendar pane can push a date into the start-on spinner,
 * and SetTextCall so every label and combo can be reloaded from parent's properties.
 */
public class RuleDialogVM extends InternalDialog implements CalendarPaneListener, SetTextCall{

  /**
   * Supplies localized strings, settings, colours, icons and the current device; every handler
   * reaches the device and its data server through it.
   */
  MainFrame                 parent                  =           null;

  Icon                      rb, rbs, rbp, rbr, rbrs;

  VolumeCopyMirrorPane.ColorRenderer              cRenderer;
  VolumeCopyMirrorPane.TimeRenderer               timeRenderer;

  BorderLayout              borderLayout1           =           new BorderLayout();

  JPanel                  jPanel1                 =           new JPanel();
  BorderLayout              borderLayout2           =           new BorderLayout();
  BorderLayout              borderLayout3           =           new BorderLayout();
  JPanel                  rulesButtonPane         =           new JPanel();
  JButton 									but_cancel 							= 					new JButton();

  JLabel                  jLabSelectType          =           new JLabel();

  JComboBox               cbx_type                =           new JComboBox();

  JLabel                  jLabIntervalFrom        =           new JLabel();

  JLabel                  jLabTo                  =           new JLabel();

  JLabel                  jLabSelectPeriod        =           new JLabel();

  JComboBox               cbx_period              =           new JComboBox();
  JComboBox               cbx_todoType            =           new JComboBox();

  ButtonGroup             actGroup                =           new ButtonGroup();

  JRadioButton            syncThenSplit           =           new JRadioButton();
  JRadioButton            splitThenSync           =           new JRadioButton();

  JLabel                  jLabStartOn             =           new JLabel();

  JLabel                  jLabAfterTime           =           new JLabel();

  /**
   * The three spinners hold java.util.Date values. from and to bound an interval rule (type 1),
   * and ontime is the start time for every type; cbx_period_actionPerformed also derives the day,
   * weekday or hour text from ontime.
   */
  JSpinner                spin_from_time          =           new JSpinner(new SpinnerDateModel());

  JSpinner                spin_to_time            =           new JSpinner(new SpinnerDateModel());

  JSpinner                spin_ontime             =           new JSpinner(new SpinnerDateModel());

  GroupBox                gb_schedule             =           new GroupBox();
  JLabel                  jLabRuleDes             =           new JLabel();
  JTextArea               txtarea_schedule        =           new JTextArea();
  /**
   * Holds the repeat value as text: a typed count for minutely and hourly periods, or text
   * formatted from the start time for daily, weekly and monthly ones; but_apply_actionPerformed
   * parses it back into Rule.every_time.
   */
  JTextField              txt_everytime           =           new JTextField();
  JLabel                  jLabName                =           new JLabel();
  JTextField              txt_name                =           new JTextField();
  /**
   * Set only by showSchedule. When non-null, Save updates this schedule and Delete removes its
   * whole group; when null, Save creates a new group.
   */
  Schedule                editSch;
  Schedule 								editPruneSch;
  /**
   * Rule currently loaded into the form, or null for a new rule; but_apply_actionPerformed
   * overwrites table row 0 when it is set and appends a row otherwise, and the type and period
   * handlers read its every_time.
   */
  Rule                    editRule;
  Rule                    editPruneRule;
  JScrollPane             jScrollPane2            =           new JScrollPane();
  JPanel                  componentPane           =           new JPanel();
  JPanel                  buttonPane              =           new JPanel();
  JPanel                  checkPane               =           new JPanel();
  JPanel                  optionPane              =           new JPanel();
  GroupBox                groupBoxSMP             =           new GroupBox();
  JTable                  jTableSMP;
  DefaultTableModel       defaultTableModelSMP;
  BorderLayout            borderLayout4           =           new BorderLayout();
  JButton                 butCancel               =           new JButton();
  JButton                 butNext                 =           new JButton();
  /**
   * Display id of the pair the rules are for; but_create_actionPerformed refuses to save while it
   * is null, while selSMPobj supplies the uids written into the schedule's AuthData.
   */
  String 									selSMP 									= 					null;
  SMP 										selSMPobj 							= 					null;
  JButton                 but_previous            =           new JButton();
  JCheckBox               checkBoxAsync           =           new JCheckBox();
  JCheckBox               checkBoxTakeSI          =           new JCheckBox();
  int                     effectiveValue          =           128;

  JScrollPane             spanRules               =           new JScrollPane();
  JTable                  tabRules                =           null;
  /**
   * Each row holds a single Rule in column 0; the other columns carry no data and RuleListRenderer
   * draws them from that Rule.
   */
  public Vector           tabmodRulesColumn       =           new Vector();
  public DefaultTableModel tabmodRules            =           new DefaultTableModel();
  /**
   * Row last clicked or selected in tabRules; the popup's Edit and Delete actions read it when
   * they run.
   */
  int                     selRuleIdx              =           0;
  int                     selPRuleIdx             =           0;
  RuleListRenderer				ruleRenderer 						= 					null;

  JButton 								but_create 							= 					new JButton();
  JButton 								but_delete 							= 					new JButton();
  BorderLayout 						layPrune 								= 					new BorderLayout();
  public DefaultTableModel tabmodPRules           =           new DefaultTableModel();
  JLabel                  jLabSMP                 =           new JLabel();

  JLabel                  jLabSelectSMP           =           new JLabel();
  JLabel 									jLabPrunePolicy 				= 					new JLabel();
  JTextField 							jTextField1 						= 					new JTextField();
  /**
   * Hours before the companion action; visible only while an 'after' choice is selected in
   * cbx_todoType, and multiplied by 3600 when saved.
   */
  JTextField              jTextFieldTodo          =           new JTextField(new FixedLengthDoc(4), "", 4);
  JLabel                  jLabTodoUnit            =           new JLabel();
  JLabel                  jLabel12                =           new JLabel();
  int                     typeOfUse               =           -1;
  int                     todoType                =           -1;

  /**
   * Both renderers are inner-class instances of parent's volumeCopyMirrorPane, so that pane must
   * exist before this dialog is built. An exception from jbInit is logged and printed rather than
   * thrown, so construction still returns.
   */
  public RuleDialogVM(MainFrame parent)
  {
    super(parent, parent.getProperty("snapshotSchedule_title"), true, false);
    this.parent = parent;
    cRenderer = parent.volumeCopyMirrorPane.new ColorRenderer(true);
    timeRenderer = parent.volumeCopyMirrorPane.new TimeRenderer();
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
    	Tool.printDebugMsg(e);
      e.printStackTrace();
    }
  }


  /**
   * Setting the spinner fires spin_ontime_stateChanged, which refreshes the derived period text
   * and the description for interval and repeat rules.
   */
  public void notifyDate(Date changedDate) {
  	((SpinnerDateModel)spin_ontime.getModel()).setValue(changedDate);
  }


	public void setText() {
		this.setTitle(parent.getProperty("snapshotSchedule_title"));
		jLabSelectType.setText(parent.getProperty("snapshotSchedule_ruleSelectType"));
		jLabIntervalFrom.setText(parent.getProperty("snapshotSchedule_ruleIntervalFrom") + ":");
		jLabTo.setText(parent.getProperty("snapshotSchedule_ruleTo"));
		jLabSelectPeriod.setText(parent.getProperty("snapshotSchedule_ruleSelPeriod"));
		jLabStartOn.setText(parent.getProperty("snapshotSchedule_ruleStartOn"));
		jLabAfterTime.setText(parent.getProperty("snapshotSchedule_ruleSyncTime"));
		gb_schedule.setLabel(parent.getProperty("snapshotSchedule_ruleConfig"));
		jLabRuleDes.setText(parent.getProperty("snapshotSchedule_ruleRulDes"));
		but_cancel.setText(parent.getProperty("snapshotSchedule_ruleCancel"));
		jLabName.setText(parent.getProperty("snapshotSchedule_ruleName"));
		butCancel.setText(parent.getProperty("snapshotSchedule_ruleCancel"));
		butNext.setText(parent.getProperty("snapshotSchedule_ruleNext"));
		but_previous.setText(parent.getProperty("snapshotSchedule_rulePre"));
		but_create.setText(parent.getProperty("snapshotSchedule_ruleSave"));
		but_delete.setText(parent.getProperty("snapshotSchedule_ruleDel"));
		jLabSMP.setText(parent.getProperty("configDSSMP_node") + ":");
		jLabPrunePolicy.setText(parent.getProperty("snapshotSchedule_rulePrunePolicy") + ":");
		groupBoxSMP.setLabel(parent.getProperty("configDataServiceSMP_GroupTitle"));
		syncThenSplit.setText(parent.getProperty("snapshotSchedule_ruleSyncThenSplit"));
		splitThenSync.setText(parent.getProperty("snapshotSchedule_ruleSplitThenSync"));
		jLabTodoUnit.setText(parent.getProperty("snapshotSchedule_ruleTodoUnit"));

		// Combos are refilled rather than relabelled, so each ends on its first added item instead
		// of the earlier choice; the action handlers return early on the -1 index an empty combo
		// reports.
		cbx_type.removeAllItems();
		cbx_type.addItem(parent.getProperty("snapshotSchedule_ruleOnce"));
		cbx_type.addItem(parent.getProperty("snapshotSchedule_ruleInterval"));
		cbx_type.addItem(parent.getProperty("snapshotSchedule_ruleRepeatedly"));
		cbx_period.removeAllItems();
		// The minutely entry exists only when the supportScheVCInMin setting is "true"; that
		// setting decides everywhere in the class whether combo index 0 means minutely or hourly.
		if (parent.getSets("supportScheVCInMin").equals("true"))
			cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleMinutely"));
		cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleHourly"));
		cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleDaily"));
		cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleWeekly"));
		cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleMonthly"));
		cbx_todoType.removeAllItems();
		if (todoType == 0)
		{
			cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNoAction"));
			cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfter"));
			cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNow"));
			cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfterCompleted"));
		}
		else
		{
			cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSplitThenSyncNoAction"));
			cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSplitThenSyncAfter"));
		}

		// Column 0 keeps its blank header; only the name and description headers are localized.
		tabRules.getColumnModel().getColumn(1).setHeaderValue(parent.getProperty("snapshotSchedule_ruleName"));
		tabRules.getColumnModel().getColumn(2).setHeaderValue(parent.getProperty("snapshotSchedule_ruleDescription"));
	}


  public void showNew(String defName, Date setDate, int eff)
  {
    typeOfUse = eff;
    editSch = null;
    editPruneSch = null;

    // The periodic-sync box is forced on and hidden, so butNext_actionPerformed passes true to
    // SchedulerLib.setPeriodicSync for schedules started here.
    checkBoxAsync.setSelected(true);
    checkBoxAsync.setVisible(false);
    checkBoxTakeSI.setSelected(false);

    Date n = new Date();
    spin_from_time.setValue(n);
    spin_to_time.setValue(n);
    spin_ontime.setValue(setDate != null ? setDate : n);
    txt_name.setText(defName);
    syncThenSplit.doClick();
    cbx_type.setSelectedIndex(0);
    cbx_todoType.setSelectedIndex(0);

    editRule = null;

    // Swaps the pair-list page into the content pane; but_previous_actionPerformed does the same
    // to come back from the rule page.
    getContentPane().removeAll();
    getContentPane().add(componentPane, BorderLayout.CENTER);
    componentPane.revalidate();
    componentPane.repaint();
    this.repaint();
    // Rows are removed from the end so the indexes still to be removed stay valid.
    for(int d = tabmodRules.getRowCount() - 1; d >= 0; d--)
    {
      tabmodRules.removeRow(d);
    }
    tabmodRules.fireTableDataChanged();

    for(int d = tabmodPRules.getRowCount() - 1; d >= 0; d--)
    {
      tabmodPRules.removeRow(d);
    }
    tabmodPRules.fireTableDataChanged();

    but_delete.setVisible(false);
    but_previous.setVisible(true);
    // Forgets any pair chosen in an earlier session; Next sets both fields again from the new
    // selection.
    selSMP = null;
    selSMPobj = null;

    // Selecting a period fires cbx_period_actionPerformed, which refreshes txt_everytime and the
    // description.
    cbx_period.setSelectedIndex(0);
    initValue();

    this.setVisible(true);
  }

  /**
   * Only pairs that report isAsyncVolPair, that ToolLib.isRollBack does not flag, and whose source
   * and destination SMS uids are both non-zero get a row. Each row's single cell is device
   * uid/agent ip/pair uid text, which getValueAt and getSelectedVMs split on '/' to look the pair
   * up again.
   */
  public void initValue()
  {
    // Fill the SMP table with the asynchronous volume pairs
    this.getDefaultTableModelSMP().setRowCount(0);
    // Runs before the SMPs map is read; the loop then casts every value to DummySMP and works on
    // getRealSMP.
    parent.getCurrentDevice().initDummySMP();
  	for (DummySMP smp : (Collection<DummySMP>)parent.getCurrentDevice().SMPs.values())
  	{
  		if(smp.getRealSMP().isAsyncVolPair())
  		{
  			if(!(ToolLib.isRollBack(parent, smp.getRealSMP())))
  			{
	  			if(smp.getRealSMP().getSrcSMSUid() != 0 && smp.getRealSMP().getDstSMSUid() != 0)
	  			{
	  				// For example, device uid 7 and pair uid 42 give "7/<agent ip>/42".
	  				this.getDefaultTableModelSMP().addRow(new Object[]{new String(String.valueOf(smp.getRealSMP().device.uid) + "/"
		  					+ smp.getRealSMP().device.getAgent().ip + "/" + String.valueOf(smp.getRealSMP().getSMPUid()))});
	  			}
  			}
  		}
  	}
  }

  /**
   * Copies a Rule into the form without touching the tables. Interval times of 0 mean unset and
   * show the current time instead. The type index maps straight to cbx_type, but without the
   * minutely entry the period is shifted down by one, so an hourly rule (period 1) selects combo
   * index 0. editRule is assigned last, so the combo handlers fired by these setters still see the
   * previous editRule.
   */
  public void showEdit(Rule rul)
  {
    Date n = new Date();

    txt_name.setText(rul.name);
    spin_ontime.setValue(new Date(rul.on_time));
    if(rul.interval_from_time == 0)
    {
      spin_from_time.setValue(n);
    }
    else
    {
      spin_from_time.setValue(new Date(rul.interval_from_time));
    }

    if(rul.interval_to_time == 0)
    {
      spin_to_time.setValue(n);
    }
    else
    {
      spin_to_time.setValue(new Date(rul.interval_to_time));
    }

    cbx_type.setSelectedIndex(rul.type);
    if(parent.getSets("supportScheVCInMin").equals("true"))
      cbx_period.setSelectedIndex(rul.period);
    else
      cbx_period.setSelectedIndex(rul.period - 1);

    // Only period 1 copies every_time into the field here; other periods rely on the text set by
    // the combo handlers fired above.
    if(rul.period == 1)//hour
    {
      txt_everytime.setText(rul.every_time + "");
    }

    editRule = rul;
  }

  /**
   * Resets the rule form to a blank new rule, used after a rule is deleted from the table; the
   * pair label is refreshed from selSMP and the repeat count returns to 1.
   */
  public void showNewRule()
  {
    jLabSelectSMP.setText(selSMP);
    Date n = new Date();
    spin_from_time.setValue(n);
    spin_to_time.setValue(n);
    txt_name.setText("");
    cbx_type.setSelectedIndex(0);
    cbx_period.setSelectedIndex(0);
    txt_everytime.setText("1");
    editRule = null;

    // Clear relative components
    jTextField1.setText("");
    jTextFieldTodo.setText("");

    repaint();
  }

  /**
   * Opens the rule page for an existing schedule. The pair uid is the part after '+' in
   * targetAuth.pwd, written by but_create_actionPerformed as source SMS uid + '+' + pair uid; for
   * "12+42" it is 42, and Long.valueOf throws if that part is missing or not a number. All rules
   * fill the table and the first one the form; the companion choice comes from a same-group
   * schedule whose bu_type starts with THEN.
   */
  public void showSchedule(Schedule sch, int eff)
  {
    typeOfUse = eff;
    editSch = null;
    editPruneSch = null;

    editSch = sch;

    but_delete.setVisible(true);
    but_previous.setVisible(false);

    // Set the location for correct SMP
    long smpID = Long.valueOf(sch.targetAuth.pwd.split("[+]")[1]);
    DummySMP smp = parent.getCurrentDevice().getSMP(smpID);
    jLabSelectSMP.setText("");
    // A pair no longer on the device leaves no SMP selected, so saving sends nothing.
    selSMP = null;
    selSMPobj = null;
    if (smp != null)
    {
    	selSMP = smp.getRealSMP().getSMPIdString();
    	jLabSelectSMP.setText(selSMP);
    	selSMPobj = smp.getRealSMP();
    }

    // For the pane of rules
    for(int d = tabmodRules.getRowCount() - 1; d >= 0; d--)
    {
      tabmodRules.removeRow(d);
    }

    // Set the type of bu process for snapshot schedule
    if (sch.bu_type.compareTo("STARTSYNC") == 0)
    {
    	syncThenSplit.doClick();
    }
    else if (sch.bu_type.compareTo("STARTSPLIT") == 0)
    {
    	splitThenSync.doClick();
    }

    // Set the property for each rule
    Rule rul;
    for (int i = 0; i < sch.rules.size(); i++)
    {
    	rul = (Rule)sch.rules.get(i);
    	// Only the first rule is loaded into the form; showEdit makes editRule point at it, so a
    	// later Save writes the form back over row 0.
    	if (i == 0)
    	{
		    showEdit(rul);
    	}

      Vector vaa = new Vector();
      vaa.addElement(rul);
      tabmodRules.insertRow(i, vaa);
    }
    tabmodRules.fireTableDataChanged();

    // Set the property for todo schedule
    cbx_todoType.setSelectedIndex(0);
    jTextFieldTodo.setText("");
    // The companion's first rule encodes the choice in every_time: -1 selects index 3, 0 selects
    // index 2, any other value index 1. The hours field shows the value divided by 3600 with
    // integer division, so 7200 shows "2" and both -1 and 0 show "0". Only the first matching
    // schedule is used.
    for (Schedule todoSch : (Iterable<Schedule>)parent.getCurrentDevice().schedules)
    {
    	if (!todoSch.bu_type.startsWith("THEN")) continue;
    	if (todoSch.group != sch.group) continue;
    	int todoInterval = ((Rule)todoSch.rules.get(0)).every_time;
    	if (todoInterval == -1)
    	{
    		cbx_todoType.setSelectedIndex(3);
    	}
    	else if (todoInterval == 0)
    	{
    		cbx_todoType.setSelectedIndex(2);
    	}
    	else
    	{
    		cbx_todoType.setSelectedIndex(1);
    	}
    	jTextFieldTodo.setText(String.valueOf(todoInterval / 3600));
    	break;
    }

    // Swaps the rule page in place of the pair list.
    getContentPane().removeAll();
    getContentPane().add(jPanel1, BorderLayout.CENTER);
    jPanel1.revalidate();
    jPanel1.repaint();

    // Runs the period handler once by hand so txt_everytime and the description follow the loaded
    // start time and period.
    cbx_period_actionPerformed(null);

    this.setVisible(true);
  }

  private void jbInit() throws Exception {
    getContentPane().setLayout(borderLayout1);
    getContentPane().setBackground(parent.mainBackground);
    // The ButtonGroup keeps the two order choices exclusive.
    actGroup.add(syncThenSplit);
    actGroup.add(splitThenSync);
    jLabSelectType.setText(parent.getProperty("snapshotSchedule_ruleSelectType"));
    cbx_type.setActionCommand("cbx_type");
    // Registered before the items are added further down, so cbx_type_actionPerformed can run
    // while the form is still being filled; its checks on item count and negative index cover
    // that.
    cbx_type.addActionListener(new RuleDialogVC_cbx_type_actionAdapter(this));
    jLabIntervalFrom.setText(parent.getProperty("snapshotSchedule_ruleIntervalFrom") + ":");
    jLabTo.setToolTipText("");
    jLabTo.setVisible(false);
    jLabTo.setText(parent.getProperty("snapshotSchedule_ruleTo"));
    jLabSelectPeriod.setText(parent.getProperty("snapshotSchedule_ruleSelPeriod"));
    jLabStartOn.setText(parent.getProperty("snapshotSchedule_ruleStartOn"));
    // Starts with the split-time label to match syncThenSplit, which is selected by default below.
    jLabAfterTime.setText(parent.getProperty("snapshotSchedule_ruleSplitTime"));

    rb = parent.getImageIcon("radioButton_none");
    rbs = parent.getImageIcon("radioButton_select");
    rbp = parent.getImageIcon("radioButton_press");
    rbr = parent.getImageIcon("radioButton_mouseIn");
    rbrs = parent.getImageIcon("radioButton_mouseInAndSelect");
    syncThenSplit.setText(parent.getProperty("snapshotSchedule_ruleSyncThenSplit"));
    splitThenSync.setText(parent.getProperty("snapshotSchedule_ruleSplitThenSync"));
    syncThenSplit.setIcon(rb);
    syncThenSplit.setPressedIcon(rbp);
    syncThenSplit.setRolloverIcon(rbr);
    syncThenSplit.setRolloverSelectedIcon(rbrs);
    syncThenSplit.setSelectedIcon(rbs);
    splitThenSync.setIcon(rb);
    splitThenSync.setPressedIcon(rbp);
    splitThenSync.setRolloverIcon(rbr);
    splitThenSync.setRolloverSelectedIcon(rbrs);
    splitThenSync.setSelectedIcon(rbs);
    jLabTodoUnit.setText(parent.getProperty("snapshotSchedule_ruleTodoUnit"));

    gb_schedule.setFont(new Font("SansSerif", Font.BOLD, 18));
    gb_schedule.setForeground(SystemColor.textHighlight);
    gb_schedule.setLabel(parent.getProperty("snapshotSchedule_ruleConfig"));
    gb_schedule.setLayout(new GridBagLayout());
    cbx_period.addActionListener(new RuleDialogVC_cbx_period_actionAdapter(this));
    jLabRuleDes.setText(parent.getProperty("snapshotSchedule_ruleRulDes"));
    but_cancel.setText(parent.getProperty("snapshotSchedule_ruleCancel"));
    but_cancel.addActionListener(new RuleDialogVC_but_cancel_actionAdapter(this));
    jPanel1.setLayout(borderLayout2);

    jPanel1.setBackground(parent.mainBackground);
    txtarea_schedule.setLineWrap(true);
    txtarea_schedule.setWrapStyleWord(true);
    txtarea_schedule.setEditable(false);

    spin_from_time.addChangeListener(new RuleDialogVC_spin_from_time_changeAdapter(this));
    spin_to_time.addChangeListener(new RuleDialogVC_spin_to_time_changeAdapter(this));
    spin_ontime.addChangeListener(new RuleDialogVC_spin_ontime_changeAdapter(this));

    jLabName.setText(parent.getProperty("snapshotSchedule_ruleName"));
    // Any change to the repeat text, typed or set by code, rebuilds the description.
    txt_everytime.getDocument().addDocumentListener(new DocumentListener(){
      public void changedUpdate(DocumentEvent e)
      {
        initDescription();
      }

      public void insertUpdate(DocumentEvent e)
      {
        initDescription();
      }

      public void removeUpdate(DocumentEvent e)
      {
        initDescription();
      }
    });

    // Same for the hours field of the companion action.
    jTextFieldTodo.getDocument().addDocumentListener(new DocumentListener(){
      public void changedUpdate(DocumentEvent e)
      {
        initDescription();
      }

      public void insertUpdate(DocumentEvent e)
      {
        initDescription();
      }

      public void removeUpdate(DocumentEvent e)
      {
        initDescription();
      }
    });

    componentPane.setLayout(borderLayout4);
    groupBoxSMP.setBackground(new Color(224, 223, 227));
    componentPane.setForeground(Color.black);
    butCancel.setActionCommand("Cancel");
    butCancel.setText(parent.getProperty("snapshotSchedule_ruleCancel"));
    butCancel.addActionListener(new RuleDialogVC_butCancel_actionAdapter(this));
    butNext.setVerifyInputWhenFocusTarget(true);
    butNext.setText(parent.getProperty("snapshotSchedule_ruleNext"));
    butNext.addActionListener(new RuleDialogVC_butNext_actionAdapter(this));
    but_previous.setText(parent.getProperty("snapshotSchedule_rulePre"));
    but_previous.addActionListener(new RuleDialogVC_but_previous_actionAdapter(this));

    but_create.setText(parent.getProperty("snapshotSchedule_ruleSave"));
    but_create.addActionListener(new RuleDialogVC_but_create_actionAdapter(this));
    but_delete.setText(parent.getProperty("snapshotSchedule_ruleDel"));
    but_delete.addActionListener(new RuleDialogVC_but_delete_actionAdapter(this));

    jLabSMP.setText(parent.getProperty("configDSSMP_node") + " :");
    jLabSelectSMP.setToolTipText("");
    jLabPrunePolicy.setText(parent.getProperty("snapshotSchedule_rulePrunePolicy") + ":");
    jTextField1.setMinimumSize(new Dimension(33, 22));
    jTextField1.setPreferredSize(new Dimension(33, 22));
    jTextField1.setText("");
    jTextField1.addActionListener(new RuleDialogVC_jTextField1_actionAdapter(this));
    jLabel12.setToolTipText("");
    rulesButtonPane.add(but_previous);
    rulesButtonPane.add(but_create, null);
    rulesButtonPane.add(but_delete, null);
    rulesButtonPane.add(but_cancel);

    JPanel chooseTypePanel = new JPanel();
    chooseTypePanel.setBackground(parent.mainBackground);

    syncThenSplit.setSelected(true);
    syncThenSplit.setBackground(parent.mainBackground);
    splitThenSync.setBackground(parent.mainBackground);
    chooseTypePanel.add(syncThenSplit);
    syncThenSplit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			  syncThenSplitActionPerformed(e);
			}
    });
    chooseTypePanel.add(splitThenSync);
    splitThenSync.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			  splitThenSyncActionPerformed(e);
			}
    });

    todoType = 0;

    jPanel1.add(rulesButtonPane, BorderLayout.SOUTH);
    rulesButtonPane.setBackground(parent.secondBackground);
    JViewport viewport = jScrollPane2.getViewport();
    viewport.setBackground(parent.mainBackground);
    jScrollPane2.setAutoscrolls(true);
    jScrollPane2.setRequestFocusEnabled(true);
    groupBoxSMP.setBackground(parent.mainBackground);
    groupBoxSMP.setLayout(borderLayout3);
    groupBoxSMP.setFont(new java.awt.Font("SansSerif", Font.PLAIN, 13));
    groupBoxSMP.setForeground(Color.black);
    groupBoxSMP.setVisible(true);
    groupBoxSMP.setLabel(parent.getProperty("configDataServiceSMP_GroupTitle"));
    txt_name.setMaximumSize(new Dimension(200, 24));
    txt_name.setMinimumSize(new Dimension(200, 24));
    txt_name.setPreferredSize(new Dimension(200, 24));
    jTextFieldTodo.setMaximumSize(new Dimension(40, 24));
    jTextFieldTodo.setMinimumSize(new Dimension(40, 24));
    jTextFieldTodo.setPreferredSize(new Dimension(40, 24));
    cbx_type.setMaximumSize(new Dimension(200, 24));
    cbx_type.setMinimumSize(new Dimension(200, 24));
    cbx_type.setPreferredSize(new Dimension(200, 24));
    spin_from_time.setMaximumSize(new Dimension(200, 24));
    spin_from_time.setMinimumSize(new Dimension(200, 24));
    spin_from_time.setPreferredSize(new Dimension(200, 24));
    spin_to_time.setMaximumSize(new Dimension(200, 24));
    spin_to_time.setMinimumSize(new Dimension(200, 24));
    spin_to_time.setPreferredSize(new Dimension(200, 24));
    cbx_period.setMaximumSize(new Dimension(100, 24));
    cbx_period.setMinimumSize(new Dimension(100, 24));
    cbx_period.setPreferredSize(new Dimension(100, 24));
    txt_everytime.setMaximumSize(new Dimension(100, 24));
    txt_everytime.setMinimumSize(new Dimension(100, 24));
    txt_everytime.setPreferredSize(new Dimension(100, 24));
    spin_ontime.setMaximumSize(new Dimension(200, 24));
    spin_ontime.setMinimumSize(new Dimension(200, 24));
    spin_ontime.setPreferredSize(new Dimension(200, 24));

    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so each control fills the rest of its row
    // after the label in column 0.
    gb_schedule.add(chooseTypePanel, new GridBagConstraints(0, 0, 0, 1, 0.0, 0.0
    		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    gb_schedule.add(jLabSMP, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 5), 0, 0));
    gb_schedule.add(jLabSelectSMP, new GridBagConstraints(1, 1, 0, 1, 0.0, 0.0
    		,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 0), 0, 0));
    gb_schedule.add(jLabName, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
    		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 5), 0, 0));
    gb_schedule.add(txt_name, new GridBagConstraints(1, 2, 0, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 0), 0, 0));
    gb_schedule.add(jLabSelectType, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 5), 0, 0));
    gb_schedule.add(cbx_type, new GridBagConstraints(1, 3, 0, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 0), 0, 0));
    gb_schedule.add(jLabIntervalFrom, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 5), 0, 0));
    gb_schedule.add(spin_from_time, new GridBagConstraints(1, 4, 0, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 0), 0, 0));
    gb_schedule.add(jLabTo, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 5), 0, 0));
    gb_schedule.add(spin_to_time, new GridBagConstraints(1, 5, 0, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 0), 0, 0));
    gb_schedule.add(jLabStartOn, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 0), 0, 0));
    gb_schedule.add(spin_ontime, new GridBagConstraints(1, 6, 0, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 0), 0, 0));
    gb_schedule.add(jLabSelectPeriod, new GridBagConstraints(0, 7, 0, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 0), 0, 0));
    gb_schedule.add(jLabAfterTime, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 5), 0, 0));
    JPanel todoPane = new JPanel();
    todoPane.setLayout(new GridBagLayout());
    todoPane.setBackground(parent.secondBackground);
    todoPane.add(cbx_todoType, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
    		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    todoPane.add(jTextFieldTodo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
    		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    todoPane.add(jLabTodoUnit, new GridBagConstraints(2, 0, 0, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
    gb_schedule.add(todoPane, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0
    		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 0), 0, 0));
    JPanel periodPane = new JPanel();
    periodPane.setLayout(new GridBagLayout());
    periodPane.setBackground(parent.secondBackground);
    periodPane.add(txt_everytime, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    periodPane.add(cbx_period, new GridBagConstraints(1, 0, 0, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    gb_schedule.add(periodPane, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 1, 0), 0, 0));
    gb_schedule.add(jLabRuleDes, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 60, 10), 0, 0));
    gb_schedule.add(txtarea_schedule, new GridBagConstraints(1, 10, 3, 2, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 53));
    jPanel1.add(gb_schedule, BorderLayout.CENTER);
    gb_schedule.setBackground(parent.mainBackground);
    //*************************************************
    spin_from_time.setEditor(new JSpinner.DateEditor(spin_from_time, "yyyy/MM/dd HH:mm"));
    // initDescription copies the spinners' displayed text, so the form summary uses this
    // yyyy/MM/dd HH:mm pattern, while getRuleDescription formats stored rules as yyyy-MM-dd HH:mm.
    spin_to_time.setEditor(new JSpinner.DateEditor(spin_to_time, "yyyy/MM/dd HH:mm"));
    spin_ontime.setEditor(new JSpinner.DateEditor(spin_ontime, "yyyy/MM/dd HH:mm"));
    // Stays read-only until a type with a typed period makes it editable.
    txt_everytime.setEditable(false);

    cbx_type.addItem(parent.getProperty("snapshotSchedule_ruleOnce"));
    cbx_type.addItem(parent.getProperty("snapshotSchedule_ruleInterval"));
    cbx_type.addItem(parent.getProperty("snapshotSchedule_ruleRepeatedly"));

    // Uses the same supportScheVCInMin test as setText, so both build the same period list.
    if(parent.getSets("supportScheVCInMin").equals("true"))
      cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleMinutely"));
    cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleHourly"));
    cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleDaily"));
    cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleWeekly"));
    cbx_period.addItem(parent.getProperty("snapshotSchedule_ruleMonthly"));

    cbx_todoType.removeAllItems();
    cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNoAction"));
    cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfter"));
    cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNow"));
    cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfterCompleted"));
    cbx_todoType.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        cbx_todoTypeItemStateChanged(e);
      }
    });

    // The pair table sits in jScrollPane2 inside groupBoxSMP, the centre of the pair-list page.
    jScrollPane2.getViewport().add(getJTableMirrorPair(), null);
    groupBoxSMP.add(jScrollPane2, BorderLayout.CENTER);
    this.getContentPane().add(componentPane, BorderLayout.CENTER);

    // Three columns: a narrow row-number column, the rule name and its description.
    tabmodRulesColumn.clear();
    tabmodRulesColumn.add(" ");
    tabmodRulesColumn.add(parent.getProperty("snapshotSchedule_ruleName"));
    tabmodRulesColumn.add(parent.getProperty("snapshotSchedule_ruleDescription"));

    tabmodRules.setColumnIdentifiers(tabmodRulesColumn);

    // A null data vector empties the rows and keeps the column identifiers.
    tabmodRules.setDataVector(null, tabmodRulesColumn);
    // Cells are read-only; tracking the viewport height while the rows are shorter than it lets
    // the table fill the whole scroll area.
    tabRules = new JTable(tabmodRules)
    {
            public boolean isCellEditable(int rowIndex,int columnIndex) {
              return false;
            }
          public boolean getScrollableTracksViewportHeight(){
            Component p = getParent();
            if( p instanceof JViewport ){
                return p.getHeight() > getPreferredSize().height;
            }
            return false;
          }
      };

    // Column 0 is fixed at 19 pixels for the row number.
    tabRules.getColumnModel().getColumn(0).setPreferredWidth(19);
    tabRules.getColumnModel().getColumn(0).setMaxWidth(19);
    tabRules.getColumnModel().getColumn(0).setMinWidth(19);
    for (int i = 0; i < tabmodRulesColumn.size(); i++)
    {
	    // One renderer per column; each draws its text from the Rule held in column 0.
	    tabRules.getColumnModel().getColumn(i).setCellRenderer(new RuleListRenderer());
    }

    tabRules.setBackground(parent.tableRowBackground);
    tabRules.setForeground(parent.tableRowForeground);
    tabRules.setRequestFocusEnabled(true);

    tabRules.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    tabRules.setCellSelectionEnabled(false);
    tabRules.setRowSelectionAllowed(true);
    tabRules.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Mouse presses and selection changes both end in RuleList_MouseClicked.
    tabRules.addMouseListener(new RuleList_mouseAdapter(this));
    // Must be created after tabRules is assigned, because the listener's constructor captures
    // adaptee.tabRules.
    RuleListSelectionListener listSelectionListener = new RuleListSelectionListener(this);
    tabRules.getSelectionModel().addListSelectionListener(listSelectionListener);

    spanRules.getViewport().add(tabRules, null);

    // checkBoxTakeSI enables pruning in the new-rule wizard and adds the take-snapshot argument
    // built in butNext_actionPerformed.
    checkBoxAsync.setText(parent.getProperty("snapshotSchedule_ruleCheckAsync"));
    checkBoxTakeSI.setText(parent.getProperty("snapshotSchedule_ruleTakeSnapshot"));
    checkBoxAsync.setBackground(parent.secondBackground);
    checkBoxTakeSI.setBackground(parent.secondBackground);
    checkPane.setBackground(parent.secondBackground);
    checkBoxAsync.setSelected(true);
    optionPane.setBackground(parent.mainBackground);
    checkPane.setBackground(parent.secondBackground);
    checkPane.setBorder(BorderFactory.createTitledBorder(parent.getProperty("NewInstallationWizard_Label_Options")));
    // Check boxes go in the upper cell of optionPane and the Next/Cancel buttons in the lower one,
    // both stretched across.
    GridBagConstraints layoutControlButton = new GridBagConstraints();
    layoutControlButton.gridx = 0;
    layoutControlButton.fill = GridBagConstraints.HORIZONTAL;
    layoutControlButton.weightx = 0.5;
    layoutControlButton.weighty = 0.5;
    layoutControlButton.insets = new Insets(5, 5, 2, 5);
    layoutControlButton.gridy = 0;
    layoutControlButton.gridy = 0;
    GridBagConstraints layoutControlButton2 = new GridBagConstraints();
    layoutControlButton2.weightx = 0.5;
    layoutControlButton2.fill = GridBagConstraints.HORIZONTAL;
    layoutControlButton2.gridx = 0;
    layoutControlButton2.gridy = 1;
    layoutControlButton2.insets = new Insets(3, 5, 5, 5);
    layoutControlButton2.weighty = 0.5;
    optionPane.setLayout(new GridBagLayout());
    optionPane.add(checkPane, layoutControlButton);
    optionPane.add(buttonPane, layoutControlButton2);
    FlowLayout flow = new FlowLayout();
    flow.setAlignment(FlowLayout.LEFT);
    flow.setHgap(5);
    checkPane.setLayout(flow);
    checkPane.add(checkBoxAsync, null);
    checkPane.add(checkBoxTakeSI, null);
    componentPane.add(groupBoxSMP, BorderLayout.CENTER);
    componentPane.add(optionPane, BorderLayout.SOUTH);
    buttonPane.add(butNext, null);
    buttonPane.add(butCancel, null);
    buttonPane.setBackground(parent.secondBackground);
    FlowLayout buttonPaneLayout = new FlowLayout();
    buttonPaneLayout.setAlignment(FlowLayout.RIGHT);
    buttonPaneLayout.setVgap(6);
    buttonPaneLayout.setHgap(15);
    buttonPane.setLayout(buttonPaneLayout);
    spanRules.getViewport().add(tabRules, null);
    getContentPane().setPreferredSize(new Dimension(610, 360));
    jTextFieldTodo.setVisible(false);
    jLabTodoUnit.setVisible(false);
    this.setResizable(false);
    this.setLocationRelativeTo(null);
    pack();
  }

  /**
   * Builds the pair table on first call and returns the same instance afterwards; every handler
   * fetches it through here. Several rows may be selected, and each becomes one target of the Next
   * batch.
   */
  public JTable getJTableMirrorPair(){
    if( jTableSMP == null ){
      jTableSMP = new JTable( getDefaultTableModelSMP() ){
          public boolean isCellEditable(int rowIndex,int columnIndex) {
            return false;
          }
        public boolean getScrollableTracksViewportHeight(){
          Component p = getParent();
          if( p instanceof JViewport ){
              return p.getHeight() > getPreferredSize().height;
          }
          return false;
        }
      };
      jTableSMP.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      jTableSMP.getTableHeader().setBackground(parent.tableHeaderBackground);
      jTableSMP.getTableHeader().setForeground(parent.tableHeaderForeground);
      jTableSMP.getTableHeader().setReorderingAllowed(false);
      jTableSMP.setSelectionBackground(parent.selectedBackground);
      jTableSMP.setSelectionForeground(parent.selectedForeground);
      jTableSMP.setBackground(parent.tableRowBackground);
      jTableSMP.setForeground(parent.tableRowForeground);
      jTableSMP.setRequestFocusEnabled(true);
      jTableSMP.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      jTableSMP.setCellSelectionEnabled(false);
      jTableSMP.setRowSelectionAllowed(true);
      jTableSMP.addMouseListener(new RuleDialogVC_SMPTable_mouseAdapter(this));

      // Only columns 1 to 5 stay visible; the rest get zero width. With ten columns, for example,
      // 0 and 6 to 9 are hidden while their values remain readable through the model.
      for(int i = 0; i < jTableSMP.getColumnCount(); i++)
      {
        if ((i < 1) || (i > 5))
        {
          jTableSMP.getColumnModel().getColumn(i).setMinWidth(0);
          jTableSMP.getColumnModel().getColumn(i).setMaxWidth(0);
          jTableSMP.getColumnModel().getColumn(i).setPreferredWidth(0);
          jTableSMP.getColumnModel().getColumn(i).setWidth(0);
        }
      }
    }
    return jTableSMP;
  }

  /**
   * Model created on first call. Column names come from the current device's getColSMP at that
   * moment and are not set again here.
   */
  public DefaultTableModel getDefaultTableModelSMP()
  {
    if(defaultTableModelSMP == null){
    	defaultTableModelSMP = new DefaultTableModel()
      {
    		// Each row stores only the "UID/IP/smpUID" text in its first cell; every call resolves
    		// the pair again through ToolLib.getVirtualSMP and derives the requested column's text
    		// from it, ignoring any other stored cell.
    		public Object getValueAt(int row, int col) {
    			String currVal = "";
    			try {
	    			@SuppressWarnings("unchecked")
	          String smpInfo = (String)((Vector)dataVector.elementAt(row)).elementAt(0); // [0] "UID/IP/smpUID"
	        	SMP smp = ToolLib.getVirtualSMP(parent, smpInfo.split("[/]"));

	        	// If the pair no longer resolves, column 0 still shows the raw text and every
	        	// other column is blank.
	        	if (smp == null)
	        	{
		    			if (col ==  0)
		    			{
		    				return smpInfo;
		    			}
		    			return "";
	        	}

		      switch(col)
		      {
		      	case 0:
		      		currVal = smpInfo;
		      		break;
		      	case 1:
		      		currVal = smp.getName();
		      		break;
		      	case 2:
		      		currVal = smp.getSMPIdString();
		      		break;
		      	case 3:
		      		currVal = ToolLib.getSMPCreateTime(smp);
		      		break;
		      	case 4:
		      		currVal = ToolLib.getSMPSyncCompleteTime(parent, smp);
		      		break;
		      	case 5:
		      		currVal = ToolLib.getSMPProgressString(smp);
		      		break;
		      	case 6:
		      		currVal = ToolLib.getSMPStatusString(parent, smp);
		      		break;
		      	case 7:
		      		currVal = ToolLib.getSMPSplitTime(parent, smp);
		      		break;
		      	case 8:
		      		currVal = ToolLib.getSMPSyncCommenceTime(parent, smp);
		      		break;
		      	case 9:
		      		currVal = ToolLib.getSMPType(parent, smp);
		      		break;
		      	default:
		      		currVal = smpInfo;
		      		break;
		      }
    			} catch (Exception e) {}

	      	// Any exception during lookup or formatting leaves the text built so far, usually the
	      	// empty string.
	      	return currVal;
	      }
      };

      defaultTableModelSMP.setDataVector(null, parent.getCurrentDevice().getColSMP());

    }
    return defaultTableModelSMP;
  }

  /**
   * Rebuilds the form's plain-English summary: the type line, the dates copied from the spinner
   * editors' text, the repeat phrase for the selected period, then the companion action. Without
   * the minutely entry the period index is shifted up by one, so both switches use Rule.period
   * numbering. The result replaces the whole text of txtarea_schedule.
   */
  public void initDescription()
  {
    StringBuffer sbf = new StringBuffer();

    int curType = cbx_type.getSelectedIndex();

    sbf.append("Scheduling ");
    if(curType == 0)
    {
      sbf.append("Once\n");
      sbf.append("Start on ");
      Object value = ((JSpinner.DefaultEditor)spin_ontime.getEditor()).getTextField().getText();
      sbf.append(value + "\n");
    }
    else
    {
      if(curType == 2)
	      sbf.append("Repeatedly\n");
      else if(curType == 1)
      {
	      sbf.append("Interval\n");
	      sbf.append("From : ");
	      Object value = ((JSpinner.DefaultEditor)spin_from_time.getEditor()).getTextField().getText();
	      sbf.append(value + "\n");

	      sbf.append("To : ");
	      Object to = ((JSpinner.DefaultEditor)spin_to_time.getEditor()).getTextField().getText();
	      sbf.append(to + "\n");
      }

      sbf.append("Start on ");
      Object value = ((JSpinner.DefaultEditor)spin_ontime.getEditor()).getTextField().getText();
      sbf.append(value + "\n");

      if(parent.getSets("supportScheVCInMin").equals("true"))
      {
        switch(cbx_period.getSelectedIndex())
        {
          case 0:
            sbf.append("Every " + txt_everytime.getText() + " Minute\n");
            break;
          case 1:
            sbf.append("Every " + txt_everytime.getText() + " Hour\n");
            break;
          case 2:
	          sbf.append("Every Day at " + txt_everytime.getText() + "\n");
	          break;
          case 3:
            sbf.append("Every Week on ");
            sbf.append(txt_everytime.getText() + "\n");
            break;
          case 4:
            sbf.append("Every Month on " + txt_everytime.getText());
            // Ordinal suffix from the typed text: "1" gives "1st", "2" "2nd", "3" "3rd", and any
            // other text "th", as in "12th".
            if(txt_everytime.getText().equalsIgnoreCase("1"))
            {
              sbf.append("st");
            }
            else if(txt_everytime.getText().equalsIgnoreCase("2"))
            {
              sbf.append("nd");
            }
            else if(txt_everytime.getText().equalsIgnoreCase("3"))
            {
              sbf.append("rd");
            }
            else
            {
              sbf.append("th");
            }
            sbf.append("\n");
            break;
        }
      }
      else
      {
        switch(cbx_period.getSelectedIndex() + 1)
        {
          case 1:
            sbf.append("Every " + txt_everytime.getText() + " Hour\n");
            break;
          case 2:
	          sbf.append("Every Day at " + txt_everytime.getText() + "\n");
	          break;
          case 3:
            sbf.append("Every Week on ");
            sbf.append(txt_everytime.getText() + "\n");
            break;
          case 4:
            sbf.append("Every Month on " + txt_everytime.getText());
            if(txt_everytime.getText().equalsIgnoreCase("1"))
            {
              sbf.append("st");
            }
            else if(txt_everytime.getText().equalsIgnoreCase("2"))
            {
              sbf.append("nd");
            }
            else if(txt_everytime.getText().equalsIgnoreCase("3"))
            {
              sbf.append("rd");
            }
            else
            {
              sbf.append("th");
            }
            sbf.append("\n");
            break;
        }
      }
    }

    if (cbx_todoType.getItemCount() > 0)
    {
    	if (syncThenSplit.isSelected())
    	{
    		if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNoAction")))
	    	{
	    		sbf.append("No Action");
	    	}
	    	else if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfter")))
	    	{
	    		// If the hours field is empty or not a number, nothing is appended for this part.
	    		try {
		    	int timeParam = Integer.parseInt(jTextFieldTodo.getText());
		    	sbf.append("Split after " + timeParam + " hour(s)");
	    		} catch (Exception ex) {}
	    	}
		    else if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNow")))
		    {
		  		sbf.append("Split immediately");
		    }
		    else if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfterCompleted")))
		    {
		  		sbf.append("Split after sync completed");
		    }
		    else
		    {
		    	sbf.append("using a unknown rule");
		    }
    	}
    	else if (splitThenSync.isSelected())
    	{
    		if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSplitThenSyncNoAction")))
	    	{
	    		sbf.append("No Action");
	    	}
	    	else if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSplitThenSyncAfter")))
	    	{
	    		try {
		    	int timeParam = Integer.parseInt(jTextFieldTodo.getText());
		    	sbf.append("Sync after " + timeParam + " hour(s)");
	    		} catch (Exception ex) {}
	    	}
    	}
    }

    // replaceRange swaps the whole existing text; append handles an empty area.
    int len = 0;
    len = txtarea_schedule.getDocument().getLength();
    if(len > 0)
    {
      txtarea_schedule.replaceRange(sbf.toString(), 0, len);
    }
    else
    {
      txtarea_schedule.append(sbf.toString());
    }
  }

  /**
   * Builds the same kind of summary from a stored Rule for the description column. Weekly rules
   * map every_time 1 to 7 onto Sunday to Saturday, the Calendar.DAY_OF_WEEK numbering that
   * but_apply_actionPerformed stores. It also replaces txtarea_schedule's text with the result, so
   * painting a description cell overwrites the form's summary.
   */
  public String getRuleDescription(Rule rul)
  {
    SimpleDateFormat formatVC = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    SimpleDateFormat formatSM = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    StringBuffer sbf = new StringBuffer();

    sbf.append("Scheduling ");
    if(rul.type == 0)
    {
      sbf.append("Once\n");
      sbf.append("Start on ");
      // Stored times are epoch milliseconds, formatted here as yyyy-MM-dd HH:mm.
      sbf.append(formatSM.format(new Date(rul.on_time)) + "\n");
    }
    else
    {
      if(rul.type == 2)
	      sbf.append("Repeatedly\n");
      else if(rul.type == 1)
      {
	      sbf.append("Interval\n");
	      sbf.append("From : ");
	      sbf.append(formatVC.format(new Date(rul.interval_from_time)) + "\n");

	      sbf.append("To : ");
	      sbf.append(formatVC.format(new Date(rul.interval_to_time)) + "\n");
      }

      sbf.append("Start on ");
      sbf.append(formatSM.format(new Date(rul.on_time)) + "\n");

      // With the minutely entry, Rule.period 0 to 4 maps straight onto the cases below.
      if(parent.getSets("supportScheVCInMin").equals("true"))
      {
        switch(rul.period)
        {
          case 0:
            sbf.append("Every " + rul.every_time + " Minute");
            break;
          case 1:
            sbf.append("Every " + rul.every_time + " Hour");
            break;
          // The stored minutes-of-day number is printed as is, e.g. 870 for a 14:30 rule, while
          // the branch without minutes formats on_time through Rule.FORMAT_HOUR instead.
          case 2:
            sbf.append("Every Day at ");
            sbf.append(rul.every_time);
            break;
          case 3:
            sbf.append("Every Week on ");
            switch(rul.every_time)
            {
              case 1:
                sbf.append("Sunday");
                break;
              case 2:
                sbf.append("Monday");
                break;
              case 3:
                sbf.append("Tuesday");
                break;
              case 4:
                sbf.append("Wednesday");
                break;
              case 5:
                sbf.append("Thursday");
                break;
              case 6:
                sbf.append("Friday");
                break;
              case 7:
                sbf.append("Saturday");
                break;
            }
            break;
          case 4:
            // For every_time 2 this gives "Every Month on 2nd"; 11 gives "11th".
            sbf.append("Every Month on " + rul.every_time);
            switch(rul.every_time)
            {
              case 1:
                sbf.append("st");
                break;
              case 2:
                sbf.append("nd");
                break;
              case 3:
                sbf.append("rd");
                break;
              default:
                sbf.append("th");
                break;
            }
            break;
        }
      }
      else
      {
	      // Without the minutely entry no case handles period 0, so such a rule gets no repeat
	      // phrase.
	      switch(rul.period)
	      {
	        case 1:
	          sbf.append("Every " + rul.every_time + " Hour");
	          break;
	        case 2:
	          sbf.append("Everyday at ");
	          sbf.append(Rule.FORMAT_HOUR.format(rul.on_time));
	          break;
	        case 3:
	          sbf.append("Every Week on ");
	          switch(rul.every_time)
	          {
	            case 1:
	              sbf.append("Sunday");
	              break;
	            case 2:
	              sbf.append("Monday");
	              break;
	            case 3:
	              sbf.append("Tuesday");
	              break;
	            case 4:
	              sbf.append("Wednesday");
	              break;
	            case 5:
	              sbf.append("Thursday");
	              break;
	            case 6:
	              sbf.append("Friday");
	              break;
	            case 7:
	              sbf.append("Saturday");
	              break;
	          }
	          break;
	        case 4:
	          sbf.append("Every Month on " + rul.every_time);
	          switch(rul.every_time)
	          {
	            case 1:
	              sbf.append("st");
	              break;
	            case 2:
	              sbf.append("nd");
	              break;
	            case 3:
	              sbf.append("rd");
	              break;
	            default:
	              sbf.append("th");
	              break;
	          }
	          break;
	      }
      }
    }

    int len = 0;
    len = txtarea_schedule.getDocument().getLength();
    if(len > 0)
    {
      txtarea_schedule.replaceRange(sbf.toString(), 0, len);
    }
    else
    {
      txtarea_schedule.append(sbf.toString());
    }

    return sbf.toString();
  }

  public void getPeriodTimeString(){
  }

  /**
   * Shows the controls the chosen type needs: type 0 (once) hides the interval and period
   * controls, 1 (interval) shows from/to plus the period row, 2 (repeat) only the period row.
   * Resetting cbx_period to 0 first fires cbx_period_actionPerformed. For types 1 and 2
   * txt_everytime becomes editable and holds the edited rule's count, or 1 when there is no rule
   * or its count is 0; the dialog is then packed to its new size.
   */
  public void cbx_type_actionPerformed(ActionEvent e){
    int cbxTypeIndex = cbx_type.getSelectedIndex();
    if(cbx_period.getItemCount() > 0)
    	cbx_period.setSelectedIndex(0);
    // A -1 index shows up while the combo is being cleared; the period reset above still runs
    // first.
    if(cbxTypeIndex < 0) return;

    if(cbxTypeIndex == 0){
      spin_from_time.setVisible(false);
      spin_to_time.setVisible(false);
      cbx_period.setVisible(false);
      txt_everytime.setVisible(false);
      jLabSelectPeriod.setVisible(false);
      jLabIntervalFrom.setVisible(false);
      jLabTo.setVisible(false);
    }
    else if(cbxTypeIndex == 1 || cbxTypeIndex == 2){
      cbx_period.setVisible(true);
      txt_everytime.setVisible(true);
      jLabSelectPeriod.setVisible(true);
      if(cbxTypeIndex == 1)
      {
      	spin_from_time.setVisible(true);
      	spin_to_time.setVisible(true);
        jLabIntervalFrom.setVisible(true);
        jLabTo.setVisible(true);
      }
      else
      {
      	spin_from_time.setVisible(false);
        spin_to_time.setVisible(false);
        jLabIntervalFrom.setVisible(false);
        jLabTo.setVisible(false);
      }

      txt_everytime.setEditable(true);

      if(editRule != null){
        if(editRule.every_time == 0)
        {
          txt_everytime.setText("1");
        }
        else
        {
          txt_everytime.setText(editRule.every_time + "");
        }
      }
      else
      {
        txt_everytime.setText("1");
      }
    }
    initDescription();
    pack();
  }

  /*
    Daily, weekly and monthly periods take their value from the start time;
    minutely and hourly periods are typed in by the user.
  */
  public void cbx_period_actionPerformed(ActionEvent e){
    // Puts the choice on the Rule.period scale (0 minutely, 1 hourly, 2 daily, 3 weekly, 4
    // monthly); without the minutely entry the combo index is shifted by one, so combo index 1
    // (daily) becomes 2.
    int cbxPeriodIndex = parent.getSets("supportScheVCInMin").equals("true") ? cbx_period.getSelectedIndex() : cbx_period.getSelectedIndex() + 1;
    Date startTime = (Date)spin_ontime.getValue();

    if(cbxPeriodIndex < 0) return;

    // Cleared first and turned back on only for the minutely and hourly branches.
    txt_everytime.setEditable(false);

    if(parent.getSets("supportScheVCInMin").equals("true")) {
      if(cbxPeriodIndex == 4){
        txt_everytime.setText(Rule.FORMAT_DAY.format(startTime));
      }
      else if(cbxPeriodIndex == 3){
        txt_everytime.setText(Rule.FORMAT_WEEK.format(startTime));
      }
      else if(cbxPeriodIndex == 2){
        txt_everytime.setText(Rule.FORMAT_HOUR.format(startTime));
      }
      else if(cbxPeriodIndex == 1){
        txt_everytime.setEditable(true);
        // With no edited rule the field keeps its current text, which cbx_type_actionPerformed
        // sets to 1.
        if(editRule != null)
        {
          if(editRule.every_time == 0)
          {
            txt_everytime.setText("1");
          }
          else
          {
            txt_everytime.setText(editRule.every_time + "");
          }
        }
      }
      else if (cbxPeriodIndex == 0) {
        txt_everytime.setEditable(true);
        if (editRule != null) {
          if(editRule.every_time == 0)
          {
            // An edited minutely rule whose count is 0 shows 60 instead.
            txt_everytime.setText("60");
          }
          else
          {
            txt_everytime.setText(editRule.every_time + "");
          }
        }
      }
    } else {
      if(cbxPeriodIndex == 4){
        txt_everytime.setText(Rule.FORMAT_DAY.format(startTime));
      }
      else if(cbxPeriodIndex == 3){
        txt_everytime.setText(Rule.FORMAT_WEEK.format(startTime));
      }
      else if(cbxPeriodIndex == 2){
        txt_everytime.setText(Rule.FORMAT_HOUR.format(startTime));
      }
      else if(cbxPeriodIndex == 1){
        txt_everytime.setEditable(true);
        if(editRule != null){
          if(editRule.every_time == 0){
            txt_everytime.setText("1");
          }else{
            txt_everytime.setText(editRule.every_time + "");
          }
        }
      }
    }
    initDescription();
  }

  public void spin_from_time_stateChanged(ChangeEvent e){
    initDescription();
  }

  public void spin_to_time_stateChanged(ChangeEvent e){
    initDescription();
  }

  /**
   * For interval and repeat rules the derived day, weekday or hour text depends on the start time,
   * so the period handler runs again; once rules skip both calls here.
   */
  public void spin_ontime_stateChanged(ChangeEvent e){
    if(cbx_type.getSelectedIndex() == 1 || cbx_type.getSelectedIndex() == 2)
    {
      cbx_period_actionPerformed(null);
      initDescription();
    }
  }

  void SMPTable_mouseClicked(MouseEvent e)
  {

    int index = getJTableMirrorPair().getSelectedRow();
    int col = 0;
    if(e != null)
    {
      index = getJTableMirrorPair().rowAtPoint(new Point(e.getX(), e.getY()));
      col = getJTableMirrorPair().columnAtPoint(new Point(e.getX(), e.getY()));
    }
  }

  /**
   * Turns the form into a Rule and puts it in the rules table: appended when editRule is null,
   * otherwise written over row 0. from and to stay 0 unless the type is interval, and timeval
   * stays 0 for a once rule. A ParseException from the daily or weekly text shows an error and is
   * rethrown as a plain Exception so the caller stops; a NumberFormatException from
   * Integer.parseInt is not caught here and goes straight to the caller.
   */
  public void but_apply_actionPerformed(ActionEvent e)throws Exception{
    int curType = cbx_type.getSelectedIndex();
    // The period, on the same scale as cbx_period_actionPerformed. The repeat value is timeval.
    int period = parent.getSets("supportScheVCInMin").equals("true") ? cbx_period.getSelectedIndex() : cbx_period.getSelectedIndex() + 1;
    long from = 0;
    long to = 0;
    long onTime = 0;
    int timeval = 0;
    Calendar cald = Calendar.getInstance();
    if(curType == 1 || curType == 2){
      try{
        String timeline = txt_everytime.getText();
        if(curType == 1)
        {
          from = ((Date)spin_from_time.getValue()).getTime();
          to = ((Date)spin_to_time.getValue()).getTime();
        }

        if(parent.getSets("supportScheVCInMin").equals("true")) {
          switch(period) {
            case 0://every minute
              timeval = Integer.parseInt(timeline);
              break;
            case 1://every hour
              timeval = Integer.parseInt(timeline);
              break;
            case 2://every day
              // Stored as minutes after midnight: a time of 14:30 gives 14*60+30 = 870.
              cald.setTime(Rule.FORMAT_HOUR.parse(timeline));
              timeval = cald.get(Calendar.HOUR_OF_DAY) * 60 + cald.get(Calendar.MINUTE);
              break;
            case 3://every week
              // Calendar.DAY_OF_WEEK gives 1 for Sunday up to 7 for Saturday, the values
              // getRuleDescription names.
              cald.setTime(Rule.FORMAT_WEEK.parse(timeline));
              timeval = cald.get(Calendar.DAY_OF_WEEK);
              break;
            case 4://every month
              // The day-of-month text set from Rule.FORMAT_DAY is stored as a plain number.
              timeval = Integer.parseInt(timeline);
              break;
          }
        } else {
          switch(period) {
            case 1://every hour
              timeval = Integer.parseInt(timeline);
              break;
            case 2://every day
              cald.setTime(Rule.FORMAT_HOUR.parse(timeline));
              timeval = cald.get(Calendar.HOUR_OF_DAY) * 60 + cald.get(Calendar.MINUTE);
              break;
            case 3://every week
              cald.setTime(Rule.FORMAT_WEEK.parse(timeline));
              timeval = cald.get(Calendar.DAY_OF_WEEK);
              break;
            case 4://every month
              timeval = Integer.parseInt(timeline);
              break;
          }
        }
      }
      catch(ParseException addpe)
      {
      	Tool.printDebugMsg(addpe);
        addpe.printStackTrace();
        JOptionPane.showMessageDialog(this,
                                      parent.getProperty("snapshotSchedule_ruleSetError"),
                                      parent.getProperty("MessageTitleError"),
                                      JOptionPane.ERROR_MESSAGE);
        throw new Exception();
      }
    }

    // The start time is stored for every type, including once rules.
    onTime = ((Date)spin_ontime.getValue()).getTime();

    Rule rul = new Rule(txt_name.getText().trim(), curType, period,
                                timeval, from, to, onTime);

    int addIdx = tabmodRules.getRowCount();
    Vector vaa = new Vector();
    vaa.addElement(rul);
    if(editRule == null)
    {
      tabmodRules.insertRow(addIdx, vaa);
    }
    else
    {
      // Replaces the Rule held in row 0; the new Rule object is stored, not the editRule instance.
      tabmodRules.setValueAt(rul, 0, 0);
    }
    tabmodRules.fireTableDataChanged();
  }

  public void but_cancel_actionPerformed(ActionEvent e)
  {
    this.setVisible(false);
  }

  void butCancel_actionPerformed(ActionEvent e)
  {
    this.setVisible(false);
  }

  /**
   * Resolves each selected row back to an SMP by splitting its "UID/IP/smpUID" cell. Rows that no
   * longer resolve are skipped, so the list can be shorter than the selection.
   */
  public ArrayList getSelectedVMs()
  {
    // Get the SMP position
    ArrayList tmpArrayList = new ArrayList();
    // Nothing selected gives an empty list rather than null.
    if (getJTableMirrorPair().getSelectedRow() == -1) return tmpArrayList;
    for (int i = 0; i < getJTableMirrorPair().getSelectedRowCount(); i++)
    {
    	SMP tmpSMP = null;
      int tmpSMPIdx = getJTableMirrorPair().getSelectedRows()[i];
      String smpInfo = (String) (getJTableMirrorPair().getValueAt(tmpSMPIdx, 0));
      tmpSMP = ToolLib.getVirtualSMP(parent, smpInfo.split("[/]"));
      if (tmpSMP != null)
      {
    		tmpArrayList.add(tmpSMP);
      }
    }

    return tmpArrayList;
  }

  /**
   * Runs the new-schedule wizard for the selected pairs: hides this dialog, takes rules and prune
   * settings from NewRuleDialogVM, resolves device arguments (opening remote devices when a
   * destination is remote), checks every pair, then creates the schedules in a tool.SwingWorker. A
   * failed check returns early before anything is sent to the device, though the SchedulerLib
   * setters may already have run.
   */
  void butNext_actionPerformed(ActionEvent e)
  {
    if(getJTableMirrorPair().getSelectedRowCount() > 0)
    {
      ArrayList tmpVolList = getSelectedVMs();
      int selectedRow = getJTableMirrorPair().getSelectedRow();
      // Both fields are read from the device's tabmodVolMirror at the same row index as the
      // selection here: column 3 for the id text and column 0 for the DummySMP.
      selSMP = (String)parent.getCurrentDevice().tabmodVolMirror.getValueAt(selectedRow, 3);
      selSMPobj = ((DummySMP) parent.getCurrentDevice().tabmodVolMirror.getValueAt(selectedRow, 0)).getRealSMP();
      this.setVisible(false);
      ArrayList arraylistRules = new ArrayList();

      // Get all selected VMs
      ArrayList tmpSMPList = new ArrayList();
      for (SMP smp : (ArrayList<SMP>)tmpVolList)
      {
    		// The wizard is shown "name (id)" labels; this list's size drives both loops below,
    		// and its entries line up with tmpVolList by index.
    		tmpSMPList.add(smp.getName() + " (" + smp.getSMPIdString() + ")");
      }

      // Initialize the option for scheduling
      NewRuleDialogVM newdialog = new NewRuleDialogVM(parent,
            parent.getProperty("configSnapshot_scheduleNewSch"),
            tmpSMPList,
            parent.getCurrentDevice().realDevice.maxSnapshotCountPerVolume());
      // SchedulerLib keeps these options as static state; they are set before the wizard runs and
      // before setScheduleVM, and nothing here clears them.
      SchedulerLib.setPeriodicSync(checkBoxAsync.isSelected());
      SchedulerLib.setKeepSyncPoint(checkBoxTakeSI.isSelected());
      newdialog.setPruneFunctionEnabled(checkBoxTakeSI.isSelected());
      // The results are read as soon as setVisible(true) returns, so this relies on the wizard
      // blocking until it closes; Back re-shows this dialog and stops.
      newdialog.setVisible(true);
      if(newdialog.isBackward())
      {
        newdialog.setVisible(false);
        this.setVisible(true);
        return;
      }
      arraylistRules = newdialog.getScheduleRules();
      // No rules means the user gave up in the wizard; this dialog stays hidden.
      if(arraylistRules.size() == 0)
      {
        return;
      }
      else
      {
        if(checkBoxTakeSI.isSelected())
        {
          SchedulerLib.setPruneRule(newdialog.getPruneRule());
		      // A prune rule of type 3 whose every_time exceeds the device's per-volume snapshot
		      // maximum is refused; the message's #MAX_SI# placeholder is filled with that
		      // maximum.
		      if(newdialog.getPruneRule().type == 3 &&
		      		newdialog.getPruneRule().every_time > parent.getCurrentDevice().realDevice.maxSnapshotCountPerVolume()){
						JOptionPane.showMessageDialog(parent,
								parent.getProperty("message_smallThanMax").replaceAll( "#MAX_SI#",String.valueOf(parent.getCurrentDevice().realDevice.maxSnapshotCountPerVolume())),
								parent.getProperty("message_title_error"), JOptionPane.ERROR_MESSAGE);
		      	return;
		      }
        }
        SchedulerLib.setScheduleRuleList(arraylistRules);
      }
      // One argument array per pair, indexed like tmpVolList: pairs with a remote destination use
      // the arguments looked up by the remote disk's device uid, others the first desk argument
      // split on '/'.
      String tmpArgAll[][] = new String[tmpSMPList.size()][];
      boolean useRemoteDest = false;
      HashMap devList = null;

      for (int i = 0; i < tmpSMPList.size(); i ++)
      {
      	SMP tmpSMP = (SMP)tmpVolList.get(i);
      	if (ToolLib.isSMPwithRemoteMe(parent, tmpSMP) && tmpSMP.destinationSMS != null)
      	{
      		RemoteMediaExtent remoteDisk = ToolLib.getRemoteDisk(parent, tmpSMP.destinationSMS);
      		if (remoteDisk != null)
      		{
	      		tmpArgAll[i] = ToolLib.getArgsByUid(parent, remoteDisk.getDeviceUid());
	      		// Without arguments for the remote device the whole batch is abandoned.
	      		if(tmpArgAll[i] == null || tmpArgAll[i].length == 0)
						{
							Tool.printDebugMsg("Can not get the device args from portal launch");
		      		JOptionPane.showMessageDialog(parent,
		      				parent.getProperty("volumeCopyMirrorPane_Msg_LoginDestFailed"),
		      				parent.getProperty("message_title_warning"),
		      				JOptionPane.WARNING_MESSAGE);
		      		return;
						}
	      		useRemoteDest = true;
      		}
      	}
      	else
      	{
      		tmpArgAll[i] = parent.desk.getArgAll()[0].split("[/]");
      	}
      }

      // Only fire it when it uses real remote destination
      if(useRemoteDest)
      {
  	    // task.get() below blocks this thread until the worker finishes; its map is keyed by
  	    // device uid as text and the second loop reads it to find each remote device.
  	    ToolLib.InitDeviceSwingWorker task = new ToolLib.InitDeviceSwingWorker(parent, tmpArgAll);

  	    parent.showProgressMessage(parent.getProperty("OpenDeviceInitialize"), 10);

  	    task.addPropertyChangeListener(new PropertyChangeListener() {
  	      public void propertyChange(PropertyChangeEvent evt)
  	      {
  	    	  Tool.printDebugMsg("propertyChange evt.getPropertyName() " + evt.getPropertyName());
  	          if ("process".equals(evt.getPropertyName())) {
  	        	  parent.showProgressMessage(parent.getProperty("OpenDeviceInitialize"), task.getProgress());
  	          }

  	          // On completion it waits until the progress message is visible before hiding it, so
  	          // the hide cannot run ahead of the show made after execute().
  	          if( "state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue() ){
  	      		  while(!parent.getProgressMessage().isVisible())
	      		  {
	      			  try{
	      				  Thread.sleep(5);
	      			  }catch(Exception e){}
	      		  }
  	      		  parent.getProgressMessage().setVisible(false);
  	          }
  	      }
  	    });

  	    task.execute();
  	    // Shown only after execute(), which is why the DONE handler waits for it.
  	    parent.getProgressMessage().setVisible(true);

  	    try {
  	    	devList = (HashMap) task.get();
  	    	Tool.printDebugMsg("devList " + devList);
  	    } catch (Exception ex) {
  	    	// Without the remote devices the whole batch is abandoned, as for missing arguments.
  	    	Tool.printDebugMsg("init device list ", ex);
  	    	JOptionPane.showMessageDialog(parent,
  	    			parent.getProperty("volumeCopyMirrorPane_Msg_LoginDestFailed"),
  	    			parent.getProperty("message_title_warning"),
  	    			JOptionPane.WARNING_MESSAGE);
  	    	return;
  	    }
      }

      for (int i = 0; i < tmpSMPList.size(); i ++)
      {
      	SMP tmpSMP = (SMP)tmpVolList.get(i);
      	// A pair whose role-switch count is 0 needs the user's yes; one that already has an async
      	// schedule, or whose count is above 0, ends the whole batch.
      	if (tmpSMP.getRoleSwitchSyncTimes() == 0)
      	{
      		int res = JOptionPane.showConfirmDialog(parent,
      				parent.getProperty("message_ConfirmVPSwitchedScheduling").replaceAll("#VP_ID#", tmpSMP.getName()),
        			parent.getProperty("message_title_warning"),
        			JOptionPane.YES_NO_OPTION,
        			JOptionPane.WARNING_MESSAGE);
      		if(res != JOptionPane.YES_OPTION) {
      			return;
      		}
      	}
  	    if(ToolLib.hasAsyncSchedule(parent, tmpSMP))
  	    {
  	      JOptionPane.showMessageDialog(parent,
          parent.getProperty("message_CannotAsyncScheduleTheSameVP"),
          parent.getProperty("message_title_warning"),
          JOptionPane.WARNING_MESSAGE);
  	      return;
  	    }

  			if (tmpSMP.getRoleSwitchSyncTimes() > 0)
  			{
        		JOptionPane.showMessageDialog(parent,
        				parent.getProperty("message_SwitchedWantToSyncAgain"),
        				parent.getProperty("message_title_warning"),
        				JOptionPane.WARNING_MESSAGE);
        		return;
  			}
      	Device devMirror = tmpSMP.device;

      	// Change device for schedule
      	if (useRemoteDest && ToolLib.isSMPwithRemoteMe(parent, tmpSMP) && tmpSMP.destinationSMS != null)
      	{
      		RemoteMediaExtent remoteDisk = ToolLib.getRemoteDisk(parent, tmpSMP.destinationSMS);
      		if (remoteDisk != null)
      		{
      			// For a remote destination the schedule targets the device opened by the worker,
      			// found by String.valueOf of the disk's device uid.
      			devMirror = (Device)devList.get(String.valueOf(remoteDisk.getDeviceUid()));
      		}
      	}

  			String smpID = "";
  			String discoveryInfo = "";
  			String remoteInfo = "";
  			String smpForTake = "";
  			if(checkBoxTakeSI.isSelected())
  			{
  				// Empty attribute text sends an empty take-snapshot value.
  				if(tmpSMP.getTargetBASForTakeSIAttribute().equals("") ||
  					 tmpSMP.getTargetBASForTakeSIAttribute().length() == 0)
  				{
  					smpForTake = "";
  				}
  				else
  				{
    				try
    				{
    					// The attribute is hex text converted to a decimal string, so "1A" becomes
    					// "26"; unparsable text falls back to an empty string.
    					long tmpUID = Long.parseLong(tmpSMP.getTargetBASForTakeSIAttribute(),16);
    					smpForTake = String.valueOf(tmpUID);
    				}
    				catch(Exception ex)
    				{
    					Tool.printDebugMsg("BASForTakeSI", ex);
    					smpForTake = "";
    				}
  				}

    			// The array becomes [agent ip of devMirror, element 1 of the earlier arguments,
    			// devMirror uid, smpForTake]; without a device only smpForTake is sent.
    			if (devMirror != null)
    			{
    				smpID = devMirror.getAgent().ip;
    				discoveryInfo = tmpArgAll[i][1];
    				remoteInfo = String.valueOf(devMirror.uid);
    				tmpArgAll[i] = new String[]{smpID, discoveryInfo, remoteInfo, smpForTake};
    			}
    			else
    			{
    				tmpArgAll[i] = new String[]{smpForTake};
    			}
  			}
  			else if (devMirror != null)
  			{
  				smpID = devMirror.getAgent().ip;
  				discoveryInfo = tmpArgAll[i][1];
  				remoteInfo = String.valueOf(devMirror.uid);
  				tmpArgAll[i] = new String[]{smpID, discoveryInfo, remoteInfo, smpForTake};
  			}
  			else
  			{
  				// No take-snapshot option and no device leaves an empty argument array for this
  				// pair.
  				tmpArgAll[i] = new String[]{};
  			}
      }

      // Final copies so the anonymous worker can read the arguments and the pair list.
      final String tmpFargs[][] = tmpArgAll;
      parent.showProgressMessage(parent.getProperty("message_vpScheduleCreating"), 10);
      final ArrayList smpList = tmpVolList;
      // The work goes to tool.SwingWorker's construct; the progress message is shown on the line
      // right after start(), which the loop inside waits for.
      new tool.SwingWorker()
      {
        public Object construct()
        {
        	// Spins in 5 ms steps until the progress message is visible, so the setVisible(false)
        	// calls below cannot come before setVisible(true) and leave it showing.
        	while(!parent.getProgressMessage().isVisible())
        	{
        		try{
        			Thread.sleep(5);
        		}catch(Exception e){}
        	}

        	try
          {
          	Tool.printDebugMsg(
                              "Device "+
                              parent.getCurrentDevice().realDevice.uid +
                              " Add VM Schedule"
                              );

            SchedulerLib.setScheduleVM(parent.getCurrentDevice().dataServer,
                                       smpList,
                                       tmpFargs,
                                       0);

            Tool.printDebugMsg(
            		"Device "+
            		parent.getCurrentDevice().realDevice.uid +
            		" Add VM schedule complete"
            		);

            for(int i = 0; i < smpList.size(); i ++)
            {
            	SMP tmpSMP = (SMP)smpList.get(i);
            	try
  	            {
            		if(tmpSMP != null)
            		{
	  	            	// Each created pair is tagged with this attribute value; a failure for one
	  	            	// pair is only logged and the rest still run.
	  	            	tmpSMP.setAttribute(dataServiceCode.virtualObjAttribute[20],
	  	                              "VolMirror_Async");
           			}

  	            }
  	            catch(Exception ex1)
  	            {
  	            	Tool.printDebugMsg("set attribute failed ", ex1);
  	            }
            }

            // Reloads the device's schedules and the schedule pane so the new entries show.
            parent.getCurrentDevice().updateSchedules();

            parent.scheduleAgentPane.refresh();
            parent.getProgressMessage().setVisible(false);
          }
          catch(Exception ex)
          {
        		parent.getProgressMessage().setVisible(false);

        		ex.printStackTrace();
        		// This one error code gets the invalid-rule message; every other failure gets the
        		// generic add-schedule message. Returning inside catch still runs finally, which
        		// hides the progress message.
        		if ((ex instanceof XdrException) && (((XdrException) ex).errCode == 1245184))
        		{
        			JOptionPane.showMessageDialog(parent,
                    parent.getProperty("snapshotSchedule_ruleInvalidRule"),
                    parent.getProperty("message_title_error"),
                    JOptionPane.ERROR_MESSAGE);
        			return this;
        		}

      			JOptionPane.showMessageDialog(parent,
                  parent.getProperty("SnapshotSchedule_Msg_AddScheduleTakeSIFail"),
                  parent.getProperty("message_title_error"),
                  JOptionPane.ERROR_MESSAGE);
          }
          finally {
        	  parent.getProgressMessage().setVisible(false);
          }
          return this;
        }
      }.start();
      parent.getProgressMessage().setVisible(true);
    }
  }

  /**
   * Returns from the rule page to the pair list and repacks the dialog.
   */
  void but_previous_actionPerformed(ActionEvent e)
  {
    getContentPane().removeAll();
    getContentPane().add(componentPane, BorderLayout.CENTER);
    this.jPanel1.setMinimumSize(new Dimension(545, 419));
    componentPane.revalidate();
    componentPane.repaint();
    jPanel1.revalidate();
    jPanel1.repaint();

    pack();
  }

  /**
   * Shared by mouse presses and selection changes, the latter passing a null event. It takes the
   * row under the mouse, or the selected row when there is no event, and selects it; the popup
   * appears only for a real mouse event. Edit loads that row's rule into the form, and Delete
   * removes the row and resets the form through showNewRule.
   */
  void RuleList_MouseClicked(MouseEvent e)
  {
    selRuleIdx = tabRules.getSelectedRow();
    int col = 0;
    if(e != null)
    {
      selRuleIdx = tabRules.rowAtPoint(new Point(e.getX(), e.getY()));
      col = tabRules.columnAtPoint(new Point(e.getX(), e.getY()));
    }
    tabRules.changeSelection(selRuleIdx, 0, false, false);

    if(tabRules.getSelectedRow() >= 0)
    {
      // A popup trigger, a right-button press or a press on the row-number column opens the menu.
      if(e != null && (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3 || col == 0))
      {
        JPopupMenu popMenu = new JPopupMenu();

        JMenuItem edit = new JMenuItem(parent.getProperty("snapshotSchedule_ruleEditRule"));
        edit.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e)
          {
            Rule rule = (Rule)tabRules.getValueAt(selRuleIdx, 0);
            if(rule != null && rule instanceof Rule)
            {
              showEdit(rule);
            }
          }
        });
        popMenu.add(edit);

        JMenuItem delete = new JMenuItem(parent.getProperty("snapshotSchedule_ruleDeleteRule"));
        delete.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
          	tabmodRules.removeRow(selRuleIdx);
            tabmodRules.fireTableDataChanged();
            showNewRule();
          }
        });
        popMenu.add(delete);

        popMenu.show(e.getComponent(), e.getX(), e.getY());

      }
    }

  }

  void but_create_actionPerformed(ActionEvent e)
  {
    try
    {
    	if(this.txt_name.getText().trim().length() > 16)
	    	{
	    		JOptionPane.showMessageDialog(this,
	                parent.getProperty("snapshotSchedule_setNameExceed16"),
	            parent.getProperty("EvtOptSeverityWarning"),
	              JOptionPane.WARNING_MESSAGE);
	    		return;
	    	}
    	if(this.txt_name.getText().trim().length() == 0 || this.txt_name.getText().trim().equals(""))
    	{
    		JOptionPane.showMessageDialog(this,
    		            parent.getProperty("snapshotSchedule_ruleInputRuleName"),
    		            parent.getProperty("notificationDialogTitle_Warning"),
    		            JOptionPane.WARNING_MESSAGE);
    		return;
    	}

      try{
        // A non-number and a count of 0 or less reach the same catch and show the same error.
        if(txt_everytime.isEditable() && Integer.parseInt(this.txt_everytime.getText().trim()) <= 0)
        {
        	throw new Exception();
        }
      }catch(Exception a){
        JOptionPane.showMessageDialog(this,
                                      parent.getProperty("snapshotSchedule_ruleSetError"),
                                      parent.getProperty("MessageTitleError"),
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
      if(cbx_type.getSelectedIndex() == 1)
      {
        long startTime = ((Date)spin_from_time.getValue()).getTime();
        long endTime = ((Date)spin_to_time.getValue()).getTime();
        if(endTime <= startTime)
        {
        	JOptionPane.showMessageDialog(this,
              parent.getProperty("snapshotSchedule_ruleInvalidRule"),
              parent.getProperty("notificationDialogTitle_Warning"),
              JOptionPane.WARNING_MESSAGE);
        	return;
        }
      }

      // Any exception from the rule step stops the save; for parse errors that step has already
      // shown its dialog.
      try
      {
        but_apply_actionPerformed(e);
      }
      catch(Exception ex)
      {
      	return;
      }

      SMP tmpSMP = null;
      // When editing, the pair id is looked up again from the schedule's pwd rather than taken
      // from the earlier selection.
      if (editSch != null)
      {
	    	long smpID = Long.valueOf(editSch.targetAuth.pwd.split("[+]")[1]);
	    	System.out.println("smpID="+smpID);
	    	DummySMP smp = parent.getCurrentDevice().getSMP(smpID);
	    	if (smp != null) selSMP = smp.getRealSMP().getSMPIdString();
      }

    	if (selSMP == null)
    	{
    		System.out.println("SMP not found, invalid schedule !");
    		return;
    	}
    	System.out.println("sel smpid="+selSMP);

      // The second argument reads "source SMS uid+pair uid", the text showSchedule splits on '+'.
      // selSMPobj is dereferenced here, so Next or showSchedule must have set it.
      AuthData ad = new AuthData(
          String.valueOf(parent.getCurrentDevice().realDevice.uid),
          String.valueOf(selSMPobj.getSrcSMSUid()) + "+" +String.valueOf(selSMPobj.getSMPUid()));

      ArrayList sRule = new ArrayList();
      String todoIntervalStr = "";

      for(int j = 0; j < tabmodRules.getRowCount(); j ++)
      {
        Rule rul = (Rule)tabmodRules.getValueAt(j, 0);
        sRule.add(rul);
      }

      ArrayList tmpRuleList = new ArrayList();
      // Row 0's rule lends its name to the companion rule.
      Rule rul = (Rule)tabmodRules.getValueAt(0, 0);
      todoIntervalStr = jTextFieldTodo.getText();
      if (todoType == 0)
      {
	    	if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNow")))
	    	{
	    		todoIntervalStr = "0";
	    	}
	    	else if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfterCompleted")))
	    	{
	    		todoIntervalStr = "-1";
	    	}
	    	else if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNoAction")))
	    	{
	    		todoIntervalStr = "-2";
	    	}
      }
      else
      {
  	    if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSplitThenSyncNoAction")))
  	    {
  	      todoIntervalStr = "-2";
  	    }
      }
      try
      {
        int todoInterval = Integer.parseInt(todoIntervalStr);
        if (todoType == 0)
        {
	        if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfter")))
	        {
	        	if (todoInterval <= 0)
	        	{
		          JOptionPane.showMessageDialog(this,
		              parent.getProperty("snapshotSchedule_ruleInvalidSplitTimeValue"),
		              parent.getProperty("notificationDialogTitle_Warning"),
		              JOptionPane.WARNING_MESSAGE);
		          return;
	        	}
	        	// Hours become seconds: 3 hours is stored as 10800, which showSchedule divides
	        	// back by 3600.
	        	todoInterval = todoInterval * 3600;
	        }
        }
        else
        {
	    	if (cbx_todoType.getSelectedItem().equals(parent.getProperty("snapshotSchedule_ruleSplitThenSyncAfter")))
        	{
        		if (todoInterval <= 0)
	        	{
		          JOptionPane.showMessageDialog(this,
		              parent.getProperty("snapshotSchedule_ruleInvalidSyncTimeValue"),
		              parent.getProperty("notificationDialogTitle_Warning"),
		              JOptionPane.WARNING_MESSAGE);
		          return;
	        	}
        		todoInterval = todoInterval * 3600;
        	}
        }
        // -2 adds no companion rule; any other value becomes a rule with type, period and times
        // all 0 whose every_time carries the value.
        if (todoInterval != -2) tmpRuleList.add(new Rule(rul.name,
            0,
            0,
            todoInterval,
            0,
            0,
            0));
      }
      catch(Exception ex)
      {
        String errorMsg = "snapshotSchedule_ruleInvalidSplitTimeValue";
        if (todoType == 1)
          errorMsg = "snapshotSchedule_ruleInvalidSyncTimeValue";

        Tool.printDebugMsg(ex);
        JOptionPane.showMessageDialog(this,
            parent.getProperty(errorMsg) + " " + todoIntervalStr,
            parent.getProperty("MessageTitleError"),
            JOptionPane.ERROR_MESSAGE);
        ex.printStackTrace();
        return;
      }

      // Hidden before any device call, so errors from here on are reported with the dialog already
      // closed.
      setVisible(false);

      ArrayList list = new ArrayList();
      AuthData targetAuth = ad;
      // The main schedule starts the first step and the companion performs the second: STARTSYNC
      // with THENSPLIT by default, STARTSPLIT with THENSYNC for split-then-sync. showSchedule
      // reads these names back.
      String mainThenType = "STARTSYNC";
      String bgThenType = "THENSPLIT";
      if (splitThenSync.isSelected())
      {
      	mainThenType = "STARTSPLIT";
      	bgThenType = "THENSYNC";
      }
      if(editSch == null)
      {
      	Schedule sch = new Schedule(sRule, "", "", "",
      			mainThenType,
                                    null, null, targetAuth, false);
      	// The group is the creation time in milliseconds; the companion copies it, and
      	// showSchedule and but_delete_actionPerformed find related schedules through it.
      	sch.group = new Date().getTime();
      	list.add(sch);

      	try {Thread.sleep(10);} catch (InterruptedException ex1) {}

      	if (tmpRuleList.size() > 0)
      	{
	      	sch = new Schedule(tmpRuleList, "", "", "",
	      			bgThenType,
	      			null, null, targetAuth, false);
	      	sch.group = ((Schedule)list.get(0)).group;
	      	list.add(sch);
      	}
      }
      else
      {
      	// The existing Schedule object keeps its identity and group; only its rule list is
      	// replaced with the table's rules.
      	editSch.rules.clear();
      	editSch.rules.addAll(sRule);
      	list.add(editSch);

      	if (tmpRuleList.size() > 0)
      	{
	      	Schedule sch = new Schedule(tmpRuleList, "", "", "",
	      			bgThenType,
	      			null, null, targetAuth, false);
	      	sch.group = editSch.group;
	      	list.add(sch);
      	}
      	else
      	{
      		// When no companion is wanted, a previously stored companion (THEN*) of the group is
      		// deleted from the device; the group's other schedules stay.
      		ArrayList delList = new ArrayList();
      		for (Schedule s : (Iterable<Schedule>)parent.getCurrentDevice().schedules)
      		{
      			if (s.equals(editSch)) continue;
      			if (s.group == editSch.group && s.bu_type.startsWith("THEN")) delList.add(s);
      		}
      		if (delList.size() > 0)
      		{
      			parent.getCurrentDevice().dataServer.IFT_SCHEDULE_DEL(delList);
      		}
      	}
      }
      // Both new and edited schedules go through the same add call.
      parent.getCurrentDevice().dataServer.IFT_SCHEDULE_ADD(list);
		// checkIfValidSche returns the schedules it rejects; if any shares a uid with one just
		// sent, the user sees the invalid-rule error and the device list is still refreshed.
		ArrayList lsch = parent.scheduleAgentPane.checkIfValidSche(list);
		if(lsch.size() != 0) {
			for(int j = 0; j < lsch.size(); j++) {
				Schedule sch2 = (Schedule)lsch.get(j);
				for(int i = 0; i < list.size(); i++) {
					Schedule sch1 = (Schedule)list.get(i);
					if(sch2.uid == sch1.uid) {
						JOptionPane.showMessageDialog(this,
								parent.getProperty("snapshotSchedule_ruleInvalidRule"),
								parent.getProperty("MessageTitleError"),
								JOptionPane.ERROR_MESSAGE);
						parent.getCurrentDevice().updateSchedules();
						return;
					}
				}
			}
		}

      parent.getCurrentDevice().updateSchedules();
    }
    catch(xdr.XdrException ex)
    {
      Tool.printDebugMsg(ex);
      ex.printStackTrace();
      System.out.println("Create schedule fail!!");
    }
  }

  /**
   * After the user confirms, deletes editSch together with every device schedule of the same
   * group, which includes its THEN* companion, then refreshes the list. An XdrException is only
   * logged, and the dialog closes either way.
   */
  void but_delete_actionPerformed(ActionEvent e)
  {
    if(parent.msg.showConfirmDialog(parent.getProperty("snapshotSchedule_Msg_DelSche") + " ?",
				    parent.getProperty("notificationDialogTitle_Question"),
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) return;

    try
    {
    	ArrayList delList = new ArrayList();
    	delList.add(editSch);

    	for (Schedule s : (Iterable<Schedule>)parent.getCurrentDevice().schedules)
    	{
    		if (s.group == editSch.group) delList.add(s);
    	}

    	parent.getCurrentDevice().dataServer.IFT_SCHEDULE_DEL(delList);
    	parent.getCurrentDevice().updateSchedules();
    }
    catch (xdr.XdrException ex)
    {
    	Tool.printDebugMsg(ex);
        ex.printStackTrace();
    }

    setVisible(false);
  }

  /**
   * Enter in jTextField1 rebuilds the description.
   */
  void jTextField1_actionPerformed(ActionEvent e) {
    initDescription();
  }

	/**
	 * Deselection and selection each send an item event; each one hides the hours field and shows
	 * it again only when that event's item is an 'after' choice, so the event for the newly
	 * selected item decides what stays visible. The dialog is repacked for the changed row width.
	 */
	private void cbx_todoTypeItemStateChanged(ItemEvent e)
	{
		jTextFieldTodo.setVisible(false);
		jLabTodoUnit.setVisible(false);

		String selStr = (String)e.getItem();

		if (selStr.equals(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfter")) ||
		    selStr.equals(parent.getProperty("snapshotSchedule_ruleSplitThenSyncAfter")))
		{
			jTextFieldTodo.setVisible(true);
			jLabTodoUnit.setVisible(true);
		}

		initDescription();

		pack();
	}

	private void syncThenSplitActionPerformed(java.awt.event.ActionEvent e)
	{
		todoType = 0;
		jLabAfterTime.setText(parent.getProperty("snapshotSchedule_ruleSplitTime"));
		cbx_todoType.removeAllItems();
		cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNoAction"));
		cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfter"));
		cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitNow"));
		cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSyncThenSplitAfterCompleted"));
		cbx_todoType.setSelectedIndex(0);
		jTextFieldTodo.setText("");
		jTextFieldTodo.setVisible(false);
		jLabTodoUnit.setVisible(false);

		initDescription();
	}

	private void splitThenSyncActionPerformed(java.awt.event.ActionEvent e)
	{
		todoType = 1;
		jLabAfterTime.setText(parent.getProperty("snapshotSchedule_ruleSyncTime"));
		cbx_todoType.removeAllItems();
		cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSplitThenSyncNoAction"));
		cbx_todoType.addItem(parent.getProperty("snapshotSchedule_ruleSplitThenSyncAfter"));
		cbx_todoType.setSelectedIndex(0);
		jTextFieldTodo.setText("");
		jTextFieldTodo.setVisible(false);
		jLabTodoUnit.setVisible(false);

		initDescription();
	}

	private void jTextFieldTodoKeyReleased(KeyEvent e)
	{
		initDescription();
	}

	private void jTextFieldTodoFocusLost(FocusEvent e)
	{
		initDescription();
	}

//-----------------------------------------------------------
//    Adapter Class
//-----------------------------------------------------------

  class RuleDialogVC_jTextField1_actionAdapter implements java.awt.event.ActionListener {
    /**
     * Like the other adapters below, it keeps a reference to the dialog and forwards one event to
     * the matching handler.
     */
    RuleDialogVM adaptee;

    RuleDialogVC_jTextField1_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.jTextField1_actionPerformed(e);
    }
  }
  class RuleDialogVC_but_delete_actionAdapter implements java.awt.event.ActionListener {
    RuleDialogVM adaptee;

    RuleDialogVC_but_delete_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.but_delete_actionPerformed(e);
    }
  }

//----------------------------------------------------------

  class RuleDialogVC_but_create_actionAdapter implements java.awt.event.ActionListener {
    RuleDialogVM adaptee;

    RuleDialogVC_but_create_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    /**
     * The button is disabled for the length of the save call and enabled again once it returns,
     * including after any early return inside it.
     */
    public void actionPerformed(ActionEvent e) {
    	but_create.setEnabled(false);
      adaptee.but_create_actionPerformed(e);
      but_create.setEnabled(true);
    }
  }

  /**
   * Every column reads the Rule from column 0 of its row, the only cell the model fills. Column 0
   * shows the 1-based row number, so row index 0 shows 1; cells without a Rule keep the default
   * rendering.
   */
  class RuleListRenderer extends DefaultTableCellRenderer{
    public Component getTableCellRendererComponent(JTable table,
                                                   Object obj,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int rowIndex,
                                                   int colIndex){
      super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, rowIndex, colIndex);
      Object o = table.getValueAt(rowIndex, 0);

      if(o != null && o instanceof Rule){
        Rule rule = (Rule)o;

        switch(colIndex){
          case 0://Rule Index
            setText(String.valueOf(rowIndex + 1));
            break;
          case 1://name
            setText(rule.name);
            break;
          case 2://desc
            setText(getRuleDescription(rule));
            break;
        }
      }
      return this;
    }
  }


  class RuleList_mouseAdapter extends MouseAdapter{
    RuleDialogVM adaptee;

    RuleList_mouseAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    /**
     * Forwards presses rather than clicks, so the popup checks in RuleList_MouseClicked see the
     * press event.
     */
    public void mousePressed(MouseEvent e) {
      adaptee.RuleList_MouseClicked(e);
    }
  }

  class RuleDialogVC_but_previous_actionAdapter implements java.awt.event.ActionListener {
    RuleDialogVM adaptee;

    RuleDialogVC_but_previous_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.but_previous_actionPerformed(e);
    }
  }
  class RuleDialogVC_butNext_actionAdapter implements java.awt.event.ActionListener {
    RuleDialogVM adaptee;

    RuleDialogVC_butNext_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.butNext_actionPerformed(e);
    }
  }

  class RuleDialogVC_butCancel_actionAdapter implements java.awt.event.ActionListener {
    RuleDialogVM adaptee;

    RuleDialogVC_butCancel_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.butCancel_actionPerformed(e);
    }
  }

  class RuleDialogVC_SMPTable_mouseAdapter extends MouseAdapter{
    RuleDialogVM adaptee;

    RuleDialogVC_SMPTable_mouseAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }
    public void mousePressed(MouseEvent e){
      adaptee.SMPTable_mouseClicked(e);

    }
    public void mouseClicked(MouseEvent e){
      adaptee.SMPTable_mouseClicked(e);
    }
  }

  class RuleDialogVC_spin_to_time_changeAdapter implements ChangeListener {
    private RuleDialogVM adaptee;

    RuleDialogVC_spin_to_time_changeAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
      adaptee.spin_to_time_stateChanged(e);
    }
  }

  class RuleDialogVC_spin_from_time_changeAdapter implements ChangeListener {
    private RuleDialogVM adaptee;

    RuleDialogVC_spin_from_time_changeAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
      adaptee.spin_from_time_stateChanged(e);
    }
  }

  class RuleDialogVC_spin_ontime_changeAdapter implements ChangeListener {
    private RuleDialogVM adaptee;

    RuleDialogVC_spin_ontime_changeAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void stateChanged(ChangeEvent e) {
      adaptee.spin_ontime_stateChanged(e);
    }
  }

//----------------------------------------------------------

  class RuleDialogVC_cbx_type_actionAdapter implements java.awt.event.ActionListener {
    private RuleDialogVM adaptee;

    RuleDialogVC_cbx_type_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.cbx_type_actionPerformed(e);
    }
  }

  class RuleDialogVC_cbx_period_actionAdapter implements java.awt.event.ActionListener {
    private RuleDialogVM adaptee;

    RuleDialogVC_cbx_period_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.cbx_period_actionPerformed(e);
    }
  }

//----------------------------------------------------------

  class RuleDialogVC_but_apply_actionAdapter implements java.awt.event.ActionListener {
    private RuleDialogVM adaptee;

    RuleDialogVC_but_apply_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    /**
     * Any exception from the rule step is dropped here, including the rethrow that follows its
     * error dialog.
     */
    public void actionPerformed(ActionEvent e) {
      try{
        adaptee.but_apply_actionPerformed(e);
      }catch(Exception ee){
        ;
      }
    }
  }

//----------------------------------------------------------

  class RuleDialogVC_but_cancel_actionAdapter implements java.awt.event.ActionListener {
    private RuleDialogVM adaptee;

    RuleDialogVC_but_cancel_actionAdapter(RuleDialogVM adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.but_cancel_actionPerformed(e);
    }
  }

	/**
	 * Captures adaptee.tabRules when constructed, so it must be built after tabRules exists, as
	 * jbInit does. Only events from that table's selection model act, and they run
	 * RuleList_MouseClicked with no mouse event, which selects the row but never opens the popup.
	 */
	class RuleListSelectionListener implements ListSelectionListener {
		RuleDialogVM adaptee;
		JTable table;

		RuleListSelectionListener(RuleDialogVM adaptee) {
			this.adaptee = adaptee;
			table = adaptee.tabRules;
		}

		public void valueChanged(ListSelectionEvent e) {
			if (e.getSource() == table.getSelectionModel() &&
			    table.getRowSelectionAllowed()) {
				adaptee.RuleList_MouseClicked(null);
			}
		}
	}

}
