/*
 * Each job of EBMLog as the applet host starts it, talking HTTP to the agent stand-in; cases where
 * the agent answers badly replace one of its pages with a handler written here.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EBMLogTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Path log;
    private HttpServer agent;

    @Before
    public void startAgent() throws IOException {
	// TemporaryFolder gives each test a fresh log file, and the two seeded lines give the read,
	// clear and keep cases known text.
	log = folder.newFile("ebm.log").toPath();
	Files.write(log, Arrays.asList("battery 1 charged", "battery 2 low"));
	// Port 0 takes a free port, which open() later reads back from getAddress.
	agent = EbmAgent.start(0, log);
	// yesPushed is static and outlives each test, so it is reset here before every test.
	DlgConfirm.yesPushed = false;
    }

    @After
    public void stopAll() {
	agent.stop(0);
	// This disposes the Frame that AppletHost.open makes, along with any DlgConfirm still open.
	for (Window window : Window.getWindows())
	    window.dispose();
    }

    @Test
    public void showsTheLogAfterReadingMessage() throws Exception {
	CountDownLatch reply = new CountDownLatch(1);
	// The replacement handler blocks on the latch, holding the reply back so the test can check
	// the applet while the read is still pending.
	agent.removeContext("/CPMAGENT/EBM.CPM");
	agent.createContext("/CPMAGENT/EBM.CPM", exchange -> {
	    try {
		reply.await();
	    }
	    catch (InterruptedException e) {
	    }
	    answer(exchange, 200, "A\nB\nEOF\n");
	});
	EBMLog applet = open();
	// While the reply is pending, paint draws the waiting text and the log controls stay hidden.
	assertEquals("Reading Information, please wait...", painted(applet));
	assertHidden(applet);
	reply.countDown();
	await(() -> applet.labelLog.isVisible());
	assertEquals("A\nB", applet.textAreaLog.getText());
	assertTrue(applet.textAreaLog.isVisible() && applet.bClearLog.isVisible());
	assertTrue(applet.bClearLog.isEnabled());
	// Once the log is shown, paint draws no status text at all.
	assertNull(painted(applet));
    }

    @Test
    public void longLogIsCutAt500Reads() throws Exception {
	// 600 identical lines go past the cut; the test expects 501 lines of text and the truncation
	// notice on System.err.
	String[] lines = new String[600];
	Arrays.fill(lines, "line");
	Files.write(log, Arrays.asList(lines));
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	PrintStream oldErr = System.err;
	System.setErr(new PrintStream(err, true));
	try {
	    EBMLog applet = open();
	    await(() -> applet.labelLog.isVisible());
	    assertEquals(501, applet.textAreaLog.getText().split("\n").length);
	}
	finally {
	    System.setErr(oldErr);
	}
	assertTrue(err.toString().contains("Error: Log file is too long; truncating."));
    }

    @Test
    public void unreachableAgentOrMissingEofPaintsReadError() throws Exception {
	// This body lacks the closing EOF line and must fail the same way as a refused connection.
	respond("/CPMAGENT/EBM.CPM", 200, "A\nB\n");
	EBMLog noEof = open();
	await(() -> "Error: Could not read data.".equals(painted(noEof)));
	assertHidden(noEof);

	// With the server stopped, the next open cannot connect at all.
	agent.stop(0);
	EBMLog unreachable = open();
	await(() -> "Error: Could not read data.".equals(painted(unreachable)));
	assertHidden(unreachable);
    }

    @Test
    public void refusedTestRequestDisablesClearLog() throws Exception {
	// A 500 answer to the TEST POST still lets the log show, but bClearLog must end up disabled.
	respond("/CPMAGENT/INFORMATION.CPM", 500, "");
	EBMLog applet = open();
	await(() -> applet.labelLog.isVisible());
	assertEquals("battery 1 charged\nbattery 2 low", applet.textAreaLog.getText());
	assertFalse(applet.bClearLog.isEnabled());
    }

    @Test
    public void yesClearsTheLogAndReloadsIt() throws Exception {
	EBMLog applet = open();
	await(() -> applet.labelLog.isVisible());
	press(applet.bClearLog);
	DlgConfirm dialog = showingDialog();
	assertTrue(dialog.isModal());
	assertTrue(dialog.getTitle().endsWith(" - Battery Log"));
	assertEquals("You have chosen to delete all of the entries from this log.", dialog.labelConfirmMessage.getText());
	press(dialog.bYes);
	// This waits until the reloaded text no longer has the seeded lines; the zero file size then
	// shows that the CLEAR POST reached the server.
	await(() -> !applet.textAreaLog.getText().contains("battery"));
	assertEquals(0, Files.size(log));
	assertTrue(applet.textAreaLog.isVisible());
    }

    @Test
    public void noOrClosingTheDialogLeavesTheLog() throws Exception {
	EBMLog applet = open();
	await(() -> applet.labelLog.isVisible());
	press(applet.bClearLog);
	press(showingDialog().bNo);
	finishEvents();

	// Starting from true shows that closing the window keeps the log even when the flag was not
	// already false.
	DlgConfirm.yesPushed = true;
	press(applet.bClearLog);
	DlgConfirm dialog = showingDialog();
	// This is sent through invokeLater, like press, so this thread isn't held up while the modal
	// dialog is open.
	EventQueue.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
	finishEvents();

	assertEquals(2, Files.readAllLines(log).size());
	assertEquals("battery 1 charged\nbattery 2 low", applet.textAreaLog.getText());
    }

    @Test
    public void failedClearPaintsClearError() throws Exception {
	EBMLog applet = open();
	await(() -> applet.labelLog.isVisible());
	// The server is stopped only after the first read succeeds, so only the clear request fails.
	agent.stop(0);
	press(applet.bClearLog);
	press(showingDialog().bYes);
	await(() -> "Error: Could not clear the log.".equals(painted(applet)));
	assertHidden(applet);
    }

    @Test
    public void startAfterStopReadsTheLogAgain() throws Exception {
	EBMLog applet = open();
	await(() -> applet.labelLog.isVisible());
	// The file is rewritten between stop and start, so the new text can only appear if start reads
	// the log again.
	applet.stop();
	Files.write(log, Arrays.asList("battery 3 replaced"));
	applet.start();
	await(() -> applet.textAreaLog.getText().equals("battery 3 replaced"));
    }

    private EBMLog open() throws Exception {
	return AppletHost.open(new URL("http://localhost:" + agent.getAddress().getPort() + "/"));
    }

    private void respond(String path, int status, String text) {
	agent.removeContext(path);
	// The old context is removed first because HttpServer throws IllegalArgumentException when a
	// path is registered twice.
	agent.createContext(path, exchange -> answer(exchange, status, text));
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
	// The request body is drained before the reply, as the agent's own handlers do.
	EbmAgent.requestBody(exchange);
	EbmAgent.reply(exchange, status, text);
    }

    /**
     * The status text paint draws, or null when it draws none.
     */
    private static String painted(EBMLog applet) {
	String[] text = { null };
	// DebugGraphics only serves as a Graphics whose drawString can be overridden; if paint draws
	// several strings, the last one wins.
	Graphics graphics = new DebugGraphics(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB).getGraphics()) {
	    public void drawString(String string, int x, int y) {
		text[0] = string;
	    }
	};
	applet.paint(graphics);
	return text[0];
    }

    private static void assertHidden(EBMLog applet) {
	assertFalse(applet.textAreaLog.isVisible() || applet.bClearLog.isVisible() || applet.labelLog.isVisible());
    }

    /**
     * Clicks a button on the event thread without waiting, since it may open a modal dialog.
     */
    private static void press(Component button) {
	EventQueue.invokeLater(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "")));
    }

    private static DlgConfirm showingDialog() throws InterruptedException {
	DlgConfirm[] dialog = { null };
	// Each poll rescans every window; if more than one DlgConfirm is showing, the last one in
	// getWindows order is kept.
	await(() -> {
	    for (Window window : Window.getWindows())
		if (window instanceof DlgConfirm && window.isShowing())
		    dialog[0] = (DlgConfirm) window;
	    return dialog[0] != null;
	});
	return dialog[0];
    }

    /**
     * Returns once the dialog is gone and the click that opened it has been handled.
     */
    private static void finishEvents() throws Exception {
	await(() -> Arrays.stream(Window.getWindows()).noneMatch(window -> window instanceof DlgConfirm && window.isShowing()));
	// Lets the modal loop end first, so the wait below comes after the rest of the click.
	Thread.sleep(300);
	// An empty invokeAndWait returns only after every event queued before it, including the rest
	// of the click, has run.
	EventQueue.invokeAndWait(() -> { });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
	// This polls up to 200 times at 50 ms, about 10 seconds; the final check turns a timeout into
	// a failed assertion.
	for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
	    Thread.sleep(50);
	assertTrue(condition.getAsBoolean());
    }
}
