/*
 * Shows a fixed-width column of left-aligned components that scrolls vertically under its own
 * scroll bar. The view sits at an absolute position inside a null-layout panel, and the scroll
 * bar's value becomes the view's negative y offset. Resizing recenters the view and refits the
 * bar's range. updateScrool must be called after the view's children change, since nothing else
 * resizes the view.
 */
package org.zenrovel.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class YScrollPane extends JPanel {
	private JPanel view;
	private JScrollBar scrollBar;
	private FlowLayout flowLayout;
	private JPanel panel;
	
	
	public YScrollPane(int contentx) {
		this(contentx, BorderLayout.EAST);
	}
	
	public YScrollPane(int contentx, String position) {
		setLayout(new BorderLayout(0, 0));
		
		this.setBackground(Color.WHITE);
		scrollBar = new JScrollBar();
		add(scrollBar, position);
		
		panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		panel.setLayout(null);
		panel.setOpaque(false);
		
		view = new JPanel();
		view.setOpaque(false);
		view.setMaximumSize(new Dimension(contentx, Integer.MAX_VALUE -10));
		// Width is fixed to contentx; height starts at zero and is set only by updateScrool.
		view.setSize(new Dimension(contentx, 0));
		
		// The cast relies on JPanel's default FlowLayout, whose vgap updateScrool reads.
		flowLayout = (FlowLayout) view.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		panel.add(view);
		
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
				@Override
				public void adjustmentValueChanged(AdjustmentEvent e) {
					// Negating the value lifts the view: at value 120 the view's top sits 120
					// pixels above the visible area.
					view.setLocation(view.getX(), -scrollBar.getValue());
				}
		});
		
		panel.addComponentListener(new ComponentListener() {
			
			@Override
			public void componentShown(ComponentEvent e) {
				
			}
			@Override
			public void componentResized(ComponentEvent e) {
				// Centers the view horizontally; a view wider than the panel gets a negative x.
				view.setLocation( panel.getWidth()/2 - view.getWidth()/2, view.getY());
				flowLayout.layoutContainer(view);
				
				// The range runs from 0 to the view's height, with the panel's height as the
				// extent, so the largest value shows the view's bottom edge.
				scrollBar.setMaximum(view.getHeight());
				scrollBar.setMinimum(0);
				scrollBar.setVisibleAmount(panel.getHeight());
			}
			
			@Override
			public void componentMoved(ComponentEvent e) {
				
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				
			}
		});
		
		view.addMouseWheelListener(new MouseWheelListener() {
			
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each wheel notch moves 20 pixels; the bar clamps the result to its range.
				scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation() * 20);
			}
		});
		
		
	}
	
	
	
	public void updateScrool() {
		int maxv = 0;
		for(int i = 0; i < view.getComponentCount(); i++) {
			Component comp = view.getComponent(i);
			if(comp.isVisible()) {
				// Each visible child counts its height plus a vgap above and below. For example,
				// two children of height 30 with the default vgap of 5 give 80.
				maxv += flowLayout.getVgap() + comp.getHeight() + flowLayout.getVgap();
			}
		}
		view.setSize(view.getWidth(), maxv);
		flowLayout.layoutContainer(view);
		scrollBar.setMaximum(view.getHeight());
		scrollBar.setMinimum(0);
		scrollBar.setVisibleAmount(panel.getHeight());
		
		revalidate();
		
	}
	
	
	
	public JPanel getView() {
		return view;
	}
	public JScrollBar getScrollBar() {
		return scrollBar;
	}
}
