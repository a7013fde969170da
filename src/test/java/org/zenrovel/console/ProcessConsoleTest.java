/*
 * Runs real sh processes through a ProcessItem bound to a ProcessConsole, then reads the console's
 * styled document. The first test checks that stdout, stderr, a typed command and the exit code
 * all appear, each in its expected colour. The second checks that a failed start throws each time
 * and does not block a later start.
 */
package org.zenrovel.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

class ProcessConsoleTest {

	private static String waitForText(StyledDocument doc, String part) throws Exception {
		// Polls for up to 500 rounds of 10 ms, about five seconds, before asserting that the text
		// appeared.
		for (int i = 0; i < 500 && !doc.getText(0, doc.getLength()).contains(part); i++) {
			Thread.sleep(10);
		}
		String text = doc.getText(0, doc.getLength());
		assertTrue(text.contains(part), text);
		return text;
	}

	@Test
	void processOutputCommandAndExitCodeReachTheConsole() throws Exception {
		// The script writes to both streams, blocks on read until a line arrives, echoes that
		// line, and exits with code 3.
		ProcessItem item = new ProcessItem(new ProcessBuilder("sh", "-c", "echo out; echo err >&2; read x; echo got $x; exit 3"), "job");
		CountDownLatch ended = new CountDownLatch(1);
		// The end listener releases the latch once the process has ended.
		item.getEndlistener().add(i -> ended.countDown());
		ProcessConsole console = new ProcessConsole();
		item.setConsole(console);
		// The text pane is reached through the scroll pane in the content pane's CENTER slot.
		JScrollPane scroll = (JScrollPane) ((BorderLayout) console.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
		StyledDocument doc = ((JTextPane) scroll.getViewport().getView()).getStyledDocument();

		item.start();
		// The command is sent only after the first output shows the process is running.
		waitForText(doc, "out");
		console.command("hello");
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		String text = waitForText(doc, "got hello");
		assertEquals(Color.RED, StyleConstants.getForeground(doc.getCharacterElement(text.indexOf("err")).getAttributes()));
		// The first "hello" in the text is the shown command, which comes before the process's
		// "got hello".
		assertEquals(Color.BLUE, StyleConstants.getForeground(doc.getCharacterElement(text.indexOf("hello")).getAttributes()));
		// the exit code is shown after the process ends, in yellow as it is not 0
		assertEquals(Color.YELLOW, StyleConstants.getForeground(doc.getCharacterElement(text.lastIndexOf('3')).getAttributes()));
		console.dispose();
	}

	@Test
	void aFailedStartLeavesTheItemFreeToStartAgain() {
		// A command that does not exist makes the process start fail with an IOException.
		ProcessItem item = new ProcessItem(new ProcessBuilder("no-such-command-here"), "missing");
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			assertThrows(IOException.class, item::start);
			// A second start throwing the same exception, and not hanging, shows that the first
			// failure left the item able to start again.
			assertThrows(IOException.class, item::start);
		});
	}
}
