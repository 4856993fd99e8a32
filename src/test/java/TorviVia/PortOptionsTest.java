/*
 * Drives the Port > Options dialog on a frame with no port. OK with valid values writes
 * comDel.xsf, xmOpt.xsf and secOpt.xsf, and reopening the dialog shows them. Invalid delay times
 * bring a message, keep the dialog open and leave the stored values. Each test starts with the
 * three files removed, so the dialog opens at 500 and 1000.
 */
package TorviVia;

import static org.junit.jupiter.api.Assertions.*;

import TestSupport.Gui;

import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Port > Options: what OK saves, and the delay limits that keep the stored times. */
class PortOptionsTest {
	private static final File SYSTEM = new File(System.getProperty("user.home"), "Pace/System");
	private LogXR frame;

	@BeforeEach
	void start(){
		SYSTEM.mkdirs();
		for(String name : new String[] {"comDel.xsf", "xmOpt.xsf", "secOpt.xsf"})
			new File(SYSTEM, name).delete();
		Gui.now(() -> frame = new LogXR(null));
	}

	@AfterEach
	void end(){
		Gui.now(() -> frame.dispose());
	}

	private Window open(){
		// Run with later so the test thread can go on to find the dialog by its title.
		Gui.later(() -> frame.portOptions.doClick());
		return Gui.waitFor("Options");
	}

	/** The packet and response fields, in that order. */
	private static List<JTextField> times(Window dialog){
		// Relies on component order: the packet field comes before the response field.
		return Gui.all(dialog, JTextField.class, f -> true);
	}

	private static JCheckBox box(Window dialog, String text){
		return Gui.all(dialog, JCheckBox.class, b -> b.getText().trim().equals(text)).get(0);
	}

	private static void enter(Window dialog, String packet, String response){
		Gui.now(() -> {
			times(dialog).get(0).setText(packet);
			times(dialog).get(1).setText(response);
		});
	}

	private void close(Window dialog){
		// Polls up to 100 times at 50 ms, about five seconds, because the closing click was sent
		// without waiting.
		for(int i = 0; i < 100 && dialog.isShowing(); i++)
			Gui.pause(50);
		assertFalse(dialog.isShowing());
	}

	@Test
	void okSavesTheThreeFilesAndReopeningShowsThem(){
		Window dialog = open();
		assertEquals("500", times(dialog).get(0).getText());
		assertEquals("1000", times(dialog).get(1).getText());
		Gui.now(() -> {
			// setSelected changes these boxes without firing an action event; Enable delays is
			// clicked below instead, so its own handler runs.
			box(dialog, "Enable").setSelected(true);
			box(dialog, "Long packets (modem or wireless comm)").setSelected(true);
		});
		Gui.click(dialog, "Enable delays");
		enter(dialog, "600", "300");
		Gui.click(dialog, "OK");
		close(dialog);
		for(String name : new String[] {"comDel.xsf", "xmOpt.xsf", "secOpt.xsf"})
			assertTrue(new File(SYSTEM, name).length() > 0, name);

		Window again = open();
		assertEquals("600", times(again).get(0).getText());
		assertEquals("300", times(again).get(1).getText());
		assertTrue(times(again).get(0).isEnabled());
		assertTrue(box(again, "Enable delays").isSelected());
		assertTrue(box(again, "Enable").isSelected());
		assertTrue(box(again, "Long packets (modem or wireless comm)").isSelected());
		Gui.click(again, "Cancel");
		close(again);
	}

	@Test
	void rejectedTimesKeepTheStoredOnesAndTheLimitsThemselvesPass(){
		Window dialog = open();
		// Each entry holds the packet time, the response time and the expected message; 499 and
		// 249 sit just under the limits 500 and 250, which pass at the end.
		String[][] rejected = {{"5x0", "1000", "Port Delay times must be an integer."},
				{"500", "", "Port Delay times must be an integer."},
				{"500", "249", "Response Timeout is too small."},
				{"499", "250", "Packet Delay is too small."}};
		for(String[] entry : rejected){
			enter(dialog, entry[0], entry[1]);
			Gui.click(dialog, "OK");
			Gui.answer(entry[2], "OK");
			// A rejected entry leaves the dialog open for another try.
			assertTrue(dialog.isShowing());
		}
		Gui.click(dialog, "Cancel");
		close(dialog);

		Window again = open();
		// Cancel saved nothing, so the stored defaults are still shown.
		assertEquals("500", times(again).get(0).getText());
		assertEquals("1000", times(again).get(1).getText());
		enter(again, "500", "250");
		Gui.click(again, "OK");
		close(again);
		Window last = open();
		assertEquals("250", times(last).get(1).getText());
		Gui.click(last, "Cancel");
		close(last);
	}
}
