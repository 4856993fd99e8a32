package XR5_StreamCommProgressBar;

import TorviVia.PaceFonts;

import java.awt.BorderLayout;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * One command of the XR5 protocol (run by XR5_Silent_Comm.XR5_Protocol) with a modal progress
 * window whose bar runs to size bytes. The transfer runs on a thread started before the window is
 * shown; the window closes itself when it ends, and then the constructor returns.
 */
public class XR5_Protocol extends JDialog implements Runnable, PaceFonts {
	private InputStream serialIn;
	private OutputStream serialOut;
	private int command;
	private File receiveFile, sendFile;
	private JProgressBar bar;
	private boolean success = false;
	private String response = "";

	public XR5_Protocol(JFrame parent, String title, InputStream serialIn, OutputStream serialOut, int command, File receiveFile, File sendFile, long size){
		super(parent, title, true);
		this.serialIn = serialIn;
		this.serialOut = serialOut;
		this.command = command;
		this.receiveFile = receiveFile;
		this.sendFile = sendFile;

		bar = new JProgressBar(0, (int)Math.min(size, Integer.MAX_VALUE));
		bar.setStringPainted(true);
		bar.setFont(PACE_STD);
		JPanel pane = new JPanel(new BorderLayout());
		pane.setBackground(PACE_TAN);
		pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		pane.add(bar);
		getContentPane().add(pane);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setSize(320, 90);
		setLocationRelativeTo(parent);

		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
		setVisible(true);
	}

	public void run(){
		XR5_Silent_Comm.XR5_Protocol protocol = new XR5_Silent_Comm.XR5_Protocol(serialIn, serialOut, command, receiveFile, sendFile,
				n -> SwingUtilities.invokeLater(() -> bar.setValue((int)Math.min(n, bar.getMaximum()))));
		response = protocol.getResponseString();
		success = protocol.getSuccessState();
		// the window is closed from the event queue once it is showing, so a quick transfer
		// cannot end before setVisible(true) and leave it open
		while(!isVisible()){
			try{
				Thread.sleep(5);
			}catch(InterruptedException e){}
		}
		SwingUtilities.invokeLater(() -> {
			setVisible(false);
			dispose();
		});
	}

	public boolean getSuccessState(){
		return success;
	}

	public String getResponseString(){
		return response;
	}
}
