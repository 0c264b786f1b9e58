/*
 * Applet that shows a battery management log read over HTTP from an agent on the page's host. init
 * builds a hidden text area, Clear Log button and heading, and sets the "reading" status that
 * paint draws. start launches a thread whose run calls readData, which loads the log text and then
 * posts a test request. On success run shows the components; otherwise paint shows a read error.
 * Clear Log asks for confirmation through DlgConfirm, posts CLEAR, then reloads the log into the
 * text area.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

public class EBMLog extends java.applet.Applet implements Runnable {
    /**
     * Reader thread created by start and cleared by stop, so at most one read runs per start.
     */
    private Thread poll;
	
	/**
	 * Codes in m_paintMessage that choose the status text paint draws; MSG_NONE draws only the
	 * border.
	 */
	public static final int MSG_NONE = 0;
	public static final int MSG_READ = 1;
	public static final int MSG_READERR = 2;
	public static final int MSG_SAVEERR = 3;
	
	private int m_paintMessage;
	
	ResourceBundle rBundle;
	
	/**
	 * Captured once in init; the layout and paint use these values, not the current size.
	 */
	private int appletW, appletH;

    class SymAction implements java.awt.event.ActionListener
    {
	public void actionPerformed(java.awt.event.ActionEvent event)
	{
	    Object object = event.getSource();
	    if (object == bClearLog)
		bClearLog_ActionPerformed(event);
	}
    }

    java.awt.TextArea textAreaLog;
    java.awt.Button bClearLog;
    java.awt.Label labelLog;

    /**
     * Walks up the containers to find an owning Frame for the dialog, using a new Frame if there
     * is none.
     */
    void bClearLog_ActionPerformed(java.awt.event.ActionEvent event)
    {
	Container theFrame  = this;
	do
	    {
		theFrame = theFrame.getParent();
	    } while( theFrame != null && !(theFrame instanceof Frame) );
	if( theFrame == null ) theFrame = new Frame();
	
	String dialogMess;
	try {
	    dialogMess = rBundle.getString( "dellog" );
	}
	catch (Exception e) {
	    dialogMess = "You have chosen to delete all of the entries from this log.";
	}
	String title;
	try {
	    title = rBundle.getString( "ebmtitle" );
	}
	catch (Exception e) {
	    title = "CPQCPM - Battery Log";
	}
	// The dialog is modal, so setVisible blocks until a button or close hides it; yesPushed is a
	// static flag read through the instance.
	DlgConfirm dlg = new DlgConfirm( (Frame) theFrame, title, dialogMess, true );
	dlg.setVisible( true );
	dlg.dispose();
	
	if( dlg.yesPushed ) {
	    try {
		// An absolute path resolved against the document base, so the request goes to the same
		// host that served the page.
		URL send_url = new URL( getDocumentBase(), "/CPMAGENT/EBM.CPM" );
		URLConnection connection = send_url.openConnection();
		connection.setRequestProperty("content-type","application/x-www-form-urlencoded");
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		
		DataOutputStream send_data = new DataOutputStream(connection.getOutputStream()); 
		send_data.writeBytes( "CLEAR\n" );
		
		connection.connect();
		send_data.flush();
		send_data.close();
		connection.getInputStream().close();
		
		// Pauses one second between the clear request and reading the log again.
		Thread.sleep( 1000 );
		
		// now get the fresh info from the log from the pcpm agent:
		
		URL recv_url = new URL( getDocumentBase(), "/CPMAGENT/EBM.CPM" );
		URLConnection connection2 = recv_url.openConnection();
		connection2.setUseCaches(false);
		connection2.setDoInput( true );
		
		
		BufferedReader read_data = new BufferedReader( new InputStreamReader(connection2.getInputStream()) );
		
		String bufferAccum, inputLine;
		inputLine = read_data.readLine();
		bufferAccum = inputLine;
		int count;
		// The first line is already in the accumulator. Each pass reads one more line and appends
		// it unless it is the EOF marker, stopping at the marker or after 500 reads. For lines A,
		// B, EOF the text becomes "A\nB". The warning is printed only when the cap ends the loop,
		// and any lines after that are not read.
		for( count = 0; !inputLine.trim().equals("EOF") && count < 500; count++ ) {
		    inputLine = read_data.readLine();
		    if( !inputLine.trim().equals( "EOF" ) )
			bufferAccum = bufferAccum + "\n" + inputLine;
		}
		if( count == 500 && !inputLine.trim().equals("EOF") )
		{
		    String text;
		    try {
			text = rBundle.getString( "jclonglog" );
		    }
		    catch (Exception e) {
			text = "Error: Log file is too long; truncating.";
		    }
		    System.err.println( text );
		}
		
		textAreaLog.setText( bufferAccum );
		   
		read_data.close();
	    }
	    catch( Exception e ) {
		String text;
		try {
		    text = rBundle.getString( "jcclearerr" );
		}
		catch (Exception exception) {
		    text = "Error: Could not clear the log.";
		}
		System.err.println( text );
		System.err.println( e.toString() );
		
		m_paintMessage = MSG_SAVEERR;
		showComponents( false );
		repaint();
	    }
	}
    }

    /**
     * Components are placed as fractions of the applet size. For a 500x400 applet the text area
     * lands at (50,50), 400x280, and the button at (210,352). All of them start hidden behind the
     * reading message until run finishes.
     */
    public void init() {
    	try {
	    rBundle = ResourceBundle.getBundle( "CpmResources" );
    	}
    	catch (Exception e) {
    		System.err.println( "Error: Could not get CpmResources bundle, defaulting to English." );
    	}
    	
	setLayout(null);
	appletW = getSize().width;
	appletH = getSize().height;
	setBackground(Color.lightGray);
	textAreaLog = new java.awt.TextArea("",0,0,TextArea.SCROLLBARS_BOTH);
	textAreaLog.setEditable(false);
	textAreaLog.setBounds((int) (appletW * .1), (int) (appletH * .06) + 26, (int) (appletW * .8), (int) (appletH * (.8 - .1)));
	add(textAreaLog);
	textAreaLog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	bClearLog = new java.awt.Button();
	String text;
	try {
	    text = rBundle.getString( "clearlog" );
	}
	catch (Exception e) {
	    text = "Clear Log";
	}
	bClearLog.setLabel(text);
	bClearLog.setBounds(appletW/2 - 40, (int) (appletH * .88), 80, 28);
	bClearLog.setBackground(Color.lightGray);
	add(bClearLog);
	try {
	    text = rBundle.getString( "BML" );
	}
	catch (Exception e) {
	    text = "Battery Management Log";
	}
	labelLog = new java.awt.Label(text, java.awt.Label.CENTER);
	labelLog.setBounds(appletW/2 - 125, (int) (appletH * .06), 250, 26);
	add(labelLog);

	SymAction lSymAction = new SymAction();
	bClearLog.addActionListener(lSymAction);

	m_paintMessage = MSG_READ;
	showComponents( false );
    }

    /**
     * Draws a one-pixel border, then the status text for m_paintMessage in bold 14-point at one
     * tenth of the width and half the height. The original font is restored afterwards.
     */
    public void paint(Graphics g) {
	String text = "";
	boolean dopaint = false;
	g.drawRect( 0, 0, appletW-1, appletH-1 );
	switch( m_paintMessage )
	    {
	    case MSG_NONE:
		dopaint = false;
		break;
	    case MSG_READ:
		try {
		    text = rBundle.getString( "readmsg" );
		}
		catch (Exception e) {
		    text = "Reading Information, please wait...";
		}
		dopaint = true;
		break;
	    case MSG_READERR:
		dopaint = true;
		try {
		    text = rBundle.getString( "readerr" );
		}
		catch (Exception e) {
		    text = "Error: Could not read data.";
		}
		break;
	    case MSG_SAVEERR:
		try {
		    text = rBundle.getString( "clearerr" );
		}
		catch (Exception e) {
		    text = "Error: Could not clear the log.";
		}
		dopaint = true;
		break;
	    default:
		break;
	    }
	
	if( dopaint )
	    {
		Font oldFont = g.getFont();
		Font newFont = new Font(oldFont.getName(), Font.BOLD, 14);
		
		g.setFont( newFont );
		g.drawString( text, appletW/10, appletH/2 );
		g.setFont( oldFont  );
	    }
    }
			
    /**
     * Works in two phases. First it reads the log from EBM.CPM into the text area, returning false
     * on any failure. It then posts "TEST" to INFORMATION.CPM; a failure there only disables Clear
     * Log, and the method still returns true.
     */
    public boolean readData() {
	try {
	    // load up the data from the PCPM Agent:
				
	    URL recv_url = new URL( getDocumentBase(), "/CPMAGENT/EBM.CPM" );
	    URLConnection connection = recv_url.openConnection();
	    connection.setDoOutput(true);
	    connection.setDoInput(true);
	    connection.setUseCaches(false);
	    
	    BufferedReader read_data = new BufferedReader( new InputStreamReader(connection.getInputStream()) );
	    connection.connect();
	
	    String bufferAccum, inputLine;
	    inputLine = read_data.readLine();
	    bufferAccum = inputLine;
    
	    int count;
		for( count = 0; !inputLine.trim().equals("EOF") && count < 500; count++ ) {
		    inputLine = read_data.readLine();
		    if( !inputLine.trim().equals( "EOF" ) )
			bufferAccum = bufferAccum + "\n" + inputLine;
		}
	    
	    if( count == 500 && !inputLine.trim().equals("EOF") )
	    {
		String text;
		try {
		    text = rBundle.getString( "jclonglog" );
		}
		catch (Exception e) {
		    text = "Error: Log file is too long; truncating.";
		}
		System.err.println( text );
	    }
	    
	    textAreaLog.setText( bufferAccum );
	    
	    read_data.close();
	}
	catch( Exception e ) {
	    System.err.println( e.toString() );
	    return false;
	}
    
	// send a test request to the CGI:
	
	try {
	    URL recv_url = new URL( getDocumentBase(), "/CPMAGENT/INFORMATION.CPM" );
	    URLConnection connection = recv_url.openConnection();
    
	    // send the CGI some arbitrary information:
	
	    connection.setRequestProperty("content-type","application/x-www-form-urlencoded");
	    
	    connection.setUseCaches(false);
	    connection.setDoOutput(true);
	
	    DataOutputStream send_data = new DataOutputStream(connection.getOutputStream()); 
	    send_data.writeBytes( "TEST" );
    
	    connection.connect();
	    send_data.flush();
	    send_data.close();
	    connection.getInputStream().close();
	}
	catch( Exception e ) {
	     String text;
		try {
		    text = rBundle.getString( "jcsaveerrmsg" );
		}
		catch (Exception exception) {
		    text = "An error occured while saving the data. \n";
		}

	    System.err.println( text );
		    
	    System.err.println( e.toString() );
	    
	    // After a failed test post the log stays displayed but Clear Log cannot be used.
	    bClearLog.setEnabled(false);
	    
	}
	return true;
    }

    /**
     * Runs on the poll thread. Success clears the status text and reveals the components; failure
     * switches to the read-error message and leaves them hidden.
     */
    public void run() {
	if( readData() ) {
	    m_paintMessage = MSG_NONE;
	    repaint();
	    showComponents( true );
	}
	else {
	    m_paintMessage = MSG_READERR;
	    repaint();
	}
    }

    /**
     * Hiding all three keeps paint's status text from being covered by the components.
     */
    public void showComponents( boolean visible ) {
		textAreaLog.setVisible( visible );
		bClearLog.setVisible( visible );
		labelLog.setVisible( visible );
    }

    /**
     * A new thread is made only when none is recorded, so a start after stop reads the log again.
     */
    public void start() {
	if ( poll == null ) {
	    poll = new Thread(this);
	    poll.start();
	}
    }

    /**
     * Halts the reader and clears the field so the next start launches a fresh read.
     */
    public void stop() {
	if ( poll != null ) {
	    poll.stop();
	    poll = null;
	}
    }
}
