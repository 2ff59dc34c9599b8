/*
 * Shows one calendar day as a scrollable cell: a day-number label with the day's JobPanel
 * components stacked below it in panCenter. setDay loads the jobs from the owning CalendarPane,
 * rebuilds the HTML tooltip and calls render, which rebuilds the visible contents. Selection is
 * shared through pane.selCell, so one cell at a time carries the raised border, and render
 * reselects the job panel held in pane.seljpan. A day of zero or less is drawn empty, with no
 * tooltip.
 */
package veltevan.snapshot;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ndmp.data.Rule;

import veltevan.MainFrame;

import ntool.SchedulerLib;

class DayCell extends JScrollPane {
  private int day;
  JLabel labDay = new JLabel();
  /**
   * The arguments give top alignment, no gaps, and fill the width but not the height, so job
   * panels line up flush under the label.
   */
  VerticalFlowLayout layContainer = new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 0, true, false);
  private Component self;
  Object value;
  int col = -1;
  int row = -1;
  public CalendarPane pane;
  DayCellMouseListener mouseListener;
  Vector panJobs = new Vector();

  JPanel panCenter = new JPanel();
  JPanel mainPane1 = new JPanel();

  StringBuffer myTip = new StringBuffer();

  public DayCell(int day_, CalendarPane pane_, int row_, int col_) {
    self = this;

    row = row_;
    col = col_;
    pane = pane_;
    mouseListener = new DayCellMouseListener(this);

    setBackground(pane.parent.mainBackground);
    setForeground(pane.parent.mainForeground);

    mainPane1.setBackground(pane.parent.mainBackground);
    mainPane1.setForeground(pane.parent.mainForeground);

    getViewport().add(mainPane1, BorderLayout.NORTH);
    mainPane1.setLayout(new FlowLayout());
    mainPane1.add(panCenter, 0);

    getViewport().add(panCenter);
    panCenter.setLayout(layContainer);
    panCenter.setBackground(pane.parent.mainBackground);
    panCenter.setForeground(pane.parent.mainForeground);
    setDay(day_);
  }

  public void beSelected(boolean flag_) {
    // Deselecting the previous cell clears pane.selCell and its job highlights; if this cell was
    // already selected it is deselected and then selected again.
    if (flag_) {
      //uncheck old selection
      if (pane.selCell != null) {
        pane.selCell.beSelected(false);
      }
      pane.selCell = this;

      setBorder(BorderFactory.createRaisedBevelBorder());
    }
    else {
      if (this.equals(pane.selCell)) {
        pane.selCell = null;
      }
      for (int i=0;panJobs != null && i<panJobs.size();i++) {
        JobPanel jpan = (JobPanel)panJobs.get(i);
        jpan.beSelected(false);
      }

      setBorder(BorderFactory.createLoweredBevelBorder());
    }
    render();
  }

  public void setDay(int day_) {
    day = day_;
    labDay.setText(String.valueOf(day));
    //set JobPanel
    panJobs.clear();
    if (day > 0) {
      panJobs.addAll(pane.getJobPanels(this));
      if (panJobs.size() > 0) {
        System.out.println("day " + day_ + " has " + panJobs.size() + " jobs, " + String.valueOf(((JobPanel) panJobs.get(0)).job.group) + ", " +
                           ((JobPanel) panJobs.get(0)).job.bu_type);
      }
      if (myTip.length() > 0) {
        myTip.delete(0, myTip.length());
      }
      // The tooltip gets one line per rule under the older UI setting and one schedule description
      // per job otherwise; a day with no jobs gets just <html></html>.
      myTip.append("<html>");
      for (int i=0;panJobs != null && i<panJobs.size();i++) {
        JobPanel jpan = (JobPanel)panJobs.get(i);
        jpan.beSelected(false);
        if (!(pane.parent.getSets("supportNewScheUI").equals("true"))) {
          for (int j=0;j<jpan.job.rules.size();j++) {
            myTip.append(pane.parent.scheduleAgentPane.ruleDialog.
                            getRuleDescription( (Rule) jpan.job.rules.get(j)) +
                         "<BR>");
          }
        }
        else {
          myTip.append(SchedulerLib.getScheduleDescription(jpan.job) +"<BR>");
        }
      }
      myTip.append("</html>");
    }
    else {
      myTip.setLength(0);
    }
    render();

  }
  /**
   * reset to first stage.
   */
  public void clear(int day_) {
    // Unlike setDay, neither tooltip nor display is refreshed here; the old tooltip stays until
    // setDay runs and the old view stays until render runs.
    day = day_;
    labDay.setText(String.valueOf(day));
    panJobs.clear();
  }

  public void render() {
    // Contents are rebuilt from scratch on each call so nothing is added twice; revalidate and
    // repaint below make the change show.
    panCenter.removeAll();

    if (day > 0) {
      // With no cell selected, borders are left as they were.
      if (pane.selCell!=null) {
        if (this.equals(pane.selCell)) {
          setBorder(BorderFactory.createRaisedBevelBorder());
        }
        else {
          setBorder(BorderFactory.createLoweredBevelBorder());
        }
      }
      panCenter.add(labDay);


      for (int i=0;panJobs != null && i<panJobs.size();i++) {
        JobPanel jpan = (JobPanel)panJobs.get(i);
        if (pane.seljpan != null && pane.seljpan.equals(jpan)) {
          jpan.beSelected(true);
        }
        panCenter.add(jpan);
      }
    }
    panCenter.revalidate();
    panCenter.repaint();
  }
  public int getDay() {
    return day;
  }

  public void setStyle(boolean sel_) {
    if (sel_) {
      labDay.setForeground(Color.RED);
      // Both styles derive from the cell's own font.
      labDay.setFont(getFont().deriveFont(Font.BOLD));

    }
    else {
      labDay.setForeground(Color.BLACK);
      labDay.setFont(getFont().deriveFont(Font.PLAIN));

    }
  }
  /**
   * Overrides the Swing tooltip so hovering shows the job list built in setDay.
   */
  public String getToolTipText() {
    return myTip.toString();

  }
}
