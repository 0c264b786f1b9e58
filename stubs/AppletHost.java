/*
 * Stand-in for the browser's applet host, since no plug-in runs here: a Frame holding EBMLog, an
 * AppletStub whose document base is the agent's URL, then init, show and start, and stop when the
 * window closes.
 * Settings: java AppletHost AGENT_URL (for example http://localhost:8080/)
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletHost implements AppletStub {
    private final URL documentBase;

    AppletHost(URL documentBase) {
	this.documentBase = documentBase;
    }

    public static void main(String[] args) throws Exception {
	open(new URL(args[0]));
    }

    /**
     * Sized 500x400, the size init's layout is written for.
     */
    static EBMLog open(URL documentBase) {
	EBMLog applet = new EBMLog();
	applet.setStub(new AppletHost(documentBase));
	applet.setSize(500, 400);
	applet.setPreferredSize(new Dimension(500, 400));
	Frame frame = new Frame("EBMLog");
	frame.add(applet);
	frame.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent event) {
		applet.stop();
		frame.dispose();
	    }
	});
	applet.init();
	frame.pack();
	frame.setVisible(true);
	applet.start();
	return applet;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return documentBase; }
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int width, int height) { }
}
