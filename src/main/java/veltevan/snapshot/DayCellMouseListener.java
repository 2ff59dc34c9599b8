/*
 * Handles clicks on a day cell and its job panels. A left click selects the clicked job panel or
 * day cell, or maps the point to the calendar table and selects that cell. A right click acts only
 * on the currently selected cell: it rebuilds the pane's shared popup menu with new-schedule items
 * for that day and, when a job was clicked, Edit and Delete items, then shows the menu at the
 * pointer. Clicks on cells whose day is zero or less are ignored, and only mouseClicked does
 * anything.
 */
package veltevan.snapshot;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JMenuItem;

import veltevan.snapshot.JobPanel.JobLabel;
import veltevan.tool.ToolLib;

class DayCellMouseListener implements MouseListener {
  DayCell cell = null;
  /**
   * Created on first use and then reused, so every Edit and Delete item this listener builds
   * shares one adapter and the job last passed to setSchedule.
   */
  private ScheduleAgentPane_menuItem_rules_actionAdapter
    menuItemSchedulesAction = null;

  public DayCellMouseListener(DayCell cell_) {
    cell = cell_;
  }
  
  private ScheduleAgentPane_menuItem_rules_actionAdapter 
                 getMenuItemSchedulesAction() {
		if (menuItemSchedulesAction == null) {
			menuItemSchedulesAction = 
				new ScheduleAgentPane_menuItem_rules_actionAdapter(
							cell.pane.parent);
		}
  	return menuItemSchedulesAction;
  }
  
  
  
  public void mouseClicked(MouseEvent evt_) {
    // Blank padding cells carry no day, so they get neither a menu nor a selection.
    if (cell == null || cell.getDay() <= 0) {
      return;
    }
    int i, j;
    Object src = evt_.getSource();

    // A right click on a cell that is not selected ends here, so the menu is offered only for the
    // selected day; job panels and labels skip this check.
    if (evt_.isPopupTrigger() || evt_.getButton() == MouseEvent.BUTTON3) {
      if (src instanceof DayCell) {
        if (!src.equals(cell.pane.selCell)) {
          return;
        }
      }
      else if ( (src instanceof JobPanel) || (src instanceof JobLabel)) {

      }
      else {
        try{
        i = cell.pane.table_cal.rowAtPoint(new java.awt.Point(evt_.getX(),
            evt_.getY()));
        j = cell.pane.table_cal.columnAtPoint(new java.awt.Point(evt_.getX(),
            evt_.getY()));

        // A row or column of -1 makes this array access throw. The point is then over no day, so
        // no menu opens.
        if (!cell.pane.cal_cells[i][j].equals(cell.pane.selCell)) {
          return;
        }
        }catch(Exception e) {
          //when right click other panel, it happen an exception.
          return;
        }
      }

      cell.pane.mpopSchedule.removeAll();
      // The default time is this day at the current hour and the next minute, with seconds zero;
      // Calendar is lenient by default, so at 10:59 minute 60 rolls over to 11:00.
      Calendar calDay = Calendar.getInstance();
      calDay.set(cell.pane.calendar.get(Calendar.YEAR),
    		  cell.pane.calendar.get(Calendar.MONTH),
    		  cell.getDay(), new Date().getHours(),
    		  new Date().getMinutes() + 1, 0);

      // New Schedule is always listed but enabled only when ToolLib allows creating one; the
      // volume-copy item appears only on devices that support it.
      boolean volumnSchedulesFlag = ToolLib.
        canCreateSI(cell.pane.parent);

      cell.pane.menuItem_sches_action.setDay(calDay.getTime());
      cell.pane.mpopSchedule.add(cell.pane.mitemNewSchedule);
      if(volumnSchedulesFlag == true){
      	cell.pane.mitemNewSchedule.setEnabled(true);
      }else{
      	cell.pane.mitemNewSchedule.setEnabled(false);
      }

      
      if(cell.pane.parent.getCurrentDevice().realDevice.
					 		isVolCopySupported_EI()){
      	boolean volumnCopyFlag = ToolLib.
	        		canCreateSyncVM(cell.pane.parent,
	        				cell.pane.parent.getCurrentDevice().
	        				realDevice,false);
      	cell.pane.mpopSchedule.add(cell.pane.mitemNewVCSchedule);
      	if(volumnCopyFlag == true){
      		cell.pane.mitemNewVCSchedule.setEnabled(true);
      	}else{
      		cell.pane.mitemNewVCSchedule.setEnabled(false);
      	}
      }
    	
    		
      JMenuItem menuItem_sche,menuItem_del;

        if (src instanceof JobPanel) {
          JobPanel cellUnit = (JobPanel) src;
          cellUnit.unSelectCellUnit();
          cellUnit.beSelected(true);

          menuItem_sche = new JMenuItem("Edit");
          menuItem_sche.addActionListener(getMenuItemSchedulesAction());
          cell.pane.mpopSchedule.add(menuItem_sche);
          if(volumnSchedulesFlag == true){
          	menuItem_sche.setEnabled(true);
          }else{
          	menuItem_sche.setEnabled(false);
          }

          menuItem_del = new JMenuItem("Delete");
          // This is the same adapter as Edit, so setting the job here also gives Edit its
          // schedule; Delete is always enabled.
          getMenuItemSchedulesAction().setSchedule(cellUnit.job);
          menuItem_del.addActionListener(getMenuItemSchedulesAction());
          cell.pane.mpopSchedule.add(menuItem_del);
        }

        else if (src instanceof JobLabel) {
          JobPanel cellUnit = ((JobLabel)src).parent;
          cellUnit.unSelectCellUnit();
          cellUnit.beSelected(true);
          menuItem_sche = new JMenuItem("Edit");
          getMenuItemSchedulesAction().setSchedule(cellUnit.job);
          menuItem_sche.addActionListener(getMenuItemSchedulesAction());
          cell.pane.mpopSchedule.add(menuItem_sche);
          if(volumnSchedulesFlag == true){
          	menuItem_sche.setEnabled(true);
          }else{
          	menuItem_sche.setEnabled(false);
          }

          menuItem_del = new JMenuItem("Delete");
          getMenuItemSchedulesAction().setSchedule(cellUnit.job);
          menuItem_del.addActionListener(getMenuItemSchedulesAction());
          cell.pane.mpopSchedule.add(menuItem_del);
        }
      cell.pane.mpopSchedule.
        show(evt_.getComponent(), evt_.getX(), evt_.getY());
    }
    else {
      //change selected status, default: previous cell unchecked.
      if (src instanceof JobPanel) {
        JobPanel cellUnit = (JobPanel) src;
        cellUnit.unSelectCellUnit();
        cellUnit.beSelected(true);
      }
      else if (src instanceof JobLabel) {
        JobPanel cellUnit = ((JobLabel)src).parent;
        cellUnit.unSelectCellUnit();
        cellUnit.beSelected(true);
      }
      else if (src instanceof DayCell) {
        DayCell tmpcell = (DayCell)src;
        tmpcell.beSelected(true);
      }
      else {
        // Falls back to the table position; changeSelection is called even for -1, but a cell is
        // selected only when both indices are valid.
        i = cell.pane.table_cal.rowAtPoint(new java.awt.Point(evt_.getX(),
            evt_.getY()));
        j = cell.pane.table_cal.columnAtPoint(new java.awt.Point(evt_.getX(),
            evt_.getY()));
        cell.pane.table_cal.changeSelection(i, j, false, false);
        if (i >= 0 && j >= 0) {
          cell.pane.cal_cells[i][j].beSelected(true);
        }
      }
    }
  }

  /**
   * Enter, exit, press and release are not used; the popup check relies on the click event.
   */
  public void mouseEntered(MouseEvent evt_) {

  }

  public void mouseExited(MouseEvent evt_) {

  }

  public void mousePressed(MouseEvent evt_) {

  }

  public void mouseReleased(MouseEvent evt_) {

  }

}
