/*
 * Limits a text document to maxLen characters by refusing any insertion that would go past the
 * limit.
 */
package veltevan.tool;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A text field document that takes at most maxLen characters. */
public class FixedLengthDoc extends PlainDocument {
	int maxLen;

	public FixedLengthDoc(int maxLen) {
		this.maxLen = maxLen;
	}

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		// An insertion that would go past the limit is dropped whole, not cut: with maxLen 8 and 6
		// characters present, pasting "abc" inserts nothing. A null string is ignored.
		if (str != null && getLength() + str.length() <= maxLen)
			super.insertString(offs, str, a);
	}
}
