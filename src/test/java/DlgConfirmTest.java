/*
 * The confirmation dialog's own behaviour and the CpmResources captions it and EBMLog use.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;
import org.junit.After;
import org.junit.Test;

public class DlgConfirmTest {
    private final Frame parent = new Frame();

    @After
    public void closeWindows() {
	parent.dispose();
    }

    @Test
    public void buttonsSetTheFlagAndHideTheCentredDialog() {
	parent.setBounds(100, 100, 800, 600);
	// The anonymous subclass overrides the deprecated insets() with fixed 23/4/4/4 borders, so the
	// expected positions below don't depend on the platform's window decorations.
	DlgConfirm dialog = new DlgConfirm(parent, "Title", "Message", false) {
	    public Insets insets() {
		return new Insets(23, 4, 4, 4);
	    }
	};
	dialog.setVisible(true);
	// The dialog is centred over the 800x600 parent at (100, 100) using its 378x137 size: x = 100
	// + 422/2 = 311 and y = 100 + 463/2 = 331 with integer division.
	assertEquals(new Point(100 + (800 - 378) / 2, 100 + (600 - 137) / 2), dialog.getLocation());
	assertEquals(new Point(114, 118), dialog.bYes.getLocation());
	// Recreating the peer through removeNotify and addNotify must leave bYes at the same (114,
	// 118).
	dialog.removeNotify();
	dialog.addNotify();
	assertEquals(new Point(114, 118), dialog.bYes.getLocation());

	// yesPushed is static and shared by every dialog, so setting it true first shows that No
	// actively clears it.
	DlgConfirm.yesPushed = true;
	click(dialog.bNo);
	assertFalse(DlgConfirm.yesPushed || dialog.isVisible());
	dialog.setVisible(true);
	click(dialog.bYes);
	assertTrue(DlgConfirm.yesPushed);
	assertFalse(dialog.isVisible());
    }

    @Test
    public void captionsComeFromTheBundle() {
	ResourceBundle bundle = ResourceBundle.getBundle("CpmResources");
	for (String key : "yes no rushure clearlog BML dellog readmsg readerr clearerr jclonglog jcclearerr jcsaveerrmsg".split(" "))
	    assertTrue(key, bundle.containsKey(key));
	// System.err is captured so the last assertion can prove that init and building the dialog
	// print nothing to it.
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	PrintStream oldErr = System.err;
	System.setErr(new PrintStream(err, true));
	try {
	    new EBMLog().init();
	    DlgConfirm dialog = new DlgConfirm(parent, false);
	    assertEquals(bundle.getString("rushure"), dialog.labelAreUSure.getText());
	}
	finally {
	    // This is restored in finally so that a failed assertion doesn't leave later tests writing
	    // into the buffer.
	    System.setErr(oldErr);
	}
	assertEquals("", err.toString());
    }

    private static void click(Component button) {
	// dispatchEvent runs the button's listeners synchronously on this thread, without going
	// through the event queue.
	button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
    }
}
