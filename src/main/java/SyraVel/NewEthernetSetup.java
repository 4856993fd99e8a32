/*
 * Builds a modal dialog that collects a port name, a mode and four groups of address and port
 * fields. It validates them, appends them as one record to a text file under user.home, and can
 * then program a network module over the current serial port. The constructor reads or creates a
 * small options file whose second boolean decides whether the host, gateway and netmask panels are
 * shown, then builds the form and blocks until OK or Cancel disposes it. OK runs writeEthernetFile
 * and, if the user agrees and a port exists, opens EthernetUnitSetupMessageWindow. That window, on
 * a daemon thread, changes the port settings, sends each value as a framed command, waits for an
 * acknowledgement through RxStream after each, and finally restores the port settings. The inner
 * window reads this dialog's text fields and radio buttons, so they still hold exactly the values
 * that were just saved.
 */
package SyraVel;

import TorviVia.PaceFonts;

import Serialio.SerInputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;
import Serialio.SnoopInputStream;
import Serialio.SnoopLoop;
import Serialio.SnoopLoopListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Acts as its own listener for OK, Cancel and both mode radio buttons; actionPerformed tells them
 * apart by comparing the event source with each field.
 */
public class NewEthernetSetup extends JDialog implements ActionListener 
{
	private JButton okButton, cancelButton;
	/**
	 * Serial port handed in by the caller. It may be null, in which case OK still saves the record
	 * but skips module setup.
	 */
	private SerialPortLocal sp;
	/**
	 * Owner frame used to centre this dialog and the setup window, and used as parent of every
	 * message box.
	 */
	private JFrame parent;
	protected JTextField name;
	/**
	 * slave is labelled Normal and master Single Host. They share a ButtonGroup, and the saved
	 * type string comes from whichever one is selected.
	 */
	protected JRadioButton slave, master;
	/**
	 * Four octet fields plus one port field per address group. Each octet field starts as 000 and
	 * each port as 2048, and writeEthernetFile checks every one of them even when its panel is
	 * hidden.
	 */
	protected JTextField xr5_IPAddress1, xr5_IPAddress2,xr5_IPAddress3,xr5_IPAddress4, xr5_PortNumber,
	dest_IPAddress1,dest_IPAddress2,dest_IPAddress3,dest_IPAddress4,dest_PortNumber,
	gateway_IPaddress1,gateway_IPaddress2,gateway_IPaddress3,gateway_IPaddress4,
	netmask_IPaddress1,netmask_IPaddress2,netmask_IPaddress3,netmask_IPaddress4;
	private JPanel nodePanel4;
	private Color tan = PaceFonts.PACE_TAN;
	private Font std = PaceFonts.PACE_STD;
	/**
	 * advancedNetworking decides whether the host, gateway and netmask panels are added to the
	 * form; both flags come from the options file.
	 */
	private boolean advancedNetworking, dialupMenu;
	/**
	 * Options file holding three booleans written with ObjectOutputStream. The first is read and
	 * ignored here, the second is advancedNetworking and the third dialupMenu.
	 */
	private File securityOptionsFile = new File(System.getProperty("user.home") + System.getProperty("file.separator") + 
		"Pace" + System.getProperty("file.separator") + "System" + System.getProperty("file.separator") +
		"secOpt.xsf");

	public NewEthernetSetup(JFrame parent, SerialPortLocal sp)
	{
		super(parent, "New Network Port", true);
		this.sp = sp;
		this.parent = parent;

		// establish whether advanced networking area shows
		if (securityOptionsFile.exists()) {
			// try-with-resources closes both streams whether the three reads succeed or fail.
			try (FileInputStream f = new FileInputStream(securityOptionsFile); ObjectInputStream in = new ObjectInputStream(f)) {
				// First boolean is skipped; only the second and third matter to this dialog, so
				// the read order must match the write order below.
				in.readBoolean();
				advancedNetworking = in.readBoolean();
				dialupMenu = in.readBoolean();
			}
			catch (Exception e) {	//assuming outofdate security preference
				// Any read failure lands here, such as a file holding fewer than three booleans,
				// which gives an EOFException. The user is told, the file is deleted and both
				// flags fall back to false, so the next dialog finds no file and writes a fresh
				// one.
				JOptionPane.showMessageDialog(this,"Port | Options have changed with this version of LogXR. " +
				"\nPlease select your preferences.", "Information", JOptionPane.INFORMATION_MESSAGE);
				securityOptionsFile.delete();
				advancedNetworking = false;
				dialupMenu = false;
				e.printStackTrace();
			}
		}
		else {
			// No file yet, so both flags start false and those defaults are written, giving later
			// dialogs the same three-boolean layout to read.
			advancedNetworking = false;
			dialupMenu = false;
			
			try {
				// If the folder does not exist, the IOException is only printed and the dialog
				// still opens with both flags false.
				securityOptionsFile.createNewFile();
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(securityOptionsFile));
				// Write order must match the three reads above: the placeholder first, then
				// advancedNetworking, then dialupMenu.
				out.writeBoolean(false);
				out.writeBoolean(advancedNetworking);
				out.writeBoolean(dialupMenu);
				out.flush();
				out.close();
			} catch (IOException err) {
				System.err.println(err);
			}
		}
				
		// Vertical stack placed in the content pane's centre; the button row goes to
		// BorderLayout.SOUTH below it.
		JPanel messagePane = new JPanel();
		BoxLayout box=new BoxLayout(messagePane, BoxLayout.Y_AXIS); 
		messagePane.setLayout(box);
		messagePane.setBackground(tan);
		getContentPane().add(messagePane);
		
		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		namePanel.setBackground(tan);
		messagePane.add(namePanel);
		
		JPanel connectionNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		connectionNamePanel.setBackground(tan);
		connectionNamePanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 10));
		namePanel.add(connectionNamePanel);
		
		JLabel connectionName = new JLabel("Port Name: ");
		connectionName.setBackground(tan);
		connectionName.setFont(std);
		connectionNamePanel.add(connectionName);
		name = new JTextField(16);
		name.setBackground(Color.white);
		name.setFont(std);
		connectionNamePanel.add(name);	
		
		JPanel connectionTypePanel = new JPanel();
		BoxLayout connectionTypeLayout = new BoxLayout(connectionTypePanel, BoxLayout.Y_AXIS); 
		connectionTypePanel.setLayout(connectionTypeLayout);
		connectionTypePanel.setBackground(tan);
		connectionTypePanel.setBorder(new TitledBorder(new EtchedBorder(), "Mode"));
		slave = new JRadioButton("Normal"); 
		// Normal starts selected, so a record is of type slave unless Single Host is picked; the
		// ButtonGroup keeps only one of the two selected at a time.
		slave.setSelected(true);
		slave.setBackground(tan);
		slave.setFont(std);
		slave.addActionListener(this);
		connectionTypePanel.add(slave);
		master = new JRadioButton("Single Host"); 
		master.setBackground(tan);
		master.setFont(std);
		master.addActionListener(this);
		master.setSelected(false);
		connectionTypePanel.add(master);
		ButtonGroup group = new ButtonGroup();
		group.add(slave);
		group.add(master);
		
		JPanel nodePanel = new JPanel();
		BoxLayout nodeLayout = new BoxLayout(nodePanel, BoxLayout.Y_AXIS); 
		nodePanel.setLayout(nodeLayout);
		nodePanel.setBackground(tan);
		nodePanel.setBorder(new TitledBorder(new EtchedBorder(), "DS100 Network Parameters"));
		// Module address panel, always added, unlike the three host panels built below.
		messagePane.add(nodePanel);
		
		JPanel ipPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ipPanel.setBackground(tan);
		nodePanel.add(ipPanel);
		
		JLabel xr5Node = new JLabel("IP Address: ");
		xr5Node.setBackground(tan);
		xr5Node.setFont(std);
		ipPanel.add(xr5Node);
		// Text starts as 000, so an untouched field passes validation as 0 and is saved as 000.
		xr5_IPAddress1 = new JTextField(5);
		xr5_IPAddress1.setText("000");
		xr5_IPAddress1.setBackground(Color.white);
		xr5_IPAddress1.setFont(std);
		ipPanel.add(xr5_IPAddress1);
		JLabel decimal1 = new JLabel(" . ");
		decimal1.setBackground(tan);
		decimal1.setFont(std);
		ipPanel.add(decimal1);
		xr5_IPAddress2 = new JTextField(5);
		xr5_IPAddress2.setText("000");
		xr5_IPAddress2.setBackground(Color.white);
		xr5_IPAddress2.setFont(std);
		ipPanel.add(xr5_IPAddress2);
		JLabel decimal2 = new JLabel(" . ");
		decimal2.setBackground(tan);
		decimal2.setFont(std);
		ipPanel.add(decimal2);
		xr5_IPAddress3 = new JTextField(5);
		xr5_IPAddress3.setText("000");
		xr5_IPAddress3.setBackground(Color.white);
		xr5_IPAddress3.setFont(std);
		ipPanel.add(xr5_IPAddress3);
		JLabel decimal3 = new JLabel(" . ");
		decimal3.setBackground(tan);
		decimal3.setFont(std);
		ipPanel.add(decimal3);
		xr5_IPAddress4 = new JTextField(5);
		xr5_IPAddress4.setText("000");
		xr5_IPAddress4.setBackground(Color.white);
		xr5_IPAddress4.setFont(std);
		ipPanel.add(xr5_IPAddress4);
		JPanel ipPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ipPanel2.setBackground(tan);
		nodePanel.add(ipPanel2);
		JLabel portNumberLabel = new JLabel("IP Port Number: ");
		portNumberLabel.setBackground(tan);
		portNumberLabel.setFont(std);
		ipPanel2.add(portNumberLabel);
		xr5_PortNumber = new JTextField(5);
		// Default port 2048. Ports are saved and sent as typed, without the zero padding the
		// octets get.
		xr5_PortNumber.setText("2048");
		xr5_PortNumber.setBackground(Color.white);
		xr5_PortNumber.setFont(std);
		ipPanel2.add(xr5_PortNumber);
		
		JPanel nodePanel2 = new JPanel();
		BoxLayout nodeLayout2 = new BoxLayout(nodePanel2, BoxLayout.Y_AXIS); 
		nodePanel2.setLayout(nodeLayout2);
		nodePanel2.setBackground(tan);
		nodePanel2.setBorder(new TitledBorder(new EtchedBorder(), "Host Network Parameters"));
		// Host panel is added only when advancedNetworking is true. Its fields are built either
		// way, so when hidden they keep their 000 and 2048 defaults and are still validated, saved
		// and sent.
		if (advancedNetworking)
			messagePane.add(nodePanel2);
		
		JPanel ipPanel4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ipPanel4.setBackground(tan);
		nodePanel2.add(ipPanel4);		
		JLabel node = new JLabel("IP Address: ");
		node.setBackground(tan);
		node.setFont(std);
		ipPanel4.add(node);
		dest_IPAddress1 = new JTextField(5);
		dest_IPAddress1.setText("000");
		dest_IPAddress1.setBackground(Color.white);
		dest_IPAddress1.setFont(std);
		ipPanel4.add(dest_IPAddress1);
		JLabel decimal4 = new JLabel(" . ");
		decimal4.setBackground(tan);
		decimal4.setFont(std);
		ipPanel4.add(decimal4);
		dest_IPAddress2 = new JTextField(5);
		dest_IPAddress2.setText("000");
		dest_IPAddress2.setBackground(Color.white);
		dest_IPAddress2.setFont(std);
		ipPanel4.add(dest_IPAddress2);
		JLabel decimal5 = new JLabel(" . ");
		decimal5.setBackground(tan);
		decimal5.setFont(std);
		ipPanel4.add(decimal5);
		dest_IPAddress3 = new JTextField(5);
		dest_IPAddress3.setText("000");
		dest_IPAddress3.setBackground(Color.white);
		dest_IPAddress3.setFont(std);
		ipPanel4.add(dest_IPAddress3);
		JLabel decimal6 = new JLabel(" . ");
		decimal6.setBackground(tan);
		decimal6.setFont(std);
		ipPanel4.add(decimal6);
		dest_IPAddress4 = new JTextField(5);
		dest_IPAddress4.setText("000");
		dest_IPAddress4.setBackground(Color.white);
		dest_IPAddress4.setFont(std);
		ipPanel4.add(dest_IPAddress4);
		
		JPanel ipPanel5 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ipPanel5.setBackground(tan);
		nodePanel2.add(ipPanel5);
		JLabel portNumberLabel2 = new JLabel("IP Port Number: ");
		portNumberLabel2.setBackground(tan);
		portNumberLabel2.setFont(std);
		ipPanel5.add(portNumberLabel2);
		dest_PortNumber = new JTextField(5);
		dest_PortNumber.setText("2048");
		dest_PortNumber.setBackground(Color.white);
		dest_PortNumber.setFont(std);
		ipPanel5.add(dest_PortNumber);
		
		JPanel nodePanel3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		nodePanel3.setBackground(tan);
		nodePanel3.setBorder(new TitledBorder(new EtchedBorder(), "Host Gateway"));
		// Same rule as the host panel: shown only with advancedNetworking, but always built, so
		// its fields are always saved.
		if (advancedNetworking)
			messagePane.add(nodePanel3);
		JLabel node3 = new JLabel("IP Address: ");
		node3.setBackground(tan);
		node3.setFont(std);
		nodePanel3.add(node3);
		gateway_IPaddress1 = new JTextField(5);
		gateway_IPaddress1.setText("000");
		gateway_IPaddress1.setBackground(Color.white);
		gateway_IPaddress1.setFont(std);
		nodePanel3.add(gateway_IPaddress1);
		JLabel decimal8 = new JLabel(" . ");
		decimal8.setBackground(tan);
		decimal8.setFont(std);
		nodePanel3.add(decimal8);
		gateway_IPaddress2 = new JTextField(5);
		gateway_IPaddress2.setText("000");
		gateway_IPaddress2.setBackground(Color.white);
		gateway_IPaddress2.setFont(std);
		nodePanel3.add(gateway_IPaddress2);
		JLabel decimal9 = new JLabel(" . ");
		decimal9.setBackground(tan);
		decimal9.setFont(std);
		nodePanel3.add(decimal9);
		gateway_IPaddress3 = new JTextField(5);
		gateway_IPaddress3.setText("000");
		gateway_IPaddress3.setBackground(Color.white);
		gateway_IPaddress3.setFont(std);
		nodePanel3.add(gateway_IPaddress3);
		JLabel decimal10 = new JLabel(" . ");
		decimal10.setBackground(tan);
		decimal10.setFont(std);
		nodePanel3.add(decimal10);
		gateway_IPaddress4 = new JTextField(5);
		gateway_IPaddress4.setText("000");
		gateway_IPaddress4.setBackground(Color.white);
		gateway_IPaddress4.setFont(std);
		nodePanel3.add(gateway_IPaddress4);
		
		nodePanel4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		nodePanel4.setBackground(tan);
		nodePanel4.setBorder(new TitledBorder(new EtchedBorder(), "Host Netmask"));
		// Netmask panel follows the same rule: hidden unless advancedNetworking, with its four
		// fields still read by writeEthernetFile.
		if (advancedNetworking)
			messagePane.add(nodePanel4);
		
		JLabel node4 = new JLabel("IP Address: ");
		node4.setBackground(tan);
		node4.setFont(std);
		nodePanel4.add(node4);
		netmask_IPaddress1 = new JTextField(5);
		netmask_IPaddress1.setText("000");
		netmask_IPaddress1.setBackground(Color.white);
		netmask_IPaddress1.setFont(std);
		nodePanel4.add(netmask_IPaddress1);
		JLabel decimal12 = new JLabel(" . ");
		decimal12.setBackground(tan);
		decimal12.setFont(std);
		nodePanel4.add(decimal12);
		netmask_IPaddress2 = new JTextField(5);
		netmask_IPaddress2.setText("000");
		netmask_IPaddress2.setBackground(Color.white);
		netmask_IPaddress2.setFont(std);
		nodePanel4.add(netmask_IPaddress2);
		JLabel decimal14 = new JLabel(" . ");
		decimal14.setBackground(tan);
		decimal14.setFont(std);
		nodePanel4.add(decimal14);
		netmask_IPaddress3 = new JTextField(5);
		netmask_IPaddress3.setText("000");
		netmask_IPaddress3.setBackground(Color.white);
		netmask_IPaddress3.setFont(std);
		nodePanel4.add(netmask_IPaddress3);
		JLabel decimal15 = new JLabel(" . ");
		decimal15.setBackground(tan);
		decimal15.setFont(std);
		nodePanel4.add(decimal15);
		netmask_IPaddress4 = new JTextField(5);
		netmask_IPaddress4.setText("000");
		netmask_IPaddress4.setBackground(Color.white);
		netmask_IPaddress4.setFont(std);
		nodePanel4.add(netmask_IPaddress4);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setBackground(tan);
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Assigning inside add keeps the reference, so actionPerformed can match e.getSource()
		// against okButton.
		buttonPane.add(okButton = new JButton("   OK   "));
		okButton.setBackground(tan);
		buttonPane.add(cancelButton = new JButton(" Cancel "));
		cancelButton.setBackground(tan);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// Closing with the window's own close control disposes the dialog without writing any
		// record.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Centres on the parent using the preferred size before pack. For example, an 800x600
		// frame at (100,50) and a 300x400 dialog give (350,150).
		Dimension dlgSize = getPreferredSize();
		Dimension frmSize = parent.getSize();
		Point loc = parent.getLocation();
		setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		setModal(true);
		pack();
		// Because the dialog is modal, this call does not return until OK or Cancel disposes it,
		// so all user interaction happens inside the constructor.
		setVisible(true);	
	}

	/**
	 * Dispatches by event source. OK validates, saves and may start module setup; Cancel only
	 * closes. The two radio buttons switch the host, gateway and netmask fields on or off.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// If "OK" pressed, check necessary fields were filled in and then print into the file the information.
		if (e.getSource() == okButton) {
			// Name must be non-empty. It is not trimmed, so a name made only of spaces is accepted
			// and written as is.
			if (name.getText() == null || name.getText().length() == 0)
			{
				JOptionPane.showMessageDialog(parent, "You must name the connection.", "Information", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			if (!slave.isSelected() && !master.isSelected()) {
				JOptionPane.showMessageDialog(parent, "Select a type.", "Information", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			
			// Return if there is a problem making the setup file.
			if (!writeEthernetFile()) return;
			
			// Asked only after the record is saved, so a declined or failed module setup never
			// loses the saved entry.
			if ((JOptionPane.showConfirmDialog(parent, 
				"Would you like LogXR to configure a DS100 Module for this port now?\n" + 
				"(The module must be ready (setup button pressed) and connected to the serial (com) port).", "Information", 
				JOptionPane.YES_NO_OPTION)) == JOptionPane.YES_OPTION) {		
				// With no serial port, the user is told, and the dialog still closes with the
				// record saved.
				if (sp != null) {
					// This constructor is modal and returns only after the setup thread or Cancel
					// disposes the window, so getSuccessState below reads the final result.
					EthernetUnitSetupMessageWindow win = new EthernetUnitSetupMessageWindow(parent, this, sp);
	
					if (!win.getSuccessState() ) JOptionPane.showMessageDialog(parent, "Failed to setup DS100. Check to see if unit is connected to correct port " +
					"and its setup button has been pressed.\nThe connection information has been saved.", 
					"Information", JOptionPane.INFORMATION_MESSAGE);
					else JOptionPane.showMessageDialog(parent, "DS100 is ready.", "Information", JOptionPane.INFORMATION_MESSAGE);
				}
				else JOptionPane.showMessageDialog(parent, "The current serial port is not active. Cannot set up the DS100.", "Information", JOptionPane.INFORMATION_MESSAGE);
			}		
			// Reached whether module setup was skipped, failed or succeeded, so once the record is
			// saved the dialog always closes.
			setVisible(false);
			dispose();
			getContentPane().removeAll();
		} else if (e.getSource() == cancelButton) {
			setVisible(false);
			dispose();
			getContentPane().removeAll();
		} else if (e.getSource() == slave) {
			// Normal mode disables the host, gateway and netmask fields. Disabled fields keep
			// their text, which is still validated, saved and sent.
			dest_IPAddress1.setEnabled(false);
			dest_IPAddress2.setEnabled(false);
			dest_IPAddress3.setEnabled(false);
			dest_IPAddress4.setEnabled(false);
			dest_PortNumber.setEnabled(false);
			gateway_IPaddress1.setEnabled(false);
			gateway_IPaddress2.setEnabled(false);
			gateway_IPaddress3.setEnabled(false);
			gateway_IPaddress4.setEnabled(false);
			netmask_IPaddress1.setEnabled(false);
			netmask_IPaddress2.setEnabled(false);
			netmask_IPaddress3.setEnabled(false);
			netmask_IPaddress4.setEnabled(false);
		} else if (e.getSource() == master) {
			// Single Host re-enables the same thirteen fields: four host octets, the host port,
			// four gateway octets and four netmask octets.
			dest_IPAddress1.setEnabled(true);
			dest_IPAddress2.setEnabled(true);
			dest_IPAddress3.setEnabled(true);
			dest_IPAddress4.setEnabled(true);
			dest_PortNumber.setEnabled(true);
			gateway_IPaddress1.setEnabled(true);
			gateway_IPaddress2.setEnabled(true);
			gateway_IPaddress3.setEnabled(true);
			gateway_IPaddress4.setEnabled(true);
			netmask_IPaddress1.setEnabled(true);
			netmask_IPaddress2.setEnabled(true);
			netmask_IPaddress3.setEnabled(true);
			netmask_IPaddress4.setEnabled(true);
		}		
	}

	/**
	 * Validates every field, then appends one record to etherset.xsf. It returns false when
	 * validation or the write fails, and the dialog then stays open.
	 */
	private boolean writeEthernetFile()
	{
		// Do some error checking to make sure the ip address and port number fields are in the correct range.
		try {
			// Address parts must be one to three digits and port numbers digits only, so no sign or
			// extra leading zero breaks the 000.000.000.000 layout. Other text, empty text or an
			// out-of-range value lands in the same catch and shows the same message.
			if (!xr5_IPAddress1.getText().matches("\\d{1,3}") || Integer.parseInt(xr5_IPAddress1.getText()) > 255) throw new Exception ("Number out of range.");
			// For example, 256 passes the pattern but fails the bound, while 0255 fails the
			// pattern because it has four digits.
			if (!xr5_IPAddress2.getText().matches("\\d{1,3}") || Integer.parseInt(xr5_IPAddress2.getText()) > 255) throw new Exception ("Number out of range.");
			if (!xr5_IPAddress3.getText().matches("\\d{1,3}") || Integer.parseInt(xr5_IPAddress3.getText()) > 255) throw new Exception ("Number out of range.");
			if (!xr5_IPAddress4.getText().matches("\\d{1,3}") || Integer.parseInt(xr5_IPAddress4.getText()) > 255) throw new Exception ("Number out of range.");
			// Port check. 70000 matches the pattern but fails the bound, while a ten-digit number
			// makes parseInt throw NumberFormatException, which the catch treats the same way.
			if (!xr5_PortNumber.getText().matches("\\d+") || Integer.parseInt(xr5_PortNumber.getText()) > 65535) throw new Exception ("Number out of range.");
			if (!dest_IPAddress1.getText().matches("\\d{1,3}") || Integer.parseInt(dest_IPAddress1.getText()) > 255) throw new Exception ("Number out of range.");
			if (!dest_IPAddress2.getText().matches("\\d{1,3}") || Integer.parseInt(dest_IPAddress2.getText()) > 255) throw new Exception ("Number out of range.");
			if (!dest_IPAddress3.getText().matches("\\d{1,3}") || Integer.parseInt(dest_IPAddress3.getText()) > 255) throw new Exception ("Number out of range.");
			if (!dest_IPAddress4.getText().matches("\\d{1,3}") || Integer.parseInt(dest_IPAddress4.getText()) > 255) throw new Exception ("Number out of range.");
			if (!dest_PortNumber.getText().matches("\\d+") || Integer.parseInt(dest_PortNumber.getText()) > 65535) throw new Exception ("Number out of range.");
			if (!gateway_IPaddress1.getText().matches("\\d{1,3}") || Integer.parseInt(gateway_IPaddress1.getText()) > 255) throw new Exception ("Number out of range.");
			if (!gateway_IPaddress2.getText().matches("\\d{1,3}") || Integer.parseInt(gateway_IPaddress2.getText()) > 255) throw new Exception ("Number out of range.");
			if (!gateway_IPaddress3.getText().matches("\\d{1,3}") || Integer.parseInt(gateway_IPaddress3.getText()) > 255) throw new Exception ("Number out of range.");
			if (!gateway_IPaddress4.getText().matches("\\d{1,3}") || Integer.parseInt(gateway_IPaddress4.getText()) > 255) throw new Exception ("Number out of range.");
			if (!netmask_IPaddress1.getText().matches("\\d{1,3}") || Integer.parseInt(netmask_IPaddress1.getText()) > 255) throw new Exception ("Number out of range.");
			if (!netmask_IPaddress2.getText().matches("\\d{1,3}") || Integer.parseInt(netmask_IPaddress2.getText()) > 255) throw new Exception ("Number out of range.");
			if (!netmask_IPaddress3.getText().matches("\\d{1,3}") || Integer.parseInt(netmask_IPaddress3.getText()) > 255) throw new Exception ("Number out of range.");
			if (!netmask_IPaddress4.getText().matches("\\d{1,3}") || Integer.parseInt(netmask_IPaddress4.getText()) > 255) throw new Exception ("Number out of range.");
		}
		catch (Exception e) {
			// The exception is printed for the log. The user sees one message whichever field
			// failed, and no field is marked.
			System.err.println(e);
			JOptionPane.showMessageDialog(parent, "Entered parameters must be numbers only. IP addresses must be in range of\n"
			+ "0-255 and port numbers in the range of 0-65535.", "Error", JOptionPane.ERROR_MESSAGE);
			// Returning false leaves the dialog open with the entered values intact, so the user
			// can correct them and press OK again.
			return false;
		}

		// Make the address and port strings to write to file.
		String xr5_IPAddress = ipFormat(xr5_IPAddress1.getText()) + "." + ipFormat(xr5_IPAddress2.getText()) +
		"." + ipFormat(xr5_IPAddress3.getText()) + "." + ipFormat(xr5_IPAddress4.getText());
		String xr5_PortNum = xr5_PortNumber.getText();
		String dest_IPAddress = ipFormat(dest_IPAddress1.getText()) + "." + ipFormat(dest_IPAddress2.getText()) +
		"." + ipFormat(dest_IPAddress3.getText()) + "." + ipFormat(dest_IPAddress4.getText());
		String dest_PortNum = dest_PortNumber.getText();
		String gateway_IPAddress = ipFormat(gateway_IPaddress1.getText()) + "." + ipFormat(gateway_IPaddress2.getText()) +		"." + ipFormat(gateway_IPaddress3.getText()) + "." + ipFormat(gateway_IPaddress4.getText());
		String netmask_IPAddress = ipFormat(netmask_IPaddress1.getText()) + "." + ipFormat(netmask_IPaddress2.getText()) +	
		"." + ipFormat(netmask_IPaddress3.getText()) + "." + ipFormat(netmask_IPaddress4.getText());
		
		// Same folder as the options file. Records accumulate here, eight lines per saved port.
		File init = new File(System.getProperty("user.home") + System.getProperty("file.separator") + 
		"Pace" + System.getProperty("file.separator") + "System" + System.getProperty("file.separator") +
		"etherset.xsf");
		
		// If file does not exist, create it now.
		if (!init.exists()) {
			try {
				// A failed create is only printed. If the folder is missing, the RandomAccessFile
				// below then fails too, and that path reports the error and returns false.
				init.createNewFile();
			} catch (IOException e) {
				System.err.println(e + " 72m");
			}
		}
		
		String type;
		// Normal maps to slave and Single Host to master, both in the saved record and in the
		// module setup.
		if (slave.isSelected())
			type = "slave"; else type = "master";
		
		// append name, type (master/slave), addresses and ports, one per CR/LF-terminated line
		long lengthOfFile = init.length();
		
		// Seeking to the length measured before opening appends the new record after any existing
		// ones. Earlier records are neither read nor rewritten, so saving the same name twice
		// gives two records.
		try {
			RandomAccessFile random = new RandomAccessFile(init, "rw");
			random.seek(lengthOfFile);
			// writeBytes keeps only the low byte of each char, so name characters outside that
			// range are stored changed.
			random.writeBytes(name.getText());
			// Each value ends in CR LF. Line order is name, type, module address, module port,
			// host address, host port, gateway, netmask.
			random.writeByte('\r');
			random.writeByte('\n');
			random.writeBytes(type);
			random.writeByte('\r');
			random.writeByte('\n');
			random.writeBytes(xr5_IPAddress);
			random.writeByte('\r');
			random.writeByte('\n');
			random.writeBytes(xr5_PortNum);
			random.writeByte('\r');
			random.writeByte('\n');
			random.writeBytes(dest_IPAddress);
			random.writeByte('\r');
			random.writeByte('\n');
			random.writeBytes(dest_PortNum);
			random.writeByte('\r');
			random.writeByte('\n');
			random.writeBytes(gateway_IPAddress);
			random.writeByte('\r');
			random.writeByte('\n');
			random.writeBytes(netmask_IPAddress);
			random.writeByte('\r');
			random.writeByte('\n');
			random.close();	
		}
		catch (IOException e) {
			System.err.println(e + " 72n");
			// Returning false keeps the dialog open after the error message, and module setup is
			// not offered.
			JOptionPane.showMessageDialog(parent, "The connection information could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	/*@ Returns a string that has the same value as addrField but is formatted so that it has 
	 * exactly 3 digits. The value of addrField is assumed to be 3 digits or less. 
	 * This means that the ip address should be formatted as 000.000.000.000 */
	private String ipFormat(String addrField)
	{
		// Left-pads with zeros to three characters, so 7 becomes 007 and 42 becomes 042. Input
		// already three or more characters long comes back unchanged.
		while(addrField.length() < 3)
			addrField = "0" + addrField;
		return addrField;
	}
	
	/**
	 * Non-static inner class, so it uses the enclosing dialog's colours, fonts and fields
	 * directly, and also through mainSetup, which the caller passes as that same dialog.
	 */
	public class EthernetUnitSetupMessageWindow extends JDialog implements ActionListener, Runnable
	{
		private JButton cancelButton;
		private SerialPortLocal sp;
		private JFrame parent;
		private NewEthernetSetup mainSetup;
		private JLabel status;
		/**
		 * Written only by the setup thread at the end of run, and read by the caller after the
		 * modal constructor returns.
		 */
		private boolean success = false;
		/**
		 * volatile because Cancel sets it on the event thread while the setup thread checks it
		 * before each frame.
		 */
		private volatile boolean cancelled = false;
		private String comport;
		
		public boolean getSuccessState()
		{
			return success;
		}
		
		public EthernetUnitSetupMessageWindow(JFrame parent, NewEthernetSetup mainSetup, SerialPortLocal sp) {
			// Modal, so the caller blocks until this window is disposed, either by run or by
			// Cancel.
			super(parent, "Setting Up the DS100", true);
			this.parent = parent;
			this.sp = sp;
			this.mainSetup = mainSetup;
			// sp must be non-null here; the caller checks that before constructing this window.
			comport = sp.getPortName();
					
			// make message pane
			JPanel messagePane = new JPanel(new FlowLayout(FlowLayout.LEFT));
			messagePane.setBackground(tan);
			getContentPane().add(messagePane);
			JLabel label = new JLabel("Status: ");
			label.setBackground(tan);
			label.setFont(std);
			messagePane.add(label);
			// Trailing spaces widen the label, so pack leaves room for the status texts set later.
			status = new JLabel("Establishing connection...                                    ");
			status.setBackground(tan);
			status.setFont(std);
			messagePane.add(status);
			
			// make button pane
			JPanel buttonPane = new JPanel();
			buttonPane.setBackground(tan);
			buttonPane.setBorder(new EtchedBorder());
			buttonPane.add(cancelButton = new JButton(" Cancel "));
			cancelButton.setBackground(tan);
			getContentPane().add(buttonPane, BorderLayout.SOUTH);		
	
			cancelButton.addActionListener(this);
			
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	
			Dimension dlgSize = getPreferredSize();
			Dimension frmSize = parent.getSize();
			Point loc = parent.getLocation();
			setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
			setModal(true);
			pack();
			// The setup thread starts before the window is shown because setVisible(true) on a
			// modal dialog blocks this constructor; the thread itself hides and disposes the
			// window when done.
			Thread t = new Thread(this);
			// Daemon, so an unfinished setup does not keep the application running at exit.
			t.setDaemon(true);
			t.start();
			setVisible(true);				
		
		}
		public void run() {
			// Whatever implementSetup returns, including false after Cancel or a missing
			// acknowledgement, the port settings below are restored before the window closes.
			success = implementSetup();
			
			// restore the serial port configuration
			try {
				SerialConfig serCfg = sp.getConfig();			
				// Same SerialConfig values as in implementSetup except the bit-rate setting, which
				// goes back from 9 to 7.
				serCfg.setBitRate(7);
				serCfg.setHandshake(0);
				serCfg.setParity(0);
				serCfg.setDataBits(3);
				serCfg.setStopBits(0);
				sp.configure(serCfg);	
			} catch (IOException e) {
				System.err.println(e + " 72o");
			}
			// Closing the window here ends the modal wait in the constructor, letting the caller
			// read success.
			setVisible(false);
			dispose();
			getContentPane().removeAll();
		}
		/**
		 * Cancel closes the window and tells the setup thread to send nothing more; run() then
		 * restores the port. success starts false and is set only at the end of run(), so a
		 * cancelled setup reports failure to the caller.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == cancelButton) {
				cancelled = true;
				setVisible(false);
				dispose();
				getContentPane().removeAll();			
			}
		}
		
		private boolean implementSetup() 
		{
			try {
				// Waits one second before touching the port; a Cancel during this wait is caught
				// by the check that follows.
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			if (cancelled) return false;
						
			// switch the serial port to the configuration used for talking to the module
			try {
				// Port settings are changed only for this exchange and restored by run afterwards.
				// A failure here is only printed and the frames are still sent.
				SerialConfig serCfg = sp.getConfig();			
				serCfg.setBitRate(9);
				serCfg.setHandshake(0);
				serCfg.setParity(0);
				serCfg.setDataBits(3);
				serCfg.setStopBits(0);
				sp.configure(serCfg);	
			} catch (IOException e) {
				System.err.println(e + " 72p");
			}
			
			String type;
			// Reads the radio buttons of the dialog passed in, which hold the same choice already
			// saved to the file.
			if (mainSetup.slave.isSelected())
				type = "slave"; else type = "master";			
						
			// Do some error checking to make sure the ip address and port number fields are in the correct range.
			try {
				// Repeats the range checks on the enclosing dialog's fields; writeEthernetFile has
				// already passed them before this window opens.
				if (Integer.parseInt(xr5_IPAddress1.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(xr5_IPAddress2.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(xr5_IPAddress3.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(xr5_IPAddress4.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(xr5_PortNumber.getText()) > 65535) throw new Exception ("Number out of range.");
				if (Integer.parseInt(dest_IPAddress1.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(dest_IPAddress2.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(dest_IPAddress3.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(dest_IPAddress4.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(dest_PortNumber.getText()) > 65535) throw new Exception ("Number out of range.");
				if (Integer.parseInt(gateway_IPaddress1.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(gateway_IPaddress2.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(gateway_IPaddress3.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(gateway_IPaddress4.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(netmask_IPaddress1.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(netmask_IPaddress2.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(netmask_IPaddress3.getText()) > 255) throw new Exception ("Number out of range.");
				if (Integer.parseInt(netmask_IPaddress4.getText()) > 255) throw new Exception ("Number out of range.");
			}
			catch (Exception e) {
				System.err.println(e);
				JOptionPane.showMessageDialog(parent, "Entered parameters must be numbers only. IP addresses must be in range of\n"
				+ "0-255 and port numbers in the range of 0-65535.", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// Make the address and port strings to send to the module.
			String xr5_IPAddress = ipFormat(mainSetup.xr5_IPAddress1.getText()) + "." + ipFormat(mainSetup.xr5_IPAddress2.getText()) +
			"." + ipFormat(mainSetup.xr5_IPAddress3.getText()) + "." + ipFormat(mainSetup.xr5_IPAddress4.getText());
			// Values are built as in writeEthernetFile, so the module receives the same padded
			// addresses and unpadded ports that were saved.
			String xr5_PortNum = mainSetup.xr5_PortNumber.getText();
			String dest_IPAddress = ipFormat(mainSetup.dest_IPAddress1.getText()) + "." + ipFormat(mainSetup.dest_IPAddress2.getText()) +
			"." + ipFormat(mainSetup.dest_IPAddress3.getText()) + "." + ipFormat(mainSetup.dest_IPAddress4.getText());
			String dest_PortNum = mainSetup.dest_PortNumber.getText();
			String gateway_IPAddress = ipFormat(mainSetup.gateway_IPaddress1.getText()) + "." + ipFormat(mainSetup.gateway_IPaddress2.getText()) +		"." + ipFormat(mainSetup.gateway_IPaddress3.getText()) + "." + ipFormat(mainSetup.gateway_IPaddress4.getText());
			String netmask_IPAddress = ipFormat(mainSetup.netmask_IPaddress1.getText()) + "." + ipFormat(mainSetup.netmask_IPaddress2.getText()) +	
			"." + ipFormat(mainSetup.netmask_IPaddress3.getText()) + "." + ipFormat(mainSetup.netmask_IPaddress4.getText());
			
			// Status text shows which group of frames is being sent.
			status.setText("Setting up mode...");
			// The mode frame carries 0 for Normal (slave) and 1 for Single Host (master).
			if (type.equalsIgnoreCase("slave")) {
				if (!encapsulateAndSend("RM", "0")) {
					return false;
				}
			} else {
				if (!encapsulateAndSend("RM", "1")) {
					return false;
				}
			}
			status.setText("Setting up IP addresses...");
			// Each frame stops the whole setup on its first missing acknowledgement, so later
			// values are not sent and success stays false. Frames reach the module in the order
			// written here.
			if (!encapsulateAndSend("IP", xr5_IPAddress)) {
				return false;
			}
			if (!encapsulateAndSend("DI", dest_IPAddress)) {
				return false;
			}
			if (!encapsulateAndSend("PN", xr5_PortNum)) {
				return false;
			}
			if (!encapsulateAndSend("DP", dest_PortNum)) {
				return false;
			}
			// Fixed values, sent whatever the form holds.
			if (!encapsulateAndSend("TP", "1")) {
				return false;
			}
			if (!encapsulateAndSend("CT", "60")) {
				return false;
			}
			if (!encapsulateAndSend("GI", gateway_IPAddress)) {
				return false;
			}
			if (!encapsulateAndSend("NM", netmask_IPAddress)) {
				return false;
			}
			status.setText("Setting up serial port configuration...");
			
			// Serial-side frames also carry fixed values, not taken from the form.
			if (!encapsulateAndSend("BR", "3")) {
				return false;
			}
			if (!encapsulateAndSend("PR", "0")) {
				return false;
			}
			if (!encapsulateAndSend("BB", "1")) {
				return false;
			}
			if (!encapsulateAndSend("FC", "0")) {
				return false;
			}
			if (!encapsulateAndSend("RC", "0")) {
				return false;
			}
			if (!encapsulateAndSend("SE", "0")) {
				return false;
			}
			
			status.setText("Exiting...");
			// The restart frame goes last and its reply does not decide the outcome, so reaching
			// it with every earlier frame acknowledged means success.
			if (!sendRestartCmd()) {
				return false;
			}
			return true;
		}
		
		/*@ Returns a string that has the same value as addrField but is formatted so that it has 
		 * exactly 3 digits. The value of addrField is assumed to be 3 digits or less. 
		 * This means that the ip address should be formatted as 000.000.000.000 */
		private String ipFormat(String addrField)
		{
			// Same padding as the outer ipFormat, so 0 becomes 000.
			while(addrField.length() < 3)
				addrField = "0" + addrField;
			return addrField;
		}
			
		private boolean encapsulateAndSend(String command, String inputData)
		{
			// A null value means nothing to send and counts as success.
			if (inputData == null) return true;
			// After Cancel, no more bytes go to the port and the setup fails.
			if (cancelled) return false;
			byte cr = (byte)0x0D;
			byte STX = (byte)0x02, ID = (byte)'S';
			// Created before the frame is written, which attaches its SnoopLoop to the port's
			// input; the wait itself begins only when the thread is started below.
			RxStream rx = new RxStream(2000);
			
			try {
				// Each write failure is only printed and the next write is still tried, so whether
				// an acknowledgement arrives decides the result.
				sp.setTimeoutRx(1000);
			} catch (IOException e) {
				System.err.println(e + " 72p");
			}
			try {
				sp.putByte(STX);	//STX
			} catch (IOException e) {
				System.err.println(e + " 72q");
			}
			try {
				sp.putByte(ID);
			} catch (IOException e) {
				System.err.println(e + " 72r");
			}
			try {
				sp.putString(command);
			} catch (IOException e) {
				System.err.println(e + " 72s");
			}
			try {
				sp.putString(inputData);
			} catch (IOException e) {
				System.err.println(e + " 72t");
			}
			try {
				sp.putByte(cr);
			} catch (IOException e) {
				System.err.println(e + " 72u");
			}
			
			rx.setDaemon(true);
			rx.start();

			// wait for the cmnd (rx) thread to finish
			while(rx.isAlive())
				;
			// The loop above spins until the reply thread ends, after the reply or its timeout, so
			// its success flag is read only once final.
			if (!rx.success) return false;
			return true;
		}
		
		/**
		 * Sends STX, an ID byte and CR, then waits for the reply thread to finish. It returns true
		 * whatever the reply was, so a missing acknowledgement here does not fail the setup; after
		 * Cancel it sends nothing and returns false.
		 */
		private boolean sendRestartCmd()
		{
			if (cancelled) return false;
			byte cr = (byte)0x0D;
			// E instead of S marks this frame, and nothing is sent between the ID byte and CR.
			byte STX = (byte)0x02, ID = (byte)'E';
			RxStream rx = new RxStream(2000);
			
			try {
				sp.setTimeoutRx(1000);
			} catch (IOException e) {
				System.err.println(e + " 72v");
			}
			try {
				sp.putByte(STX);	//STX
			} catch (IOException e) {
				System.err.println(e + " 72w");
			}
			try {
				sp.putByte(ID);
			} catch (IOException e) {
				System.err.println(e + " 72x");		}
			try {
				sp.putByte(cr);
			} catch (IOException e) {
				System.err.println(e + " 72y");
			}
			
			rx.setDaemon(true);
			rx.start();

			// wait for the cmnd (rx) thread to finish
			while(rx.isAlive())
				;
			return true;
		}
		
		
	
		/**
		 * Runs one wait for the acknowledgement on its own thread. The sender busy-waits on
		 * isAlive and then reads success.
		 */
		class RxStream extends Thread implements SnoopLoopListener
		{
			/**
			 * Stays null if creating the stream fails. run then throws on spy, and its catch sets
			 * success false.
			 */
			protected SnoopLoop spy = null;
			protected boolean success = false;

			int tmo = 10000;

			RxStream(int timeout)
			{
				tmo = timeout;
				try {
					// Wraps the shared serial port in the library's input streams, with this
					// object as listener.
					spy = new SnoopLoop(this, new SnoopInputStream(new SerInputStream(sp)), 100);
				} catch (IOException e) {
					System.err.println(e + " 72z");
				}
			}
			/**
			 * Incoming data is not handled here; only waitFor decides the outcome.
			 */
			public void snoopLoopEvent(byte[] streamData, int cnt)
			{
			}
			public void run()
			{
				boolean discardFlag = false;
				try {
					spy.setDataDiscard(discardFlag);

					// wait for the acknowledgement: STX followed by 'A'
					byte[] ack = new byte[2];

					// The reply pattern is the two bytes STX and 'A' turned into a String for
					// waitFor.
					ack[0] = 0x02;
					ack[1] = 'A';
					// A positive status counts as acknowledged; zero or negative is reported as a
					// timeout.
					int stat = spy.waitFor(new String(ack), tmo);
					if(stat > 0) {
						success = true;
					} else {
						System.err.println("Timeout (03)");
						success = false;
					}
				} catch (Exception e) {
					// Any exception, including one caused by a null spy, is treated as no
					// acknowledgement.
					System.err.println(e);
					success = false;
				}
			}
		}	
	}
}
