/*
 * Reads etherset.xsf in the user's Pace/System folder and shows it as a read-only,
 * single-selection table, one row per group of eight lines, of which only the first four become
 * columns. The dialog is modal and shows itself from the constructor, so the caller's code resumes
 * only after it is closed. Modify hands the parent frame, this dialog, the serial port and the
 * selected row index to ExistingEthernetSetup; Close disposes the dialog.
 */
package SyraVel;

import TorviVia.PaceFonts;

import Serialio.SerialPortLocal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog listing the ports of etherset.xsf, eight lines each, one table row a port. Modify
 * edits the selected port; ExistingEthernetSetup writes its new name into the table's first column.
 */
public class EthernetNetworkList extends JDialog implements ActionListener
{
	protected JTable table;
	private JButton modifyButton, closeButton;
	private JFrame parent;
	private SerialPortLocal sp;
	/**
	 * When this file is missing or unreadable, the table is simply empty; a read error is only
	 * printed.
	 */
	private File init = new File(System.getProperty("user.home")+
							System.getProperty("file.separator")+ "Pace"+
							System.getProperty("file.separator")+"System"+
							System.getProperty("file.separator")+"etherset.xsf");

	public EthernetNetworkList(JFrame parent, SerialPortLocal sp)
	{
		super(parent, "Network Ports", true);
		this.parent = parent;
		this.sp = sp;

		ArrayList lines = new ArrayList();
		if (init.exists())
		{
			try
			{
				BufferedReader in = new BufferedReader(new FileReader(init));
				String line = null;
				while((line = in.readLine())!= null)
					lines.add(line);
				in.close();
			}
			catch (IOException e)
			{
				System.err.println(e);
			}
		}
		// Cells refuse editing, so the table changes only through code such as
		// ExistingEthernetSetup.
		DefaultTableModel model = new DefaultTableModel(new String[] {"Name", "Mode", "DS100 Address", "DS100 Port"}, 0)
		{
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		// Only complete groups of eight become rows, and a short tail is dropped: with 17 lines,
		// i=0 and i=8 pass (7<17, 15<17) and i=16 fails (23<17), giving two rows.
		for (int i = 0; i + 7 < lines.size(); i += 8)
			model.addRow(new Object[] {lines.get(i), lines.get(i+1), lines.get(i+2), lines.get(i+3)});
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFont(PaceFonts.PACE_STD);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(480, 160));
		getContentPane().add(scroll);

		JPanel buttonPane = new JPanel();
		buttonPane.setBackground(PaceFonts.PACE_TAN);
		buttonPane.add(modifyButton = new JButton("Modify..."));
		buttonPane.add(closeButton = new JButton("Close"));
		modifyButton.addActionListener(this);
		closeButton.addActionListener(this);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == modifyButton)
		{
			// A row index of -1 means nothing is selected, which would be an invalid index for
			// ExistingEthernetSetup.
			if (table.getSelectedRow() < 0)
			{
				JOptionPane.showMessageDialog(this, "Select a port.", "Information", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			new ExistingEthernetSetup(parent, this, sp, table.getSelectedRow());
		}
		else if (e.getSource() == closeButton)
		{
			setVisible(false);
			dispose();
		}
	}
}
