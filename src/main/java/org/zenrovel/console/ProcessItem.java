/*
 * Launches a named process from a ProcessBuilder and watches it on a low-priority background
 * thread. start() waits until any previous run is no longer busy, launches the process and starts
 * runner, which notifies the bound console and start listeners, waits for exit, clears busy, then
 * notifies the console's end() and the end listeners. destory() kills the current process and sets
 * a flag that the next start() resets.
 */
package org.zenrovel.console;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

public class ProcessItem {
	private ProcessConsole console;

	public ProcessConsole getConsole() {
		return console;
	}

	/**
	 * Links both ways through bind, so console must not be null.
	 */
	public void setConsole(ProcessConsole console) {
		this.console = console;
		console.bind(this);
	}

	private String name;
	private ProcessBuilder psb;
	private volatile Process process;
	private List<Consumer<ProcessItem>> startlistener = new Vector<Consumer<ProcessItem>>();
	private List<Consumer<ProcessItem>> endlistener = new Vector<Consumer<ProcessItem>>();
	private volatile boolean destroyed = false;
	/**
	 * True from the start of start() until the process exits or fails to launch.
	 */
	private volatile boolean busy = false;
	Thread thread;

	public ProcessItem(ProcessBuilder psb, String name) {
		this.psb = psb;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public List<Consumer<ProcessItem>> getStartlistener() {
		return startlistener;
	}

	public List<Consumer<ProcessItem>> getEndlistener() {
		return endlistener;
	}

	Runnable runner = new Runnable() {

		@Override
		public void run() {
			try {
				if (console != null) {
					console.start();
				}
				callAll(startlistener, ProcessItem.this);
				process.waitFor();
				// Cleared before console.end(), because end() may call start() again, which would
				// otherwise wait on it.
				busy = false;
				if (console != null) {
					console.end();
				}
				callAll(endlistener, ProcessItem.this);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	private static void callAll(List<Consumer<ProcessItem>> l, ProcessItem obj) {
		// The size is read on each pass, so a listener added during the loop is also called.
		for (int i = 0; i < l.size(); i++) {
			l.get(i).accept(obj);
		}
	}

	public Process getProcess() {
		return process;
	}

	public void destory() {
		if (this.process != null) {
			this.process.destroy();
		}
		destroyed = true;
	}

	public void start() throws InterruptedException, IOException {
		// Polls every 10 ms until the runner of the previous run clears busy.
		while (busy) {
			Thread.sleep(10);
		}
		busy = true;
		destroyed = false;
		try {
			process = psb.start();
		} catch (IOException e) {
			// No runner will clear busy for a process that never started.
			busy = false;
			throw e;
		}
		thread = new Thread(runner);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setName("PSM-" + psb.hashCode());
		thread.start();
	}

}
