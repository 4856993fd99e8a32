/*
 * Edits the saved settings of one network port in a modal Swing dialog and can then push those
 * settings to a network module over a serial port. The constructor reads three flags from
 * secOpt.xsf and every line of etherset.xsf, where each port takes eight lines, fills the fields
 * from the chosen port's block and blocks in setVisible until the dialog closes. OK validates the
 * fields, replaces that port's eight lines in the in-memory copy, rewrites the whole file and, if
 * asked, opens the inner status dialog. That dialog runs a worker thread that reconfigures the
 * port, sends one framed command per setting, waits for each reply on an RxStream thread, then
 * restores the port settings and closes. The host, gateway and netmask panels are shown only when
 * the second flag is set, but their fields are loaded, validated and saved either way.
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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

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
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class ExistingEthernetSetup extends JDialog implements ActionListener
{
	/**
	 * The handler compares event sources against these buttons, so they must be the same instances
	 * that were added to the button pane.
	 */
	private JButton okButton, cancelButton;
	/**
	 * Serial port used for setting up the module; it may be null, and OK then only reports that
	 * the port is inactive.
	 */
	private SerialPortLocal sp;

	/** parent frame for dialog */
	private JFrame parent;

	/**
	 * The port's display name, saved as the first of its eight lines.
	 */
	protected JTextField name;
	
	/**
	 * Only one of the two can be selected because they share a ButtonGroup; slave is saved as
	 * "slave" and anything else as "master".
	 */
	protected JRadioButton slave, master;

	protected JTextField xr5_IPAddress1, xr5_IPAddress2, xr5_IPAddress3, xr5_IPAddress4, xr5_PortNumber;

	protected JTextField dest_IPAddress1, dest_IPAddress2, dest_IPAddress3, dest_IPAddress4, dest_PortNumber;

	protected JTextField gateway_IPaddress1, gateway_IPaddress2, gateway_IPaddress3, gateway_IPaddress4;

	protected JTextField netmask_IPaddress1, netmask_IPaddress2, netmask_IPaddress3, netmask_IPaddress4;
	
	/**
	 * Second boolean of secOpt.xsf; it decides whether the three host panels are added to the
	 * dialog.
	 */
	private boolean advancedNetworking;
	
	/**
	 * Third boolean of secOpt.xsf, read and written in the same stream order as the other flags.
	 */
	private boolean dialupMenu;
	
	/**
	 * Plain text file of port blocks, eight lines per port, read in the constructor and rewritten
	 * in full by writeEthernetFile.
	 */
	private File init = new File(System.getProperty("user.home")+
							System.getProperty("file.separator")+ "Pace"+
							System.getProperty("file.separator")+"System"+
							System.getProperty("file.separator")+"etherset.xsf");

	/**
	 * Holds three booleans written by an ObjectOutputStream; the order of reads and writes must
	 * stay the same or the read fails.
	 */
	private File securityOptionsFile = new File(System.getProperty("user.home") +
			System.getProperty("file.separator") + "Pace" + System.getProperty("file.separator") + "System" +
			System.getProperty("file.separator") + "secOpt.xsf");
	
	/**
	 * Every line of etherset.xsf as a String, in file order; writeEthernetFile replaces one block
	 * and writes the whole list back.
	 */
	private ArrayList oldFileContents = new ArrayList();
	
	/**
	 * Index of the port being edited, not a line number; writeEthernetFile multiplies it by 8 and
	 * the table update uses it as the row.
	 */
	private int offset = 0;
	
	/**
	 * Holds the table whose column 0 shows the port names; the worker updates the edited row
	 * there.
	 */
	private EthernetNetworkList list;
	
	//Constants for the GUI 
	private Color tan = PaceFonts.PACE_TAN;	//Pace tan color 
	private Font std = PaceFonts.PACE_STD;	//Pace Standard Font


	/**
	 * The offset parameter is the port index; the constructor later reassigns the parameter, not
	 * this field.
	 */
	public ExistingEthernetSetup(JFrame parent, EthernetNetworkList list, SerialPortLocal sp, int offset)
	{
		super(parent, "Modify Network Port", true);

		this.sp = sp;
		
		this.parent = parent;
		
		this.offset = offset;
		
		this.list = list;
		
		//Grab the security options file
		if (securityOptionsFile.exists())
		{
			// Three booleans are read in write order; the first is read only to move past it.
			try (FileInputStream f = new FileInputStream(securityOptionsFile); ObjectInputStream in = new ObjectInputStream(f))
			{
				in.readBoolean();
				advancedNetworking = in.readBoolean();
				
				dialupMenu = in.readBoolean();
			}
			catch(Exception e)
			{
				// Any read failure, such as a short or differently formatted file, lands here: the
				// file is deleted and both flags fall back to false. The next construction then
				// takes the else branch and recreates the file.
				JOptionPane.showMessageDialog(this, "Port | Options have changed with this version of LogXR. \n" +
						"Please select your preferences.", "Information",
						JOptionPane.INFORMATION_MESSAGE);
				
				securityOptionsFile.delete();
				
				advancedNetworking = false;
				
				dialupMenu = false;
				
				e.printStackTrace();
			}
		}
		else//If the file doesn't exist, create one with default values
		{
			//Start off with the advanced options locked
			advancedNetworking = false; 
			
			dialupMenu = false;
			
			try
			{
				// Writes three false values in the same order the reading branch expects them; if
				// this fails, the error is only logged and the defaults stay in force.
				securityOptionsFile.createNewFile();
				
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(securityOptionsFile));
				
				out.writeBoolean(false);
				out.writeBoolean(advancedNetworking);
				
				out.writeBoolean(dialupMenu);
				
				out.flush();
				out.close();
			}
			catch(IOException e)
			{
				System.err.println(e);
			}
		}
		
		// The main panel stacks its sections vertically on the content pane's center, while the
		// buttons go to the south.
		JPanel messagePane = new JPanel();		//Main panel of dialog
		BoxLayout messageLayout = new BoxLayout(messagePane,BoxLayout.Y_AXIS);
		messagePane.setLayout(messageLayout);
		messagePane.setBackground(tan);
		getContentPane().add(messagePane);

		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		namePanel.setBackground(tan);
		messagePane.add(namePanel);
		JPanel connectionNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		connectionNamePanel.setBackground(tan);
		connectionNamePanel.setBorder(BorderFactory.createEmptyBorder(10,0,10,10));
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
		BoxLayout connectionTypeLayout = new BoxLayout(connectionTypePanel,BoxLayout.Y_AXIS);
		connectionTypePanel.setLayout(connectionTypeLayout);
		connectionTypePanel.setBackground(tan);
		connectionTypePanel.setBorder(new TitledBorder(new EtchedBorder(), "Mode"));
		slave = new JRadioButton("Normal");
		slave.setBackground(tan);
		slave.setFont(std);
		slave.addActionListener(this);
		connectionTypePanel.add(slave);
		master = new JRadioButton("Single Host");
		master.setBackground(tan);
		master.setFont(std);
		master.addActionListener(this);
		// Master starts selected, and the value read from the file later overrides it.
		master.setSelected(true);
		connectionTypePanel.add(master);
		ButtonGroup group = new ButtonGroup();
		group.add(slave);
		group.add(master);

		JPanel nodePanel = new JPanel();
		BoxLayout nodeLayout = new BoxLayout(nodePanel,BoxLayout.Y_AXIS);
		nodePanel.setLayout(nodeLayout);	
		nodePanel.setBackground(tan);
		nodePanel.setBorder(new TitledBorder(new EtchedBorder(), "DS100 Network Parameters"));
		messagePane.add(nodePanel);
		
		JPanel ipPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		ipPanel.setBackground(tan);
		nodePanel.add(ipPanel);
		JLabel xr5Node = new JLabel("IP Address: ");
		xr5Node.setBackground(tan);
		xr5Node.setFont(std);
		ipPanel.add(xr5Node);
		
		// Each octet field starts at "000" and keeps that value if loading stops early on a
		// corrupt address.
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
		xr5_PortNumber.setText("2048");
		xr5_PortNumber.setBackground(Color.white);			
		xr5_PortNumber.setFont(std);
		ipPanel2.add(xr5_PortNumber);

		JPanel nodePanel2 = new JPanel();
		BoxLayout nodeLayout2 = new BoxLayout(nodePanel2,BoxLayout.Y_AXIS);
		nodePanel2.setLayout(nodeLayout2);	
		nodePanel2.setBackground(tan);
		nodePanel2.setBorder(new TitledBorder(new EtchedBorder(), "Host Network Parameters"));
		// The host panels are attached only when the flag is set; their fields exist in both
		// cases, so the later loading, enabling and validation code never meets a null field.
		if (advancedNetworking) messagePane.add(nodePanel2);
		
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
		// Same rule as the host panel: the gateway fields are always created, but they are shown
		// only when the flag is set.
		if (advancedNetworking) messagePane.add(nodePanel3);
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
		
		JPanel nodePanel4 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		nodePanel4.setBackground(tan);
		nodePanel4.setBorder(new TitledBorder(new EtchedBorder(), "Host Netmask"));
		// The netmask panel follows the same rule as the other two host panels.
		if (advancedNetworking) messagePane.add(nodePanel4);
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
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		buttonPane.add(okButton = new JButton("   OK   "));
		okButton.setBackground(tan);
		buttonPane.add(cancelButton = new JButton(" Cancel "));
		cancelButton.setBackground(tan);
		// Placed in the south region, while messagePane sits in the default center region.
		getContentPane().add(buttonPane,BorderLayout.SOUTH);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		try
		{
			// If the file is missing or cannot be read, the error is logged and the list stays
			// empty, so the first get below throws IndexOutOfBoundsException out of the
			// constructor.
			BufferedReader in = new BufferedReader(new FileReader(init));
			String line = null;
			while((line = in.readLine())!= null)
				oldFileContents.add(line);

			in.close();
		}
		catch (IOException e)
		{
			System.err.println(e + " 67");
		}
		oldFileContents.trimToSize();

		// each port occupies 8 lines in the file
		offset = 8*offset;

		// put old contents in dialog boxes.
		name.setText((String)oldFileContents.get(offset));
		
		// A type line counts as slave only if it begins with "slave"; any other text selects
		// master mode. In slave mode, the host, gateway and netmask fields start disabled, just as
		// when the slave button is clicked.
		if(((String)oldFileContents.get(offset+1)).startsWith("slave"))
		{
			slave.setSelected(true);
			master.setSelected(false);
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
		}
		else // master
		{
			slave.setSelected(false);
			master.setSelected(true);
		}

		// Port numbers are copied as they are, with no check; they are validated only when OK is
		// pressed.
		xr5_PortNumber.setText((String)oldFileContents.get(offset+3));
		dest_PortNumber.setText((String)oldFileContents.get(offset+5));

		// The four addresses are checked in order. The first one that fails shows a message and
		// returns before the dialog is made visible, and later addresses keep their "000"
		// defaults.
		if(!fillAddressFields(((String)oldFileContents.get(offset+2)), xr5_IPAddress1, xr5_IPAddress2, xr5_IPAddress3, xr5_IPAddress4))
		{
			JOptionPane.showMessageDialog(parent, "etherset.xsf has been corrupted.","Information",JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		if(!fillAddressFields(((String)oldFileContents.get(offset+4)), dest_IPAddress1, dest_IPAddress2, dest_IPAddress3, dest_IPAddress4))
		{
			JOptionPane.showMessageDialog(parent, "etherset.xsf has been corrupted.","Information",JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		if(!fillAddressFields(((String)oldFileContents.get(offset+6)), gateway_IPaddress1, gateway_IPaddress2, gateway_IPaddress3, gateway_IPaddress4))
		{
			JOptionPane.showMessageDialog(parent, "etherset.xsf has been corrupted.","Information",JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		if(!fillAddressFields(((String)oldFileContents.get(offset+7)), netmask_IPaddress1, netmask_IPaddress2, netmask_IPaddress3, netmask_IPaddress4))
		{
			JOptionPane.showMessageDialog(parent, "etherset.xsf has been corrupted.","Information",JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// The rest runs only when all four addresses parsed.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The preferred size is taken before pack and centres the dialog over the parent. For
		// example, a frame of 800x600 at (100,50) and a dialog of 400x300 give (300,200).
		Dimension dlgSize = this.getPreferredSize();		//Dim dialog to size of objects
		Dimension frmSize = parent.getSize();			//Dim parent frame size
		Point loc = parent.getLocation();//Location of dialog to center of parent frame
		this.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		this.setModal(true);
		this.pack();
		// The dialog is modal, so this call blocks until one of the buttons disposes it.
		this.setVisible(true);

	}// end constructor 

	/** Fill the four text fields with the parts of the given address. */
	private boolean fillAddressFields(String address, JTextField field1, JTextField field2, JTextField field3, JTextField field4)
	{
		// check the address for legitimate form

		int numberOfDecimals = 0;
		// Counts every '.' character; exactly three are needed before the fixed positions below
		// are read.
		for(int i = 0; i < address.length(); i++)
		{
			if(address.charAt(i) == '.')
				numberOfDecimals++;
		}

		if(numberOfDecimals != 3) return false;

		try
		{
			Integer.parseInt(address.substring(0,3));
			Integer.parseInt(address.substring(4,7));
			Integer.parseInt(address.substring(8,11));
			Integer.parseInt(address.substring(12));

			field1.setText(address.substring(0,3));
			field2.setText(address.substring(4,7));
			field3.setText(address.substring(8,11));
			field4.setText(address.substring(12));
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Handles the OK and Cancel buttons and both mode buttons; this dialog is registered as the
	 * listener on each of them.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{	
			if(!slave.isSelected() && !master.isSelected())
			{
				JOptionPane.showMessageDialog(parent, "Select a type.","Information",JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// A failed validation or save leaves the dialog open so the user can correct the
			// fields; the file has then not been changed.
			if(!writeEthernetFile()) return;

			if((JOptionPane.showConfirmDialog(parent, 
							"Would you like LogXR to configure a DS100 Network Module for this port now?\n" +
							"(The module must be ready " +
							"(setup button pressed) and connected to the serial " + 
							"(com) port).","Information",JOptionPane.YES_NO_OPTION)== JOptionPane.YES_OPTION))
			{
				// implement the setup
				if(sp != null)
				{
					// The status dialog is modal and blocks inside its constructor until the
					// worker closes it or the user presses Cancel; only after that is its result
					// read. The settings are already saved whatever the outcome.
					EthernetUnitSetupMessageWindow win = new EthernetUnitSetupMessageWindow(parent, this, sp);
					
					if(!win.getSuccessState())
					{
						JOptionPane.showMessageDialog(parent, 
								"Failed to setup DS100. Check to see if unit is connected to correct port and its " +
								"setup button has been pressed.\n" +
								"The connection information has been saved.",
								"Information",
								JOptionPane.INFORMATION_MESSAGE);
					}
					else
						JOptionPane.showMessageDialog(parent, "DS100 is ready.","Information",JOptionPane.INFORMATION_MESSAGE);
				}
				else
					JOptionPane.showMessageDialog(parent, "The current serial port is not active. Cannot set up the " + 
							"DS100.","Information",JOptionPane.INFORMATION_MESSAGE);
			}

			// The dialog is closed after the save, whether or not the module was set up.
			setVisible(false);
			dispose();
			getContentPane().removeAll();
		}
		else if (e.getSource() == cancelButton)
		{
			// dispose of dialog
			setVisible(false);
			dispose();
			getContentPane().removeAll();
		}
		else if (e.getSource() == slave)
		{
			// Disabling leaves the fields' text in place, and writeEthernetFile still validates
			// and saves them in slave mode.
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
		}
		else if (e.getSource() == master)
		{
			// Master mode makes the host, gateway and netmask fields editable again.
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
	
	/** Write the etherset.xsf file with the new user selections. */
	private boolean writeEthernetFile()
	{
		// check for numberical entries in all fields.
		
		try
		{
			// IP addresses must be in the range 0-255 and Port addresses
			// must be in the range 0-65535. Address parts are one to three digits and port numbers
			// digits only, so no sign or extra leading zero breaks the layout fillAddressFields reads.
			
			if(!xr5_IPAddress1.getText().matches("\\d{1,3}") || Integer.parseInt(xr5_IPAddress1.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!xr5_IPAddress2.getText().matches("\\d{1,3}") || Integer.parseInt(xr5_IPAddress2.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!xr5_IPAddress3.getText().matches("\\d{1,3}") || Integer.parseInt(xr5_IPAddress3.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!xr5_IPAddress4.getText().matches("\\d{1,3}") || Integer.parseInt(xr5_IPAddress4.getText()) > 255)
				throw new Exception("Number out of range.");
			
			// "\d+" accepts any length of digits. A text like "70000" passes the pattern and fails
			// the 65535 check, and a very long digit string makes parseInt throw
			// NumberFormatException; both land in the catch.
			if(!xr5_PortNumber.getText().matches("\\d+") || Integer.parseInt(xr5_PortNumber.getText()) > 65535)
				throw new Exception("Number out of range.");
			
			if(!dest_IPAddress1.getText().matches("\\d{1,3}") || Integer.parseInt(dest_IPAddress1.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!dest_IPAddress2.getText().matches("\\d{1,3}") || Integer.parseInt(dest_IPAddress2.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!dest_IPAddress3.getText().matches("\\d{1,3}") || Integer.parseInt(dest_IPAddress3.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!dest_IPAddress4.getText().matches("\\d{1,3}") || Integer.parseInt(dest_IPAddress4.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!dest_PortNumber.getText().matches("\\d+") || Integer.parseInt(dest_PortNumber.getText()) > 65535)
				throw new Exception("Number out of range.");
			
			if(!gateway_IPaddress1.getText().matches("\\d{1,3}") || Integer.parseInt(gateway_IPaddress1.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!gateway_IPaddress2.getText().matches("\\d{1,3}") || Integer.parseInt(gateway_IPaddress2.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!gateway_IPaddress3.getText().matches("\\d{1,3}") || Integer.parseInt(gateway_IPaddress3.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!gateway_IPaddress4.getText().matches("\\d{1,3}") || Integer.parseInt(gateway_IPaddress4.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!netmask_IPaddress1.getText().matches("\\d{1,3}") || Integer.parseInt(netmask_IPaddress1.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!netmask_IPaddress2.getText().matches("\\d{1,3}") || Integer.parseInt(netmask_IPaddress2.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!netmask_IPaddress3.getText().matches("\\d{1,3}") || Integer.parseInt(netmask_IPaddress3.getText()) > 255)
				throw new Exception("Number out of range.");
			
			if(!netmask_IPaddress4.getText().matches("\\d{1,3}") || Integer.parseInt(netmask_IPaddress4.getText()) > 255)
				throw new Exception("Number out of range.");
		}
		catch(Exception e)
		{
			// Empty or non-digit text and the explicit range throws all end here, and nothing is
			// written.
			System.err.println(e);
			JOptionPane.showMessageDialog(parent, "Entered parameters must be numbers only. IP addresses must be in range of\n0-255 and " +
					"port numbers in the range of 0-65535.", "Error",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// ipFormat pads each part to three digits so the saved line matches the fixed positions
		// that fillAddressFields reads back.
		String xr5_IPAddress = ipFormat(xr5_IPAddress1.getText())+"."+
		ipFormat(xr5_IPAddress2.getText())+"."+
		ipFormat(xr5_IPAddress3.getText())+"."+
		ipFormat(xr5_IPAddress4.getText());
		
		// Port numbers are saved as typed, without padding, since the constructor reads them back
		// as whole lines.
		String xr5_PortNum = xr5_PortNumber.getText();
		
		String dest_IPAddress = ipFormat(dest_IPAddress1.getText())+"."+
		ipFormat(dest_IPAddress2.getText())+"."+
		ipFormat(dest_IPAddress3.getText())+"."+
		ipFormat(dest_IPAddress4.getText());
		
		String dest_PortNum = dest_PortNumber.getText();
		
		String gateway_IPAddress = ipFormat(gateway_IPaddress1.getText())+"."+
		ipFormat(gateway_IPaddress2.getText())+"."+ipFormat(gateway_IPaddress3.getText())+"."+ipFormat(gateway_IPaddress4.getText());
		
		String netmask_IPAddress = ipFormat(netmask_IPaddress1.getText())+"."+
		ipFormat(netmask_IPaddress2.getText())+"."+
		ipFormat(netmask_IPaddress3.getText())+"."+
		ipFormat(netmask_IPaddress4.getText());

		// This local shadows the init field but points to the same path.
		File init = new File(System.getProperty("user.home")+
				System.getProperty("file.separator")+"Pace"+
				System.getProperty("file.separator")+"System"+
				System.getProperty("file.separator")+"etherset.xsf");

		// If the file cannot be created, the error is only logged; the FileWriter below then
		// reports its own failure through the catch.
		if(!init.exists())
		{
			try
			{
				init.createNewFile();
			}
			catch (IOException e)
			{
				System.err.println(e + " 68");
			}
		}

		// The mode is saved as the word that the constructor's startsWith("slave") test reads
		// back.
		String type;
		if(slave.isSelected()) type="slave";
		else type="master";

		// The field offset is the port index, so index 2 replaces list entries 16 to 23. These
		// entries exist because the constructor already read them.
		oldFileContents.set((offset*8+0), name.getText());
		oldFileContents.set((offset*8+1), type);
		oldFileContents.set((offset*8+2), xr5_IPAddress);
		oldFileContents.set((offset*8+3), xr5_PortNum);
		oldFileContents.set((offset*8+4), dest_IPAddress);
		oldFileContents.set((offset*8+5), dest_PortNum);
		oldFileContents.set((offset*8+6), gateway_IPAddress);
		oldFileContents.set((offset*8+7), netmask_IPAddress);

		long size = init.length();	// in bytes

		try
		{
			// The whole list is written back, so the lines of other ports stay as they were read.
			// A write failure is reported and returns false, so the dialog stays open.
			BufferedWriter writer = new BufferedWriter(new FileWriter(init));

			// Each entry is followed by the platform line separator, so the file keeps one value
			// per line for BufferedReader.readLine.
			for(int i = 0; i < oldFileContents.size(); i++)
			{
				writer.write(oldFileContents.get(i).toString());
				writer.newLine();
			}

			writer.flush();
			writer.close();
		}
		catch(IOException e)
		{
			System.err.println(e + " 69");
			JOptionPane.showMessageDialog(parent, "The connection information could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}


	/**
	 * Left-pads with zeros to three characters and returns longer strings unchanged. For example,
	 * "7" becomes "007" and "42" becomes "042".
	 */
	private String ipFormat(String addrField)
	{
		for(; addrField.length() < 3;)
			addrField = "0" + addrField;

		return addrField;
	}

	/**
	 * Modal progress dialog whose constructor starts the worker thread. The worker reads the outer
	 * dialog's fields, offset and list directly, and mainSetup is used for the mode button.
	 */
	public class EthernetUnitSetupMessageWindow extends JDialog implements ActionListener, Runnable
	{
		private JButton cancelButton;
		private SerialPortLocal sp;

		/** parent frame for dialog */
		private JFrame parent;

		private ExistingEthernetSetup mainSetup; 

		private JLabel status;

		/**
		 * Set by the worker from implementSetup; the outer dialog reads it after this modal
		 * dialog's constructor returns.
		 */
		private boolean success = false;

		/**
		 * Volatile because the event thread sets it on Cancel and the worker thread polls it
		 * before the wait, before each command and before the restart.
		 */
		private volatile boolean cancelled = false;

		private String comport;

		public boolean getSuccessState()
		{
			return success;
		}

		public EthernetUnitSetupMessageWindow(JFrame parent, ExistingEthernetSetup mainSetup, SerialPortLocal sp)
		{
			super(parent, "Setting Up the DS100", true);

			this.parent = parent;

			this.sp = sp;

			this.mainSetup = mainSetup;

			// The sp argument must be non-null here; actionPerformed checks this before creating
			// the dialog.
			comport = sp.getPortName();

			JPanel messagePane = new JPanel(new FlowLayout(FlowLayout.LEFT));
			messagePane.setBackground(tan);
			getContentPane().add(messagePane);

			JLabel label = new JLabel("Status: ");
			label.setBackground(tan);
			label.setFont(std);
			messagePane.add(label);

			status = new JLabel("Establishing connection...                                    ");
			status.setBackground(tan);
			status.setFont(std);
			messagePane.add(status);

			JPanel buttonPane = new JPanel();
			buttonPane.setBackground(tan);
			buttonPane.setBorder(new EtchedBorder());
			buttonPane.add(cancelButton = new JButton(" Cancel "));
			cancelButton.setBackground(tan);
			getContentPane().add(buttonPane,BorderLayout.SOUTH);

			cancelButton.addActionListener(this);

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			Dimension dlgSize = this.getPreferredSize();		//Dim dialog to size of objects
			Dimension frmSize = parent.getSize();			//Dim parent frame size
			Point loc = parent.getLocation();//Location of dialog to center of parent frame
			this.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
			this.setModal(true);
			this.pack();

			// The worker is started before setVisible(true), because setVisible blocks this
			// constructor on a modal dialog. It is a daemon thread, so it does not keep the JVM
			// running.
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();

			this.setVisible(true);
		}

		public void run()
		{
			// The outcome is recorded first, and the port settings are restored after every path
			// through implementSetup, including failure and Cancel.
			success = implementSetup();

			// restore the serial port settings
			try
			{
				SerialConfig serCfg = sp.getConfig(); //get current port parameters

				// These are the same settings implementSetup applies except for the bit-rate code,
				// which is 7 here and 9 there.
				serCfg.setBitRate(7);
				serCfg.setHandshake(0);
				serCfg.setParity(0);
				serCfg.setDataBits( 3);
				serCfg.setStopBits(0);

				sp.configure(serCfg);
			}
			catch(IOException e)
			{
				System.err.println(e + " 70");
			}

			// close the status window
			setVisible(false);
			dispose();
			getContentPane().removeAll();
		}

		/**
		 * Cancel closes the dialog at once. The worker stops at its next cancelled check and then
		 * still restores the port in run.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if(e.getSource() == cancelButton)
			{
				// the setup thread sends nothing more and then restores the port
				cancelled = true;
				setVisible(false);
				dispose();
				getContentPane().removeAll();
			}
		}

		private boolean implementSetup()
		{
			try
			{
				// Waits one second before doing anything else; an interrupt only shortens the
				// wait.
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {}

			//update the list box that shows the ethernet table, on the event thread
			SwingUtilities.invokeLater(new Runnable()
			{
				// The row is the port index held in the outer offset field, and column 0 gets the
				// name just typed. The update is posted before the cancel check, so it happens
				// even after Cancel.
				public void run()
				{
					list.table.setValueAt(name.getText(), offset, 0);
				}
			});

			if(cancelled)
				return false;

			// configure the serial port for talking to the DS100
			try
			{
				// Switches the port to the settings used while talking to the module; a failure is
				// logged and the commands are still sent.
				SerialConfig serCfg = sp.getConfig(); //get current port parameters

				serCfg.setBitRate(9);
				serCfg.setHandshake(0);
				serCfg.setParity(0);
				serCfg.setDataBits( 3);
				serCfg.setStopBits(0);

				sp.configure(serCfg);
			}
			catch(IOException e)
			{
				System.err.println(e + " 71");
			}

			String type;
			// The mode is read from the outer dialog's slave button at the time the worker reaches
			// this line.
			if(mainSetup.slave.isSelected()) type = "slave";
			else type = "master";
			
			try
			{
				// IP addresses must be in the range 0-255 and Port addresses
				// must be in the range 0-65535
				
				if(Integer.parseInt(xr5_IPAddress1.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(xr5_IPAddress2.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(xr5_IPAddress3.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(xr5_IPAddress4.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(xr5_PortNumber.getText()) > 65535)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(dest_IPAddress1.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(dest_IPAddress2.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(dest_IPAddress3.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(dest_IPAddress4.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(dest_PortNumber.getText()) > 65535)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(gateway_IPaddress1.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(gateway_IPaddress2.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(gateway_IPaddress3.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(gateway_IPaddress4.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(netmask_IPaddress1.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(netmask_IPaddress2.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(netmask_IPaddress3.getText()) > 255)
					throw new Exception("Number out of range.");
				
				if(Integer.parseInt(netmask_IPaddress4.getText()) > 255)
					throw new Exception("Number out of range.");
			}
			catch(Exception e)
			{
				// These are the range checks of writeEthernetFile. A failure here returns false
				// before any command is sent, although the serial port has already been
				// reconfigured.
				System.err.println(e);
				JOptionPane.showMessageDialog(parent, "Entered parameters must be numbers only. IP addresses must be in range of\n0-255 and " +
						"port numbers in the range of 0-65535.", "Error",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// Addresses are padded with ipFormat, as in the saved file, so the module receives the
			// same text the file holds.
			String xr5_IPAddress = ipFormat(xr5_IPAddress1.getText())+"."+
			ipFormat(xr5_IPAddress2.getText())+"."+
			ipFormat(xr5_IPAddress3.getText())+"."+
			ipFormat(xr5_IPAddress4.getText());
			
			String xr5_PortNum = xr5_PortNumber.getText();
			
			String dest_IPAddress = ipFormat(dest_IPAddress1.getText())+"."+
			ipFormat(dest_IPAddress2.getText())+"."+
			ipFormat(dest_IPAddress3.getText())+"."+
			ipFormat(dest_IPAddress4.getText());
			
			String dest_PortNum = dest_PortNumber.getText();
			
			String gateway_IPAddress = ipFormat(gateway_IPaddress1.getText())+"."+
			ipFormat(gateway_IPaddress2.getText())+"."+ipFormat(gateway_IPaddress3.getText())+"."+ipFormat(gateway_IPaddress4.getText());
			
			String netmask_IPAddress = ipFormat(netmask_IPaddress1.getText())+"."+
			ipFormat(netmask_IPaddress2.getText())+"."+
			ipFormat(netmask_IPaddress3.getText())+"."+
			ipFormat(netmask_IPaddress4.getText());

			status.setText("Setting up mode...");

			// store the working network mode in the unit
			if(type.equalsIgnoreCase("slave"))
			{
				// Slave mode sends RM with "0" and master mode sends "1".
				if(!encapsulateAndSend("RM","0"))
					return false;
			}
			else
			{
				if(!encapsulateAndSend("RM","1"))
					return false;
			}
			
			status.setText("Setting up IP addresses...");

			// input the DS100 IP address
			if(!encapsulateAndSend("IP",xr5_IPAddress))
				return false;

			// input the destination IP address
			if(!encapsulateAndSend("DI",dest_IPAddress))
				return false;

			// input DS100 IP port number
			if(!encapsulateAndSend("PN",xr5_PortNum))
				return false;

			// input destination IP port number
			if(!encapsulateAndSend("DP",dest_PortNum))
				return false;

			// TP, CT and the serial-side commands below send fixed values that do not depend on
			// the dialog fields.
			if(!encapsulateAndSend("TP","1"))
				return false;
			
			if(!encapsulateAndSend("CT","60"))
				return false;
			
			// Gateway address
			if(!encapsulateAndSend("GI",gateway_IPAddress))
				return false;
			
			// Netmask address
			if(!encapsulateAndSend("NM",netmask_IPAddress))
				return false;

			status.setText("Setting up serial port configuration...");

			if(!encapsulateAndSend("BR","3"))
				return false;

			if(!encapsulateAndSend("PR","0"))
				return false;

			if(!encapsulateAndSend("BB","1"))
				return false;

			if(!encapsulateAndSend("FC","0"))
				return false;

			if(!encapsulateAndSend("RC","0"))
				return false;

			if(!encapsulateAndSend("SE","0"))
				return false;

			status.setText("Exiting...");

			// The restart step yields false only when Cancel was pressed before it; otherwise the
			// setup counts as successful even if no reply comes.
			if(!sendRestartCmd())
				return false;

			return true;
		}

		private String ipFormat(String addrField)
		{
			for(; addrField.length() < 3;)
				addrField = "0" + addrField;

			return addrField;
		}


		/**
		 * Sends one framed command and reports whether the module answered within the RxStream
		 * timeout. Null data counts as success and sends nothing, while Cancel gives false before
		 * anything is sent.
		 */
		private boolean encapsulateAndSend(String command, String inputData)
		{
			if(inputData == null)
				return true;

			if(cancelled)
				return false;

			// The snoop loop is built on the port's input before the bytes go out; its waiting
			// thread is started only after the frame is sent.
			RxStream rx = new RxStream(2000);	// start the receive thread

			try
			{
				// A failure to set the timeout is logged and does not stop the send.
				sp.setTimeoutRx(1000);
			}
			catch (IOException e)
			{
				System.err.println(e + " 72a");
			}

			try
			{
				// The frame is 0x02, 'S', the command, the data and 0x0D. For example,
				// ("PN","2048") sends 0x02 S P N 2 0 4 8 0x0D. Each write logs its own IOException
				// and the next write is still tried.
				sp.putByte((byte)0x02);	//ctrl-b
			}
			catch (IOException e)
			{
				System.err.println(e + " 72b");
			}

			try
			{
				sp.putByte((byte)'S');
			}
			catch (IOException e)
			{
				System.err.println(e + " 72c");
			}

			try
			{
				sp.putString(command);
			}
			catch (IOException e)
			{
				System.err.println(e + " 72d");
			}

			try
			{
				sp.putString(inputData);
			}
			catch (IOException e)
			{
				System.err.println(e + " 72e");
			}

			try
			{
				sp.putByte((byte)0x0D);//return
			}
			catch (IOException e)
			{
				System.err.println(e + " 72f");
			}

			rx.setDaemon(true);
			rx.start();

			// Spins until the receive thread ends, which takes at most about its timeout. Seeing
			// isAlive return false also makes the thread's write to success visible here.
			while (rx.isAlive())
			{}	// wait until timeout or receive has occured

			if (rx.success == false)
				return false;
			else
				return true;

		}	// end of encapsulateAndSend

		/**
		 * Sends 0x02, 'E', carriage return and waits the same way, but returns true whether or not
		 * a reply arrived; after Cancel it sends nothing and returns false.
		 */
		private boolean sendRestartCmd()
		{
			if(cancelled)
				return false;

			RxStream rx = new RxStream(2000);	// start the receive thread

			try
			{
				sp.setTimeoutRx(1000);
			}
			catch (IOException e)
			{
				System.err.println(e + " 72g");
			}

			try
			{
				sp.putByte((byte)0x02);	//ctrl-b
			}
			catch (IOException e)
			{
				System.err.println(e + " 72h");
			}

			try
			{
				sp.putByte((byte)'E');
			}
			catch (IOException e)
			{
				System.err.println(e + " 72i");
			}

			try
			{
				sp.putByte((byte)0x0D);//return
			}
			catch (IOException e)
			{
				System.err.println(e + " 72j");
			}

			// The thread is started only after the frame has been written, as in
			// encapsulateAndSend.
			rx.setDaemon(true);
			rx.start();

			while (rx.isAlive())
			{}	// wait until timeout or receive has occured

			return true;
		}

		/**
		 * One-shot thread that waits for the two-byte reply prefix 0x02 'A' on the serial port and
		 * records whether it arrived in time.
		 */
		class RxStream extends Thread implements SnoopLoopListener
		{
			protected SnoopLoop spy = null;
			protected boolean success = false;
			/**
			 * Replaced by the constructor argument; both callers pass 2000.
			 */
			int tmo = 10000;
			
			RxStream (int timeout)
			{
				tmo = timeout;

				try{
					// If building the stream chain throws, spy stays null, and run then fails
					// inside its try with an exception that sets success to false.
					spy = new SnoopLoop(this, 
							new SnoopInputStream(
									new SerInputStream(sp)), 100);
				}
				catch(IOException e){
					System.err.println(e + " 72k");
				}

			}
			public void run() {
				boolean discardFlag = false;
				try{

					// Passing false to setDataDiscard is kept for every call.
					spy.setDataDiscard(discardFlag);
					byte prefix[];
					prefix = new byte[2];
					prefix[0] = 0x02;
					prefix[1] = (byte) 'A';
					// A positive result from waitFor counts as the prefix found. Zero or less is
					// treated as a timeout, and any exception also leaves success false.
					int result =  spy.waitFor(new String(prefix), tmo);
					if(result > 0) success = true;
					else 
					{
						System.err.println("Timeout (02)");
						success = false;
					}
				}
				catch(Exception e) {
					System.err.println(e);
					success = false;
				}
			}

			/**
			 * Streamed data is not used; only the result of waitFor decides success.
			 */
			public void snoopLoopEvent(byte[] streamData, int cnt) {}

		}	// end of inner class RxStream
	}// end of inner class EthernetUnitSetupMessageWindow
}	// end ExistingEthernetSetup class
