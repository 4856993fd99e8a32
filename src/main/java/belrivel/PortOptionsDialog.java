/*
 * Edits port and communication options and keeps them as Java serialized data in three files under
 * a Pace/System folder in the user's home directory. The constructor creates or reads each file,
 * falling back to defaults when a file is missing or unreadable, then builds the panels with those
 * values as the initial control states. actionPerformed handles OK, Cancel and the delay checkbox.
 * OK writes the two flag files, then validates and writes the delay array, and leaves the dialog
 * open if validation or that last write fails. The public field dialupMenu holds the value last
 * loaded or saved.
 */
package belrivel;

import TorviVia.PaceFonts;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Modal options dialog that also acts as the listener for its own buttons and checkboxes, so every
 * action event arrives in one actionPerformed and is told apart by its source.
 */
public class PortOptionsDialog extends JDialog implements ActionListener {
	
	private JButton okButton, cancelButton;
	private Color tan = PaceFonts.PACE_TAN;
	private Font std = PaceFonts.PACE_STD;
    /**
     * Holds a single boolean written with writeBoolean, the long-packets choice; it is read back
     * into xmodem1K_On.
     */
    private File xmOptionsFile = new File(System.getProperty("user.home")
        + System.getProperty("file.separator")
        + "Pace"
        + System.getProperty("file.separator")
        + "System"
        + System.getProperty("file.separator")
        + "xmOpt.xsf");
    /**
     * Holds three booleans in a fixed order: an unused first flag, then advancedNetworking, then
     * dialupMenu; the constructor's read and all three writers must keep that order.
     */
    private File securityOptionsFile = new File(System.getProperty("user.home")
            + System.getProperty("file.separator")
            + "Pace"
            + System.getProperty("file.separator")
            + "System"
            + System.getProperty("file.separator")
            + "secOpt.xsf");
    /**
     * Holds one serialized int[] object, the whole comDelays array written with writeObject.
     */
    private File comDelayFile =  new File(System.getProperty("user.home")
            + System.getProperty("file.separator")
            + "Pace"
            + System.getProperty("file.separator")
            + "System"
            + System.getProperty("file.separator")
            + "comDel.xsf");
	/**
	 * Index 0 is the packet delay in ms, index 1 the response wait in ms, and index 2 the enable
	 * flag, where 1 means on and any other value off.
	 */
	private int[] comDelays = new int[3];
	private JTextField interPacketDelay;
	private JTextField waitForResponse;
	private JCheckBox portDelayEnable;
	private JCheckBox longPackets;
	private JCheckBox dialupShow;
	private JCheckBox networkShow;
	/**
	 * Loaded from the third stored flag; pressing OK sets it to false.
	 */
	public boolean dialupMenu = false;
    private boolean advancedNetworking = false;

	
	/**
	 * Builds the dialog in order: delay file, long-packets file, flag file, then the controls,
	 * because each control's initial state comes from the values read first.
	 */
	public PortOptionsDialog(JFrame parent) {
		super(parent,"Options",true);
		// Defaults 500, 1000 and 0 stay in place unless the file read below succeeds.
		comDelays[0] = 500;
		comDelays[1] = 1000;
		comDelays[2] = 0;
		
		// If createNewFile fails, length() of a missing file is 0, so the block below still runs
		// and FileOutputStream creates the file.
		if (!comDelayFile.exists()){
			try {
				comDelayFile.createNewFile();
			} catch (IOException e) {
				System.err.println(e);	
			}	
		}
		
		// An empty file is seeded with the defaults so the readObject below has a stream header
		// and an object to read.
		if (comDelayFile.length() == 0) {
			try {
				ObjectOutputStream w = new ObjectOutputStream(new FileOutputStream(comDelayFile));
			
				w.writeObject(comDelays);
				w.flush();
				w.close();
			} catch (Exception e) {
				System.err.println(e);
			}
		}
		
		// The cast and assignment happen only after a successful read, so on any failure the error
		// is printed and the defaults remain.
		try (FileInputStream f = new FileInputStream(comDelayFile); ObjectInputStream r = new ObjectInputStream(f)) {
			comDelays = (int[])r.readObject();		
		} catch (Exception e) {
			System.err.println(e);
	}
		
        // Stays false when the file is missing, so a first opening shows long packets unchecked.
        boolean xmodem1K_On = false;
        if (xmOptionsFile.exists()) {
            try (FileInputStream f = new FileInputStream(xmOptionsFile); ObjectInputStream in = new ObjectInputStream(f)) {
                xmodem1K_On = in.readBoolean();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "There was an error in getting previous configuration. Please re-request.", "Information", JOptionPane.INFORMATION_MESSAGE);
				// Deleting the file makes the next opening take the else branch and write the
				// default false; this dialog goes on with the box unchecked.
				xmOptionsFile.delete();
			}
		} else {
		    // Writes the default false so later openings find a readable file and take the read
		    // branch.
		    try {
		        xmOptionsFile.createNewFile();
		        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(xmOptionsFile));
		        out.writeBoolean(xmodem1K_On);
		        out.flush();
		        out.close();
		    } catch (IOException e) {
		        System.err.println(e);
		    }	
		}
		
        // Reads the three flags in the order the writers store them; the first value is discarded.
        if (securityOptionsFile.exists()) {
            try (FileInputStream f = new FileInputStream(securityOptionsFile); ObjectInputStream in = new ObjectInputStream(f)) {
                // first stored flag is not used
                in.readBoolean();
                advancedNetworking = in.readBoolean();
                dialupMenu = in.readBoolean(); 
            } catch (Exception e) {
                // After deleting the file, the next opening takes the else branch and rewrites
                // all-false defaults; xmodem1K_On is also reset, so the long-packets box starts
                // unchecked even if its own file was read correctly.
                JOptionPane.showMessageDialog(this, "Port | Options have changed with this version of LogXR. \nPlease select your preferences.", "Information", JOptionPane.INFORMATION_MESSAGE);
                securityOptionsFile.delete();
                advancedNetworking = false;
                dialupMenu = false ;
                xmodem1K_On = false;
				e.printStackTrace(); }
		} else {
		    // A missing file means defaults of false for both flags, which are then written in the
		    // same three-flag layout.
		    advancedNetworking = false;
		    dialupMenu = false;
		    try {
		        securityOptionsFile.createNewFile();
		        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(securityOptionsFile));
                out.writeBoolean(false);
                out.writeBoolean(advancedNetworking);
                out.writeBoolean(dialupMenu);
                out.flush();
                out.close();
            } catch (IOException e) {
                System.err.println(e);
            }
        }
		
		JPanel mainPane = new JPanel();
		BoxLayout box = new BoxLayout(mainPane, BoxLayout.Y_AXIS);
		mainPane.setBackground(tan);
		mainPane.setLayout(box);
		getContentPane().add(mainPane);
		
		//MAIN MENU OPTIONS
		
		JPanel securityPanel = new JPanel();
		BoxLayout boxLayouts = new BoxLayout(securityPanel, BoxLayout.Y_AXIS);
		securityPanel.setLayout(boxLayouts);
		securityPanel.setBackground(tan);
		securityPanel.setBorder(new TitledBorder(new EtchedBorder(), "Add to main menu"));
		
		JPanel labPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		labPanel.setBackground(tan);
		securityPanel.add(labPanel);
		
		JPanel securityDisplayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		securityDisplayPanel.setBackground(tan);
		securityPanel.add(securityDisplayPanel);
		
		// Starts checked or unchecked from dialupMenu as loaded above.
		dialupShow = new JCheckBox("Dial-up   ", dialupMenu);
		dialupShow.setBackground(tan);
		dialupShow.setForeground(Color.black);
		dialupShow.setFont(std);
		securityDisplayPanel.add(dialupShow);
		
		JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		labelPanel.setBackground(tan);
		securityPanel.add(labelPanel);
		
		JLabel startUpLabel = new JLabel("       (effective at Start-up)");
		startUpLabel.setBackground(tan);
		startUpLabel.setForeground(Color.black);
		startUpLabel.setFont(std);
		labelPanel.add(startUpLabel);
		
		//main menu advanced networking
		JPanel networkPanel = new JPanel();
		BoxLayout boxLayout2 = new BoxLayout(networkPanel, BoxLayout.Y_AXIS);
		networkPanel.setLayout(boxLayout2);
		networkPanel.setBackground(tan);
		networkPanel.setBorder(new TitledBorder(new EtchedBorder(), "Advanced Network Parameters"));
		mainPane.add(networkPanel);
		
		JPanel labPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		labPanel2.setBackground(tan);
		securityPanel.add(labPanel2);
		
		JPanel networkDisplayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		networkDisplayPanel.setBackground(tan);
		networkPanel.add(networkDisplayPanel);
		
		// Starts from advancedNetworking, which is the value OK reads back and saves.
		networkShow = new JCheckBox("Enable   ", advancedNetworking);
		networkShow.setBackground(tan);
		networkShow.setForeground(Color.black);
		networkShow.setFont(std);
		networkDisplayPanel.add(networkShow);
		
		JPanel labelPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		labelPanel2.setBackground(tan);
		networkPanel.add(labelPanel2);
		
		JLabel spacerLabel = new JLabel("       ");
		spacerLabel.setBackground(tan);
		spacerLabel.setForeground(Color.black);
		spacerLabel.setFont(std);
		labelPanel2.add(spacerLabel);
		
		JPanel subPane = new JPanel();
		subPane.setBorder(new TitledBorder(new EtchedBorder(), "Custom comm"));
		BoxLayout box2 = new BoxLayout(subPane, BoxLayout.Y_AXIS);
		subPane.setBackground(tan);
		subPane.setLayout(box2);
		mainPane.add(subPane);
		
		JPanel portDelayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        portDelayPanel.setBackground(tan);
        subPane.add(portDelayPanel);
		
		JPanel interPacketPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		interPacketPanel.setBackground(tan);
		subPane.add(interPacketPanel);
		
		JPanel waitForCharPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		waitForCharPanel.setBackground(tan);
		subPane.add(waitForCharPanel);
		
		// The checkbox and both text fields follow comDelays[2] == 1; with delays off, the fields
		// are disabled, and the portDelayEnable branch of actionPerformed toggles them later.
		if (comDelays[2] == 1){
			portDelayEnable = new JCheckBox("Enable delays" , true);
		} else {
			portDelayEnable = new JCheckBox("Enable delays" , false);
		}
		portDelayEnable.setBackground(tan);
		portDelayEnable.setForeground(Color.BLACK);
		portDelayEnable.setFont(std);
		portDelayEnable.addActionListener(this);
		portDelayPanel.add(portDelayEnable);		
		
		JLabel label = new JLabel("Packet: ");
		label.setBackground(tan);
		label.setForeground(Color.BLACK);
		label.setFont(std);
		interPacketPanel.add(label);
		
		interPacketDelay = new JTextField(15);
		// Shows the stored milliseconds, for example 500 with the defaults.
		interPacketDelay.setText(Integer.toString(comDelays[0]));
		interPacketDelay.setBackground(Color.white);
		interPacketDelay.setForeground(Color.black);
		if (comDelays[2] == 1){
			interPacketDelay.setEnabled(true);
		} else {
			interPacketDelay.setEnabled(false);
		}
		interPacketPanel.add(interPacketDelay);
		
		JLabel label2 = new JLabel(" ms                       ");
		label2.setBackground(tan);
		label2.setForeground(Color.BLACK);
		label2.setFont(std);
		interPacketPanel.add(label2);
		
		JLabel label3 = new JLabel("Response: ");
		label3.setBackground(tan);
		label3.setForeground(Color.BLACK);
		label3.setFont(std);
		waitForCharPanel.add(label3);
		
		waitForResponse = new JTextField(15);
		waitForResponse.setText(Integer.toString(comDelays[1]));
		waitForResponse.setBackground(Color.white);
		waitForResponse.setForeground(Color.black);
		if (comDelays[2] == 1){
			waitForResponse.setEnabled(true);
		} else {
			waitForResponse.setEnabled(false);
		}
		waitForCharPanel.add(waitForResponse);
		
		JLabel label4 = new JLabel(" ms                       ");
		label4.setBackground(tan);
		label4.setForeground(Color.BLACK);
		label4.setFont(std);
		waitForCharPanel.add(label4);
		
		JPanel longPacketsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		longPacketsPanel.setBackground(tan);
        subPane.add(longPacketsPanel);		
		// Initial state comes from the long-packets file, or false after any read failure above.
		if (xmodem1K_On) {
		    longPackets = new JCheckBox("Long packets (modem or wireless comm)", true);
		} else {
		    longPackets = new JCheckBox("Long packets (modem or wireless comm)", false);
		}
		longPackets.setBackground(tan);
		longPackets.setForeground(Color.BLACK);
		longPackets.setFont(std);
		longPackets.addActionListener(this);
		longPacketsPanel.add(longPackets);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setBackground(tan);
		buttonPane.add(okButton = new JButton("  OK  "));
		okButton.setBackground(tan);
		okButton.setFont(std);
		buttonPane.add(cancelButton = new JButton("Cancel"));
		cancelButton.setBackground(tan);
		cancelButton.setFont(std);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		// With Cancel as the default button, pressing Enter closes the dialog without saving.
		mainPane.getRootPane().setDefaultButton(cancelButton);
		
		cancelButton.addActionListener(this);

		okButton.addActionListener(this);
		
		// Closing the window disposes it like Cancel, so nothing entered is saved.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		
	}
	
	/**
	 * Dispatches on the event source: OK saves and closes, the delay checkbox enables or disables
	 * the two fields, and Cancel closes.
	 */
	public void actionPerformed(ActionEvent e) {
	    if(e.getSource() == okButton){
	        advancedNetworking = networkShow.isSelected();
	        // The Dial-up checkbox is not read here; the third stored flag is written as false.
	        dialupMenu = false;
            // Both branches write the same three flags; a failed write in the first shows a
            // message but does not stop the save, and the steps below still run.
            if (securityOptionsFile.exists()) {
		        try {
		            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(securityOptionsFile));
		            out.writeBoolean(false);
		            out.writeBoolean(advancedNetworking);
		            out.writeBoolean(dialupMenu);
		            out.flush();
		            out.close();
			   } catch (Exception ex) {
		          JOptionPane.showMessageDialog(this, "Error attempting to save Port | Options", "Information", JOptionPane.INFORMATION_MESSAGE);
		          ex.printStackTrace();
			   } 
			} else {
                 try {
                    securityOptionsFile.createNewFile();
                    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(securityOptionsFile));
                    out.writeBoolean(false);
                    out.writeBoolean(advancedNetworking);
                    out.writeBoolean(dialupMenu);
                    out.flush();
                    out.close();
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
		    
		    // The long-packets choice is saved before the delays are validated, so it stays saved
		    // even if a check below returns early.
		    try {
		        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(xmOptionsFile));
                out.writeBoolean(longPackets.isSelected());
                out.flush();
                out.close();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error attempting to save Port | Options", "Information", JOptionPane.INFORMATION_MESSAGE);
                System.err.println(ex);
            }
		    
		    // Sets the enable flag in memory only; it reaches the file only if every check below
		    // passes.
		    if (portDelayEnable.isSelected()){
				comDelays[2] = 1;
			} else {
				comDelays[2] = 0;
			}
			
			// Parses both fields once just to reject non-integers; blank or "abc" shows the
			// message and the dialog stays open.
			try{
				Integer.parseInt(waitForResponse.getText());
				Integer.parseInt(interPacketDelay.getText());
			} catch(Exception ex){

				JOptionPane.showMessageDialog(this, "Port Delay times must be an integer.", "Information", JOptionPane.INFORMATION_MESSAGE);
                return;
			}
			
			// Minimums apply even when delays are disabled, since the disabled fields still hold
			// their values; for example, a response of 200 is rejected while 250 passes.
			if (Integer.parseInt(waitForResponse.getText()) < 250){
				JOptionPane.showMessageDialog(this, "Response Timeout is too small.", "Information", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			// For example, a packet delay of 400 is rejected while 500 passes.
			if (Integer.parseInt(interPacketDelay.getText()) < 500){
				JOptionPane.showMessageDialog(this, "Packet Delay is too small.", "Information", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			// The array is updated only after both values pass, so a rejected entry never reaches
			// the delay file.
			comDelays[0] = Integer.parseInt(interPacketDelay.getText());
			comDelays[1] = Integer.parseInt(waitForResponse.getText());
			
		    // If this write fails, returning keeps the dialog open so the user can try OK again.
		    try {
				ObjectOutputStream w = new ObjectOutputStream(new FileOutputStream(comDelayFile));
				w.writeObject(comDelays);
				w.flush();
				w.close();
				
			} catch (Exception ex) {
				System.err.println(ex);
				JOptionPane.showMessageDialog(this, "Error attempting to save Port | Options", "Information", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
	        
		    // The dialog closes only here, after the delay file has been written.
		    setVisible(false);
			dispose();
			this.getContentPane().removeAll();
	    	
		} else if (e.getSource() == portDelayEnable){
			if (portDelayEnable.isSelected() == true){
				interPacketDelay.setEnabled(true);
				waitForResponse.setEnabled(true);
			} else {
				interPacketDelay.setEnabled(false);
				waitForResponse.setEnabled(false);
			}
		} else if (e.getSource() == cancelButton){
			setVisible(false);
			dispose();
		} 
	}
}
