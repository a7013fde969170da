/*
 * Checks that a YScrollPane sizes its view to its children, sets the scroll bar maximum to match,
 * and moves the view up by the scroll value.
 */
package org.zenrovel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class YScrollPaneTest {

	@Test
	void viewIsSizedToItsChildrenAndFollowsTheScrollBar() {
		YScrollPane pane = new YScrollPane(300);
		for (int i = 0; i < 3; i++) {
			JPanel child = new JPanel();
			child.setPreferredSize(new Dimension(250, 50));
			child.setSize(250, 50);
			pane.getView().add(child);
		}
		pane.updateScrool();
		// each child counts its height and two vertical gaps of 5
		assertEquals(180, pane.getView().getHeight());
		assertEquals(180, pane.getScrollBar().getMaximum());
		pane.getScrollBar().setValue(40);
		// A scroll value of 40 shifts the view up to y = -40.
		assertEquals(-40, pane.getView().getY());
	}
}
