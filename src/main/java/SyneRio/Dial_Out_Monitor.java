package SyneRio;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialPortLocal;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The dial-up answering window: shows what the modem listener reports and stops it. It starts the
 * listener once the log file is chosen and the modem answered its init line.
 */
public class Dial_Out_Monitor extends JDialog implements ActionListener {
	private JTextArea text = new JTextArea(16, 50);
	private JButton stop = new JButton("Stop");

	public Dial_Out_Monitor(JFrame owner, SerialPortLocal sp, SerInputStream in, SerOutputStream out){
		super(owner, "Dial-up Answering", false);
		text.setEditable(false);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(stop);
		stop.addActionListener(this);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter(){
			public void windowClosed(WindowEvent e){
				BasicModemListener.stopRunning();
			}
		});
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);

		BasicModemListener listener = new BasicModemListener(this, sp, in, out, this);
		if(listener.getSuccessState())
			listener.start();
		else if(text.getText().length() == 0) // no log file chosen or opened
			dispose();
	}

	/** Adds the text to the window; safe from any thread. */
	public void appendToDialog(final String s){
		if(SwingUtilities.isEventDispatchThread()){
			text.append(s);
			text.setCaretPosition(text.getDocument().getLength());
		} else {
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					appendToDialog(s);
				}
			});
		}
	}

	public void actionPerformed(ActionEvent e){
		BasicModemListener.stopRunning();
	}
}
