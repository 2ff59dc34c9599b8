/*
 * Holds a JTable subclass that builds a plain Swing table on the given model.
 */
package veltevan;

import javax.swing.table.TableModel;

/** The client's Swing components. */
public class LookAndFeel {
	/** The client's table. */
	public static class JTable extends javax.swing.JTable {
		public JTable(TableModel model) {
			super(model);
		}
	}
}
