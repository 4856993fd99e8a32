/*
 * Drives the Network menu of LogXR: New Port... appends an eight-line record to etherset.xsf and
 * may set up a DS100 through the serial port, whose commands the linked program prints; Ports...
 * lists the records and Modify... rewrites one in place. Every test starts with no etherset.xsf,
 * and end() disposes the window and closes the link, either of which may be null. A record holds
 * the name, slave or master, the unit address and port, the destination address and port, the
 * gateway and the netmask, each address as four three-digit parts.
 */
package SyraVel;

import static org.junit.jupiter.api.Assertions.*;

import TestSupport.Gui;
import TestSupport.StandInLink;

import TorviVia.LogXR;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Network > New Port... and Network > Ports...: the etherset.xsf records and the DS100 set-up. */
class NetworkPortTest {
	private static final File ETHERSET = new File(System.getProperty("user.home"), "Pace/System/etherset.xsf");
	private static final List<String> A = Arrays.asList("A", "slave", "010.000.000.001", "3001", "000.000.000.000", "2048", "000.000.000.000", "000.000.000.000");
	private static final List<String> B = Arrays.asList("B", "master", "010.000.000.002", "4000", "010.000.000.100", "5000", "010.000.000.254", "255.255.255.000");
	private LogXR frame;
	private StandInLink link;

	@BeforeEach
	void clean(){
		ETHERSET.getParentFile().mkdirs();
		ETHERSET.delete();
	}

	@AfterEach
	void end(){
		if(frame != null)
			Gui.now(() -> frame.dispose());
		if(link != null)
			link.close();
	}

	/**
	 * A null port means no serial port, which the DS100 set-up then refuses.
	 */
	private void start(String port){
		Gui.now(() -> frame = new LogXR(port));
	}

	/** Clicks the start window's menu item with that text. */
	private void menu(String text){
		// Casts every menu-bar component to JMenu and clicks matches through Gui.later, keeping
		// the test thread free to wait for the window the item opens.
		for(Component menu : frame.getJMenuBar().getComponents())
			for(Component item : ((JMenu)menu).getMenuComponents())
				if(item instanceof JMenuItem && text.equals(((JMenuItem)item).getText()))
					Gui.later(() -> ((JMenuItem)item).doClick());
	}

	private NewEthernetSetup newPort(){
		// Waits up to 100 × 50 ms for an earlier New Network Port window to close, so waitFor
		// finds the new one.
		for(int i = 0; i < 100 && !Gui.absent("New Network Port"); i++)
			Gui.pause(50);
		menu("New Port...");
		return (NewEthernetSetup)Gui.waitFor("New Network Port");
	}

	private static List<String> lines() throws Exception {
		return Files.readAllLines(ETHERSET.toPath());
	}

	private static void write(List<String> lines) throws Exception {
		Files.write(ETHERSET.toPath(), lines);
	}

	@Test
	void newPortAppendsItsRecordAndConfiguresTheDs100() throws Exception {
		link = StandInLink.pty();
		start(link.programPort);
		NewEthernetSetup dialog = newPort();
		Gui.click(dialog, "OK");
		Gui.answer("You must name the connection.", "OK");
		// A nameless port is refused before anything is written.
		assertFalse(ETHERSET.exists());
		Gui.now(() -> {
			dialog.name.setText("A");
			dialog.xr5_IPAddress1.setText("10");
			dialog.xr5_IPAddress4.setText("1");
			dialog.xr5_PortNumber.setText("3001");
		});
		Gui.click(dialog, "OK");
		Gui.answer("configure a DS100", "Yes");
		Gui.answer("DS100 is ready.", "OK");
		// RM 0 marks a slave; each DS100 setting is printed as one line and restart ends the set.
		assertTrue(link.printed().contains("DS100 RM 0\nDS100 IP 010.000.000.001\nDS100 DI 000.000.000.000\nDS100 PN 3001\n"
				+ "DS100 DP 2048\nDS100 TP 1\nDS100 CT 60\nDS100 GI 000.000.000.000\nDS100 NM 000.000.000.000\n"
				+ "DS100 BR 3\nDS100 PR 0\nDS100 BB 1\nDS100 FC 0\nDS100 RC 0\nDS100 SE 0\nDS100 restart\n"), link.printed());
		assertEquals(A, lines());

		// With the link closed the DS100 set-up fails, yet record C is still appended after A, 16
		// lines in all.
		link.close();
		NewEthernetSetup second = newPort();
		Gui.now(() -> second.name.setText("C"));
		Gui.click(second, "OK");
		Gui.answer("configure a DS100", "Yes");
		Gui.answer("Failed to setup DS100.", "OK");
		assertEquals(16, lines().size());
		assertEquals(A, lines().subList(0, 8));
		assertEquals("C", lines().get(8));
	}

	@Test
	void modifyRewritesOnlyItsPortAndTheListShowsTheNewName() throws Exception {
		List<String> file = new ArrayList<String>(A);
		file.addAll(B);
		// The ninth line does not make a full record, so the list shows only A and B.
		file.add("an unfinished record");
		write(file);
		link = StandInLink.pty();
		start(link.programPort);
		menu("Ports...");
		EthernetNetworkList list = (EthernetNetworkList)Gui.waitFor("Network Ports");
		assertEquals(2, list.table.getRowCount());
		for(int column = 0; column < 4; column++)
			assertEquals(B.get(column), list.table.getValueAt(1, column));

		Gui.now(() -> list.table.setRowSelectionInterval(1, 1));
		Gui.click(list, "Modify...");
		ExistingEthernetSetup edit = (ExistingEthernetSetup)Gui.waitFor("Modify Network Port");
		assertEquals("B", edit.name.getText());
		assertTrue(edit.master.isSelected());
		assertEquals("002", edit.xr5_IPAddress4.getText());
		assertEquals("254", edit.gateway_IPaddress4.getText());
		Gui.now(() -> {
			edit.name.setText("B2");
			edit.xr5_IPAddress4.setText("9");
		});
		Gui.click(edit, "OK");
		Gui.answer("configure a DS100", "Yes");
		Gui.answer("DS100 is ready.", "OK");
		assertEquals("B2", list.table.getValueAt(1, 0));
		// RM 1 marks a master, sent with the new address and B's destination settings.
		assertTrue(link.printed().contains("DS100 RM 1\nDS100 IP 010.000.000.009\nDS100 DI 010.000.000.100\nDS100 PN 4000\nDS100 DP 5000\n"), link.printed());
		// Only B's name and address lines change; A and the trailing line stay as they were.
		List<String> expected = new ArrayList<String>(A);
		expected.addAll(Arrays.asList("B2", "master", "010.000.000.009"));
		expected.addAll(B.subList(3, 8));
		expected.add("an unfinished record");
		assertEquals(expected, lines());
		Gui.click(list, "Close");
	}

	@Test
	void outOfRangeFieldsBlockTheRecordAndNoPortRefusesTheSetup() throws Exception {
		start(null);
		NewEthernetSetup dialog = newPort();
		Gui.now(() -> dialog.name.setText("Edge"));
		JTextField[] fields = {dialog.xr5_IPAddress2, dialog.xr5_PortNumber, dialog.netmask_IPaddress4, dialog.dest_PortNumber};
		// Each field takes a rejected value and then its limit: 256 above 255 for an address part,
		// 65536 above 65535 for a port, a letter, and an empty field.
		String[] rejected = {"256", "65536", "x", ""};
		String[] limits = {"255", "65535", "0", "0"};
		for(int i = 0; i < fields.length; i++){
			JTextField field = fields[i];
			String text = rejected[i];
			Gui.now(() -> field.setText(text));
			Gui.click(dialog, "OK");
			Gui.answer("IP addresses must be in range of", "OK");
			assertFalse(ETHERSET.exists(), text);
			String limit = limits[i];
			Gui.now(() -> field.setText(limit));
		}
		// A directory in the file's place makes saving fail; once it is removed, the same OK saves
		// the record.
		ETHERSET.mkdir();
		Gui.click(dialog, "OK");
		Gui.answer("The connection information could not be saved.", "OK");
		ETHERSET.delete();
		Gui.click(dialog, "OK");
		Gui.answer("configure a DS100", "Yes");
		Gui.answer("The current serial port is not active. Cannot set up the DS100.", "OK");
		assertEquals(Arrays.asList("Edge", "slave", "000.255.000.000", "65535", "000.000.000.000", "0", "000.000.000.000", "000.000.000.000"), lines());
	}

	@Test
	void modifyRefusesPartsThatBreakTheLayoutAndCancelStopsTheDs100Setup() throws Exception {
		write(A);
		link = StandInLink.pty();
		start(link.programPort);
		menu("Ports...");
		EthernetNetworkList list = (EthernetNetworkList)Gui.waitFor("Network Ports");
		Gui.now(() -> list.table.setRowSelectionInterval(0, 0));
		Gui.click(list, "Modify...");
		ExistingEthernetSetup edit = (ExistingEthernetSetup)Gui.waitFor("Modify Network Port");
		// Modify refuses a negative part and a four-digit part, either of which would break the
		// three-digit layout, and leaves the file unchanged.
		for(String part : new String[] {"-1", "0001"}){
			Gui.now(() -> edit.xr5_IPAddress4.setText(part));
			Gui.click(edit, "OK");
			Gui.answer("IP addresses must be in range of", "OK");
			assertEquals(A, lines(), part);
		}
		Gui.now(() -> edit.xr5_IPAddress4.setText("7"));
		Gui.click(edit, "OK");
		Gui.answer("configure a DS100", "Yes");
		Gui.answer("Setting Up the DS100", "Cancel");
		Gui.answer("Failed to setup DS100.", "OK");
		// Gives any DS100 lines still queued after Cancel time to show up before checking that
		// none were printed.
		Gui.pause(3000);
		assertFalse(link.printed().contains("DS100"), link.printed());
		// The rewritten address is saved even though the DS100 set-up was cancelled.
		assertEquals("010.000.000.007", lines().get(2));
		Gui.click(list, "Close");
	}

	@Test
	void modifyRefusesACorruptedAddressLine() throws Exception {
		List<String> file = new ArrayList<String>(A);
		file.set(2, "10.0.0.1");
		write(file);
		start(null);
		menu("Ports...");
		EthernetNetworkList list = (EthernetNetworkList)Gui.waitFor("Network Ports");
		Gui.now(() -> list.table.setRowSelectionInterval(0, 0));
		Gui.click(list, "Modify...");
		Gui.answer("etherset.xsf has been corrupted.", "OK");
		Gui.pause(300);
		assertTrue(Gui.absent("Modify Network Port"));
		Gui.click(list, "Close");
	}
}
