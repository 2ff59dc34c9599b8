/*
 * Stand-in for JBuilder's VerticalFlowLayout (com.borland.jbcl.layout.VerticalFlowLayout): lays
 * the children out in one column, top to bottom, each at its preferred height.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
	public static final int TOP = 0, MIDDLE = 1, BOTTOM = 2;

	private int align;
	private int hgap;
	private int vgap;
	private boolean hfill;

	public VerticalFlowLayout() {
		this(MIDDLE, 5, 5, true, false);
	}

	/** vfill is taken for the caller's sake; children always keep their preferred height. */
	public VerticalFlowLayout(int align, int hgap, int vgap, boolean hfill, boolean vfill) {
		this.align = align;
		this.hgap = hgap;
		this.vgap = vgap;
		this.hfill = hfill;
	}

	public void setAlignment(int align) {
		this.align = align;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		int w = 0, h = vgap;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			Dimension d = c.getPreferredSize();
			w = Math.max(w, d.width);
			h += d.height + vgap;
		}
		return new Dimension(w + 2 * hgap + in.left + in.right, h + in.top + in.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right - 2 * hgap;
		int free = parent.getHeight() - preferredLayoutSize(parent).height;
		int y = in.top + vgap + (align == MIDDLE ? free / 2 : align == BOTTOM ? free : 0);
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			Dimension d = c.getPreferredSize();
			c.setBounds(in.left + hgap, y, hfill ? width : Math.min(d.width, width), d.height);
			y += d.height + vgap;
		}
	}
}
