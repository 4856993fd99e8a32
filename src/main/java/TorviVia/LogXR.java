/*
 * Main window that opens the serial port named by the first program argument and turns menu
 * choices into jobs on it: sending a setup, transferring and unpacking memory, logging a live
 * stream, the ethernet scheduler and dial-up answering. All jobs that need the port first pass
 * portActive, which refuses them while sp is null. The constructor also creates the Pace folders
 * and seeds default settings files. Log Stream alone runs its own reader thread, which it
 * coordinates with the event thread through the volatile streaming flag.
 */
package TorviVia;

import belrivel.PortOptionsDialog;

import BelteNo.SendSetup;

import FileChooser.LogStreamFile;
import FileChooser.SelectDataFile;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import SelleRia.Unpack_All_Data;

import SyraVel.Dial_Out_Monitor;
import SyraVel.EthernetNetworkList;
import SyraVel.NewEthernetSetup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The main window. Its first argument names the serial port that the jobs use.
 */
public class LogXR extends JFrame implements ActionListener {
	private static String pace = System.getProperty("user.home")+System.getProperty("file.separator")+"Pace";
	private static String system = pace+System.getProperty("file.separator")+"System";

	private SerialPortLocal sp;
	private SerInputStream serialIn;
	private SerOutputStream serialOut;
	/**
	 * Written on the event thread and read by the Log Stream reader thread; volatile makes the
	 * reader see the stop.
	 */
	private volatile boolean streaming;
	/** The setup block and the most reading words the status count can name. */
	private static final long MEMORY_SIZE = 1536 + 2*65535;

	protected JMenuItem sendSetup, transferData, openDataFile, logStream, exit;
	protected JMenuItem portOptions, newPort, ports, scheduler, answerCalls;

	public LogXR(String portName){
		super("LogXR " + LogXR_Version.version);
		// The folders are made before seed runs, because seed writes into the System folder.
		new File(system).mkdirs();
		new File(pace+System.getProperty("file.separator")+"Data").mkdirs();
		new File(pace+System.getProperty("file.separator")+"Dial-up Data").mkdirs();
		seed("autoName.xsf", "00001");
		seed("lmodInitfil2.xsf", "ATE0V1S0=1");

		if(portName != null){
			try{
				// If opening fails, sp is set back to null even when it was already assigned, so
				// every port job is refused rather than using a half-opened port.
				sp = new SerialPortLocal(new SerialConfig(portName));
				serialIn = new SerInputStream(sp);
				serialOut = new SerOutputStream(sp);
			}catch(IOException e){
				System.err.println(e);
				sp = null;
			}
		}

		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		sendSetup = item(file, "Send Setup...");
		transferData = item(file, "Transfer Data...");
		openDataFile = item(file, "Open Data File...");
		logStream = item(file, "Log Stream...");
		file.addSeparator();
		exit = item(file, "Exit");
		bar.add(file);
		JMenu port = new JMenu("Port");
		portOptions = item(port, "Options...");
		bar.add(port);
		JMenu network = new JMenu("Network");
		newPort = item(network, "New Port...");
		ports = item(network, "Ports...");
		scheduler = item(network, "Scheduler...");
		bar.add(network);
		JMenu dialup = new JMenu("Dial-up");
		answerCalls = item(dialup, "Answer Calls...");
		bar.add(dialup);
		setJMenuBar(bar);

		getContentPane().setBackground(PaceFonts.PACE_TAN);
		setPreferredSize(new Dimension(640, 400));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * The frame is built and shown on the event thread; -startsched counts only as the second
	 * argument, so a port name must come first.
	 */
	public static void main(final String[] args){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				LogXR frame = new LogXR(args.length > 0 ? args[0] : null);
				frame.setVisible(true);
				if(args.length > 1 && args[1].equals("-startsched"))
					frame.scheduler(true);
			}
		});
	}

	private JMenuItem item(JMenu menu, String text){
		JMenuItem item = new JMenuItem(text);
		// actionPerformed tells items apart by identity, so each item must be the one stored in
		// its field.
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	/** Writes a settings file only when it is missing. */
	private void seed(String name, String text){
		File file = new File(system+System.getProperty("file.separator")+name);
		if(file.exists())
			return;
		try{
			FileWriter writer = new FileWriter(file);
			writer.write(text);
			writer.close();
		}catch(IOException e){System.err.println(e);}
	}

	/** False, after telling the user, when no serial port is open. */
	private boolean portActive(){
		if(sp == null)
			JOptionPane.showMessageDialog(this, "The current serial port is not active.", "Information", JOptionPane.INFORMATION_MESSAGE);
		return sp != null;
	}

	/**
	 * Dispatches on the source item; only the jobs that call portActive check for an open port,
	 * while Options, New Port and Ports open without one.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getSource() == portOptions){
			PortOptionsDialog dialog = new PortOptionsDialog(this);
			dialog.pack();
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		} else if(e.getSource() == newPort){
			new NewEthernetSetup(this, sp);
		} else if(e.getSource() == ports){
			new EthernetNetworkList(this, sp);
		} else if(e.getSource() == scheduler){
			scheduler(false);
		} else if(e.getSource() == answerCalls){
			answerCalls();
		} else if(e.getSource() == sendSetup){
			sendSetup();
		} else if(e.getSource() == transferData){
			transferData();
		} else if(e.getSource() == openDataFile){
			openDataFile();
		} else if(e.getSource() == logStream){
			logStream();
		} else if(e.getSource() == exit){
			System.exit(0);
		}
	}

	/** Network > Scheduler..., or the -startsched argument with startSched true. */
	private void scheduler(boolean startSched){
		if(!portActive())
			return;
		new Dial_Out_Monitor(this, serialIn, serialOut, startSched);
	}

	/** Dial-up > Answer Calls... */
	private void answerCalls(){
		// Fully qualified because the imported Dial_Out_Monitor is the SyraVel ethernet scheduler
		// window.
		if(portActive())
			new SyneRio.Dial_Out_Monitor(this, sp, serialIn, serialOut);
	}

	/** File > Send Setup... */
	private void sendSetup(){
		if(!portActive())
			return;
		JFileChooser chooser = new JFileChooser(pace);
		chooser.setDialogTitle("Send Setup");
		if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		// 1536 bytes is the setup block size; any other length is rejected before the file is
		// read.
		if(file.length() != 1536){
			JOptionPane.showMessageDialog(this, "Incorrect setup file.", "Information", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try{
			new SendSetup(this, Files.readAllBytes(file.toPath()), serialIn, serialOut, true);
		}catch(IOException e){System.err.println(e);}
	}

	/** File > Transfer Data... */
	private void transferData(){
		if(!portActive())
			return;
		File file = new SelectDataFile(this).getDataFile();
		if(file == null)
			return;
		// MEMORY_SIZE passes 132606, the setup block plus 65535 two-byte readings.
		XR5_StreamCommProgressBar.XR5_Protocol transfer = new XR5_StreamCommProgressBar.XR5_Protocol(this, "Transfer Data", serialIn, serialOut, 1, file, null, MEMORY_SIZE);
		if(!transfer.getSuccessState()){
			JOptionPane.showMessageDialog(this, "The data transfer failed.", "Information", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Unpack_All_Data rewrites the same file as text; when the received image is shorter than
		// 1536 bytes it leaves the file as received and reports failure.
		if(new Unpack_All_Data(file, serialIn, serialOut, true, true).getSuccessState())
			JOptionPane.showMessageDialog(this, "Data transferred to "+file.getPath()+".", "Information", JOptionPane.INFORMATION_MESSAGE);
		else
			JOptionPane.showMessageDialog(this, "The data in "+file.getPath()+" could not be unpacked.", "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	/** File > Log Stream... */
	private void logStream(){
		if(!portActive())
			return;
		final File file = new LogStreamFile(this).getLogFile();
		if(file == null)
			return;
		// This request must succeed before reading, since its failure is reported as real-time
		// mode not starting.
		if(!new XR5_Silent_Comm.XR5_Protocol(this, serialIn, serialOut, 21, null, null).getSuccessState()){
			JOptionPane.showMessageDialog(this, "The XR5 did not start real-time mode.", "Information", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Set before the thread starts, so its loop cannot see a stale false and end at once.
		streaming = true;
		Thread reader = new Thread(){
			public void run(){
				SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd H:mm:ss");
				StringBuilder line = new StringBuilder();
				try{
					FileWriter writer = new FileWriter(file, true);
					while(streaming){
						// Polling available() instead of a blocking read lets the loop notice
						// streaming=false within about 10 ms, so join below returns.
						int b = serialIn.available() > 0 ? serialIn.read() : -1;
						if(b < 0){
							Thread.sleep(10);
						} else if(b == '\n'){
							writer.write(time.format(new Date())+", "+line+System.getProperty("line.separator"));
							writer.flush();
							line.setLength(0);
						} else if(b != '\r')
							line.append((char)b);
					}
					// A partial line still in the builder when streaming stops is discarded.
					writer.close();
				}catch(IOException | InterruptedException e){System.err.println(e);}
			}
		};
		reader.start();
		// The modal message blocks the event thread until OK, which is what ends streaming.
		JOptionPane.showMessageDialog(this, "Streaming readings to "+file.getPath()+". Press OK to stop.", "Log Stream", JOptionPane.INFORMATION_MESSAGE);
		streaming = false;
		try{
			// Waiting for the reader ensures the file is closed and the port is no longer read
			// before the next request is sent.
			reader.join();
		}catch(InterruptedException e){System.err.println(e);}
		new XR5_Silent_Comm.XR5_Protocol(this, serialIn, serialOut, 22, null, null);
	}

	private void openDataFile(){
		File file = new SelectDataFile(this, "Open Data File", "Open", "Open data file", 'O').getDataFile();
		if(file == null)
			return;
		try{
			// ISO-8859-1 maps every byte to one character, so any file content can be shown
			// without decoding errors.
			JTextArea text = new JTextArea(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
			text.setEditable(false);
			JScrollPane scroll = new JScrollPane(text);
			scroll.setPreferredSize(new Dimension(600, 400));
			JOptionPane.showMessageDialog(this, scroll, file.getName(), JOptionPane.PLAIN_MESSAGE);
		}catch(IOException e){System.err.println(e);}
	}
}
