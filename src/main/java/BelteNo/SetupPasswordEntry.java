package BelteNo;

import TorviVia.PaceFonts;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks for the XR5's password before a setup is sent. The caller packs and shows it. The unit keeps
 * 8 characters, so blanks that pad a shorter password are not asked for.
 */
public class SetupPasswordEntry extends JDialog implements ActionListener, PaceFonts {
	private String password;
	private String entered = "";
	private JPasswordField field = new JPasswordField(10);
	private JButton okButton = new JButton("OK"), cancelButton = new JButton("Cancel");

	public SetupPasswordEntry(JFrame parent, String password){
		super(parent, "XR5 Password");
		this.password = password;
		JPanel fieldPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fieldPane.setBackground(PACE_TAN);
		JLabel label = new JLabel("This XR5 has a password. Password: ");
		label.setFont(PACE_STD);
		fieldPane.add(label);
		fieldPane.add(field);
		JPanel buttonPane = new JPanel();
		buttonPane.setBackground(PACE_TAN);
		buttonPane.add(okButton);
		buttonPane.add(cancelButton);
		getContentPane().add(fieldPane);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		field.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	public void actionPerformed(ActionEvent e){
		if(e.getSource() != cancelButton)
			entered = new String(field.getPassword());
		setVisible(false);
		dispose();
	}

	/** What was entered; "" when cancelled. */
	public String getEnteredPassword(){
		return entered;
	}

	public boolean getSuccessState(){
		return entered.equals(password.trim());
	}
}
