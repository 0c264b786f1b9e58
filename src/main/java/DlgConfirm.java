/*
 * Shows a modal or modeless yes/no confirmation dialog with a caller-supplied message under a
 * fixed "are you sure" line. The constructor lays out buttons and labels at absolute positions,
 * taking each caption from the CpmResources bundle or an English fallback. Either button records
 * the choice in the static yesPushed flag and hides the dialog. A caller shows it modally and
 * reads yesPushed once setVisible(true) returns. setVisible centres the dialog on its parent, and
 * addNotify widens it and shifts its children once by the window insets.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

public class DlgConfirm extends Dialog {
    /**
     * Shared by every instance: true after Yes, false after No or after closing the window.
     */
    static boolean yesPushed;

    ResourceBundle rBundle;

    /**
     * The title is set after the delegated constructor, so it replaces the bundle's default title.
     */
    public DlgConfirm(Frame parent, String title, String confirmMessage, boolean modal) {
	this( parent, modal );
	setTitle( title );
	labelConfirmMessage.setText( confirmMessage );
    }

    public DlgConfirm(Frame parent, boolean modal) {
	super(parent, modal);

	// If the lookup fails, rBundle stays null, so each later getString throws and its catch
	// supplies the English text.
	try {
	    rBundle = ResourceBundle.getBundle( "CpmResources" );
	}
	catch (Exception e) {
	    System.err.println( "Error: Could not get CpmResources bundle, defaulting to English." );
	}

	// With no layout manager the bounds below are final, apart from the one-time inset shift in
	// addNotify.
	setLayout(null);
	setBackground(Color.lightGray);
	setSize(378,137);
	setVisible(false);
	add(bYes);
	String text;
	try {
	    text = rBundle.getString( "yes" );
	}
	catch (Exception e) {
	    text = "Yes";
	}
	bYes.setLabel(text);
	bYes.setBackground(Color.lightGray);
	bYes.setBounds(110,95,70,28);
	add(bNo);
	try {
	    text = rBundle.getString( "no" );
	}
	catch (Exception e) {
	    text = "No";
	}
	bNo.setLabel(text);
	bNo.setBackground(Color.lightGray);
	bNo.setBounds(200,95,68,28);
	add(labelConfirmMessage);
	labelConfirmMessage.setBounds(31,24,339,24);
	try {
	    text = rBundle.getString( "rushure" );
	}
	catch (Exception e) {
	    text = "Are you sure you want to do this ?";
	}
	labelAreUSure.setText(text);
	add(labelAreUSure);
	labelAreUSure.setBounds(104,48,216,26);
	try {
	    text = rBundle.getString( "cpm" );
	}
	catch (Exception e) {
	    text = "Compaq Power Management";
	}
	setTitle(text);

	SymWindow aSymWindow = new SymWindow(this);
	addWindowListener(aSymWindow);
	SymAction lSymAction = new SymAction();
	bYes.addActionListener(lSymAction);
	bNo.addActionListener(lSymAction);
    }

    /**
     * Makes addNotify apply the inset adjustment only once, even if the peer is created again.
     */
    boolean fComponentsAdjusted = false;

    java.awt.Button bYes = new java.awt.Button();
    java.awt.Button bNo = new java.awt.Button();
    java.awt.Label labelConfirmMessage = new java.awt.Label();
    java.awt.Label labelAreUSure = new java.awt.Label();

    static class SymWindow extends WindowAdapter
    {
	private DlgConfirm dialog;

	SymWindow(DlgConfirm dialog) {
	    this.dialog = dialog;
	}

	public void windowClosing(WindowEvent event) {
	    Object object = event.getSource();
	    if (object == dialog)
		dialog.DlgConfirm_WindowClosing(event);
	}
    }

    void DlgConfirm_WindowClosing(WindowEvent event) {
	// Hide the Dialog
	yesPushed = false;
	setVisible(false);
    }

    /**
     * The size is read before super.addNotify because insets are known only once the peer exists.
     * The window then grows by the insets so the content area keeps its designed size, and each
     * child moves by the left and top insets. For example, with insets left 4 and top 23, bYes
     * moves from (110,95) to (114,118).
     */
    public void addNotify() {
	Dimension oldSize = this.getSize();
	super.addNotify();
	if (fComponentsAdjusted)
	    return;
	// Adjust components according to the insets
	this.setSize( insets().left + insets().right + oldSize.width, insets().top + insets().bottom + oldSize.height );
	Component components[] = this.getComponents();
	for (int i = 0; i < components.length; i++) {
	    Point point = components[i].getLocation();
	    point.translate( insets().left, insets().top );
	    components[i].setLocation( point );
	}
	fComponentsAdjusted = true;
    }


    class SymAction implements ActionListener
    {
	public void actionPerformed(ActionEvent event) {
	    Object object = event.getSource();
	    if (object == bYes)
		bYes_ActionPerformed(event);
	    else if (object == bNo)
		bNo_ActionPerformed(event);

	    // Runs after either button, so a modal caller's setVisible(true) returns with yesPushed
	    // already set.
	    setVisible( false );
	}
    }

    void bNo_ActionPerformed(ActionEvent event) {
	DlgConfirm.yesPushed = false;
    }

    void bYes_ActionPerformed(ActionEvent event) {
	DlgConfirm.yesPushed = true;
    }

    public void setVisible( boolean visible ) {
	if( visible )
	{
	    Rectangle r1 = getParent().getBounds(), r2 = getBounds();
	    
	    // Integer centring: a parent at (0,0,800,600) and a 378x137 dialog give x = 422/2 = 211
	    // and y = 463/2 = 231.
	    setLocation( r1.x + (r1.width - r2.width)/2, r1.y + (r1.height - r2.height)/2 );
	}
	
	super.setVisible( visible );
    }
}
