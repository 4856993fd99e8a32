package SyraVel;

import TorviVia.PaceFonts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The ethernet scheduler's window and the start of its thread: it builds the Ethernet_Scheduler
 * (which asks for the log file, or names it itself when startSched is true) and starts it, or
 * closes when no log file was given. Stop ends the scheduler and its collections.
 */
public class Dial_Out_Monitor extends JDialog implements ActionListener {
	private JTextArea text = new JTextArea();
	private JButton stop = new JButton("Stop");

	public Dial_Out_Monitor(JFrame parent, InputStream serialIn, OutputStream serialOut, boolean startSched){
		super(parent, "Ethernet Scheduler", false);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(PaceFonts.PACE_STD);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(520, 300));
		JPanel buttons = new JPanel();
		buttons.setBackground(PaceFonts.PACE_TAN);
		buttons.add(stop);
		stop.addActionListener(this);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// closing the window stops the scheduler as Stop does
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				actionPerformed(null);
			}
		});
		pack();
		setLocationRelativeTo(parent);

		Ethernet_Scheduler scheduler = new Ethernet_Scheduler(this, this, serialIn, serialOut, startSched);
		if(scheduler.getSuccess()){
			setVisible(true);
			scheduler.start();
		} else
			dispose();
	}

	/** Adds text to the window; may be called from any thread. */
	public void appendToDialog(final String message){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				text.append(message);
				text.setCaretPosition(text.getDocument().getLength());
			}
		});
	}

	public void actionPerformed(ActionEvent e){
		Ethernet_Scheduler.stopRunning();
		Scheduler.stopRunning();
		stop.setEnabled(false);
	}
}
