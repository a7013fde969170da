package org.zenrovel.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * A JFrame that draws its own title bar, showing the frame's title in the colour set by
 * setTitleColor, above the content pane (in the root pane's menu bar slot).
 */
public class XFrame extends JFrame {
	private Color titleColor = Color.DARK_GRAY;
	private final JMenuBar titleBar = new JMenuBar() {
		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(titleColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.WHITE);
			// Centres the text on the bar's height by ascent. For a 26-pixel bar with ascent 12,
			// the baseline is (26 + 12) / 2 - 2 = 17.
			g.drawString(getTitle(), 8, (getHeight() + g.getFontMetrics().getAscent()) / 2 - 2);
		}
	};

	public XFrame() {
		// Not opaque, so a translucent colour is painted over the root pane's background.
		titleBar.setOpaque(false);
		// Only the height 26 counts; the root pane lays the menu bar out across the frame's full
		// width.
		titleBar.setPreferredSize(new Dimension(0, 26));
		setJMenuBar(titleBar);
	}

	public void setTitleColor(Color titleColor) {
		this.titleColor = titleColor;
		titleBar.repaint();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		titleBar.repaint();
	}
}
