package org.zenrovel.console;

import java.io.IOException;
import java.util.List;

import javax.swing.WindowConstants;

/**
 * Opens a ProcessConsole bound to a ProcessItem that runs the command given, or an interactive sh
 * where none is given; closing the window ends the program.
 */
public class ProcessConsoleExample {
	public static void main(String[] args) throws InterruptedException, IOException {
		// The arguments are taken as the command and its arguments. With none, "sh -i" starts an
		// interactive shell, which reads what the console sends.
		List<String> command = args.length > 0 ? List.of(args) : List.of("sh", "-i");
		// The joined command names the item and, below, titles the window.
		ProcessItem item = new ProcessItem(new ProcessBuilder(command), String.join(" ", command));
		ProcessConsole console = new ProcessConsole();
		console.setTitle(item.getName());
		console.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		item.setConsole(console);
		console.setVisible(true);
		item.start();
	}
}
