/*
 * A Swing window that shows a child process's standard output and error in a read-only colored
 * text pane and sends typed lines to its standard input. It is bound to one ProcessItem: the start
 * button calls item.start(), whose runner thread calls start() here to take the new process's
 * streams and launch two reader threads, and then end() once the process has exited. The reader
 * threads, the command echo and the clear button all change the shared document under the lck
 * monitor. Sent lines are kept as a history that the Up and Down keys walk through.
 */
package org.zenrovel.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.border.LineBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.zenrovel.ui.XFrame;

public class ProcessConsole extends XFrame {
	/**
	 * Sent commands, oldest first, with a repeat of the most recent entry not stored again.
	 */
	private List<String> inputcache = new ArrayList<String>();
	/**
	 * History cursor; set to the list size after each send, one past the newest entry.
	 */
	private int idx;
	private JTextField input;
	private ProcessItem item;
	private Document doc;
	private SimpleAttributeSet styleGreen;
	private SimpleAttributeSet styleGreenOnGray;
	private SimpleAttributeSet styleRed;
	private SimpleAttributeSet styleYellow;
	private SimpleAttributeSet styleWhite;
	private SimpleAttributeSet styleBlue;
	private JButton start;
	private JButton destory;
	private JToggleButton restartatcrash;
	private JToggleButton scrlock;
	private JScrollPane jsp;
	private JTextPane textPane;

	public ProcessConsole() {
		setTitleColor(new Color(0, 0, 0, 128));
		JPanel panel = new JPanel();
		panel.setBackground(Color.LIGHT_GRAY);
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		getContentPane().add(panel, BorderLayout.NORTH);
		start = new JButton();
		start.setPreferredSize(new Dimension(25, 25));
		panel.add(start);
		start.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (item != null) {
					try {
						item.start();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
						// A launch failure is shown in red on the pane as well as printed.
						append(e1.getMessage() + "\n", styleRed);
					}
				}

			}
		});
		destory = new JButton();
		destory.setPreferredSize(new Dimension(25, 25));
		panel.add(destory);
		// Enabled by start() and disabled again by end(), so it is only usable while a run is in
		// progress.
		destory.setEnabled(false);
		destory.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (item != null) {
					// Besides killing the process this marks the item destroyed, which stops end()
					// from restarting it.
					item.destory();
				}
			}
		});
		// When selected, end() relaunches the process after a non-zero exit unless the run was
		// destroyed.
		restartatcrash = new JToggleButton();
		restartatcrash.setPreferredSize(new Dimension(25, 25));

		panel.add(restartatcrash);

		JButton clear = new JButton();
		clear.setPreferredSize(new Dimension(25, 25));
		clear.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Takes the lock of append, so a reader never inserts at an offset that is gone.
				synchronized (lck) {
					try {
						doc.remove(0, doc.getLength());
					} catch (BadLocationException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		panel.add(clear);
		// When selected, new output no longer pulls the view to the bottom.
		scrlock = new JToggleButton();
		scrlock.setPreferredSize(new Dimension(25, 25));
		panel.add(scrlock);
		input = new JTextField();
		input.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String tx = input.getText();
				command(tx);
				// For example, sending "ls" twice in a row leaves one "ls" entry, while "ls",
				// "pwd", "ls" keeps all three.
				if (inputcache.isEmpty()
						|| !inputcache.get(inputcache.size() - 1)
								.equals(tx)) {
					inputcache.add(tx);
				}
				// With three entries idx becomes 3, so the first Up moves to 2 and shows the
				// newest entry.
				idx = inputcache.size();
				input.setText("");
			}
		});
		input.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {

			}

			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					// Down stops at the last index; right after a send, with idx equal to the
					// size, neither test passes and the field stays empty.
					if (idx < inputcache.size() - 1) {
						idx++;
					}
					if (idx < inputcache.size()) {
						input.setText(inputcache.get(idx));
					}
				}
				if (e.getKeyCode() == KeyEvent.VK_UP) {
					if (idx > 0) {
						idx--;
					}
					// Guards the empty history, where idx stays 0 and there is nothing to show.
					if (idx < inputcache.size()) {
						input.setText(inputcache.get(idx));
					}
				}
			}
		});
		input.setFont(new Font("\ufffd\ufffd\ufffd\ufffd", Font.PLAIN, 18));
		input.setBackground(Color.BLACK);
		input.setForeground(Color.WHITE);
		getContentPane().add(input, BorderLayout.SOUTH);
		input.setColumns(10);
		input.setBorder(new LineBorder(Color.WHITE));
		textPane = new JTextPane();
		textPane.setBackground(Color.BLACK);
		textPane.setForeground(Color.WHITE);
		textPane.setEditable(false);
		doc = textPane.getStyledDocument();
		// The pane grows as text is inserted, so a change in its height stands for new output;
		// width-only resizes leave old unchanged and do not scroll.
		textPane.addComponentListener(new ComponentListener() {
			int old = 0;

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				if (old != textPane.getHeight()) {
					if (!scrlock.isSelected()) {
						JScrollBar jsb = jsp.getVerticalScrollBar();
						jsb.setValue(jsb.getMaximum());// follow the newest output
					}
				}
				old = textPane.getHeight();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
		jsp = new JScrollPane();
		jsp.setViewportView(textPane);
		getContentPane().add(jsp, BorderLayout.CENTER);
		setSize(1000, 600);
		setLocationRelativeTo(null);
		// The six styles share size 18 and one font family and differ only in color; the
		// green-on-gray one adds a dark gray background to highlight the process name and a zero
		// exit code.
		styleGreen = new SimpleAttributeSet();
		StyleConstants.setForeground(styleGreen, Color.GREEN);
		StyleConstants.setFontSize(styleGreen, 18);
		StyleConstants.setFontFamily(styleGreen, "\ufffd\ufffd\ufffd\ufffd");

		styleGreenOnGray = new SimpleAttributeSet();
		StyleConstants.setForeground(styleGreenOnGray, Color.GREEN);
		StyleConstants.setFontSize(styleGreenOnGray, 18);
		StyleConstants.setFontFamily(styleGreenOnGray, "\ufffd\ufffd\ufffd\ufffd");
		StyleConstants.setBackground(styleGreenOnGray, Color.DARK_GRAY);

		styleRed = new SimpleAttributeSet();
		StyleConstants.setForeground(styleRed, Color.RED);
		StyleConstants.setFontSize(styleRed, 18);
		StyleConstants.setFontFamily(styleRed, "\ufffd\ufffd\ufffd\ufffd");

		styleYellow = new SimpleAttributeSet();
		StyleConstants.setForeground(styleYellow, Color.YELLOW);
		StyleConstants.setFontSize(styleYellow, 18);
		StyleConstants.setFontFamily(styleYellow, "\ufffd\ufffd\ufffd\ufffd");

		styleWhite = new SimpleAttributeSet();
		StyleConstants.setForeground(styleWhite, Color.WHITE);
		StyleConstants.setFontSize(styleWhite, 18);
		StyleConstants.setFontFamily(styleWhite, "\ufffd\ufffd\ufffd\ufffd");

		styleBlue = new SimpleAttributeSet();
		StyleConstants.setForeground(styleBlue, Color.BLUE);
		StyleConstants.setFontSize(styleBlue, 18);
		StyleConstants.setFontFamily(styleBlue, "\ufffd\ufffd\ufffd\ufffd");
	}

	/**
	 * Replaced on each start(): out is the process's standard output, err its standard error, and
	 * in writes to its standard input.
	 */
	private InputStream out;
	private InputStream err;
	private PrintWriter in;
	/**
	 * Reads standard error in chunks of up to 1024 chars with the default charset and appends each
	 * in red; the loop ends when read returns -1 at end of stream.
	 */
	Runnable errt = new Runnable() {
		public void run() {
			Reader rerr = new InputStreamReader(err);
			char[] c = new char[1024];
			try {
				for (;;) {
					int len = rerr.read(c);
					if (len == -1) {
						break;
					}
					append(new String(c, 0, len), styleRed);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Same loop for standard output, appended in white.
	 */
	Runnable outt = new Runnable() {
		@Override
		public void run() {
			Reader rout = new InputStreamReader(out);
			char[] c = new char[1024];
			try {
				for (;;) {
					int len = rout.read(c);
					if (len == -1) {
						break;
					}
					append(new String(c, 0, len), styleWhite);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};
	/**
	 * Guards document updates, so reading getLength() and inserting at it happen as one step even
	 * with both reader threads and the event thread writing.
	 */
	private Object lck = new Object();

	private void append(String s,AttributeSet set) {
		synchronized (lck) {
			try {
				doc.insertString(doc.getLength(), s, set);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The line is echoed to the pane before it is sent, and sent only once a process has been
	 * started. The flush is needed because PrintWriter buffers, and the process would otherwise
	 * not see the line yet.
	 */
	public void command(String s) {
		// The echo appears even when no process has been started, in which case nothing is sent.
		append(s + "\n", styleBlue);
		if (in != null) {
			in.println(s);
			in.flush();
		}
	}

	/**
	 * Called from ProcessItem.setConsole; start() and end() dereference item, so a binding must
	 * exist before either runs.
	 */
	public void bind(ProcessItem processItem) {
		item = processItem;
	}

	/**
	 * Runs on the runner thread after the process has been launched, so getProcess() returns the
	 * new process; each run gets fresh readers that stop at the end of their streams.
	 */
	public void start() {
		start.setEnabled(false);
		destory.setEnabled(true);
		append("\n\ufffd\ufffd\ufffd\ufffd", styleGreen);
		append(item.getName(), styleGreenOnGray);
		append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\n", styleGreen);
		Process p = item.getProcess();
		out = p.getInputStream();
		err = p.getErrorStream();
		in = new PrintWriter(p.getOutputStream());
		new Thread(errt).start();
		new Thread(outt).start();
	}

	/**
	 * Runs on the runner thread after waitFor returned, so exitValue() has a result to report.
	 */
	public void end() {
		start.setEnabled(true);
		destory.setEnabled(false);
		Process tmp = item.getProcess();
		append("\n\ufffd\ufffd\ufffd\ufffd", styleGreen);
		append(item.getName(), styleGreenOnGray);
		// The extra middle text is added only when the run was ended by destory().
		append("\ufffd\ufffd" + (item.isDestroyed() ? "\u01ff\ufffd\ufffd" : (""))+"\ufffd\ufffd\u05b9", styleGreen);
		append("\ufffd\ufffd\ufffd\u02f3\ufffd\u05b5\ufffd\ufffd", styleGreen);
		int val = tmp.exitValue();
		// A zero exit code is highlighted on gray; any other code is shown in yellow.
		append(Integer.toString(val),
				val == 0 ? styleGreenOnGray : styleYellow);
		append("\n", styleGreen);
		// The item's busy flag was cleared before end() was called, so this relaunch does not
		// wait; it starts a new runner thread while this one goes on to the end listeners.
		if (restartatcrash.isSelected() && val != 0 && !item.isDestroyed()) {
			try {
				item.start();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				append(e.getMessage() + "\n", styleRed);
			}
		}
	}

}
