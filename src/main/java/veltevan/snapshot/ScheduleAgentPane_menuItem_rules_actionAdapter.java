/*
 * Menu action that passes the stored schedule and day to the main frame's schedule agent pane when
 * a schedule menu item is chosen.
 */
package veltevan.snapshot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import ndmp.data.Schedule;

import veltevan.MainFrame;

class ScheduleAgentPane_menuItem_rules_actionAdapter implements ActionListener {

  MainFrame adaptee;
  Schedule sch = null;
  Date d = null;

  ScheduleAgentPane_menuItem_rules_actionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }

  void setSchedule(Schedule sch_) {
    sch = sch_;
  }

  void setDay(Date d_) {
    d = d_;
  }

  /**
   * Either value stays null until it is set.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.scheduleAgentPane.menuItem_sches_actionPerformed(e, sch, d);

  }
}
