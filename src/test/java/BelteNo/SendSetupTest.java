/*
 * Sends setup blocks built by setup() through SendSetup to the program at the far end of a
 * StandInLink, answers each dialog the send raises, and checks what that program printed. The
 * three tests cover a manual-mode send followed by a status read, the password prompt of a
 * protected unit, and setups refused for their start time, model or firmware.
 */
package BelteNo;

import static org.junit.jupiter.api.Assertions.*;

import TestSupport.Gui;
import TestSupport.StandInLink;

import XR5_Silent_Comm.XR5_Protocol;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SendSetupTest {
	static JFrame frame;

	@BeforeAll
	static void setUp(){
		// Creates Pace/System in the home folder, where XR5_Protocol looks for its port options.
		new File(System.getProperty("user.home"), "Pace/System").mkdirs();
		Gui.now(() -> frame = new JFrame());
	}

	/**
	 * Only the model (offset 0), the mode (48) and the channel mask (50) are set; mask 3 is bits 0
	 * and 1, which the unit reports back as channels Ch1 Ch2.
	 */
	static byte[] setup(String model, int mode){
		byte[] setup = new byte[1536];
		model.getBytes(0, model.length(), setup, 0);
		setup[48] = (byte)mode;
		setup[50] = 3;
		return setup;
	}

	static void send(StandInLink link, byte[] setup){
		// Queued through Gui.later rather than run here, so the test thread stays free to answer
		// the dialogs SendSetup opens.
		Gui.later(() -> new SendSetup(frame, setup, link.programIn, link.programOut, true));
	}

	@Test
	void manualSetupIsSentAndLoggingStartedOnYes() throws Exception {
		StandInLink link = StandInLink.pipes();
		try{
			send(link, setup("XR5-8A-M", 1));
			Gui.answer("Would you like to start logging?", "Yes");
			Gui.answer("Log Mode: Manual (Slow)", "OK");
			assertTrue(link.printed().contains("setup received: model XR5-8A-M, mode 1, channels Ch1 Ch2"), link.printed());
			assertTrue(link.printed().contains("logging started"));
			// Command 2 with no receive file yields the unit's reply as a string; byte 48 of it
			// holds the mode just sent, 1.
			XR5_Protocol status = new XR5_Protocol(null, link.programIn, link.programOut, 2, null, null);
			assertEquals(1, status.getResponseString().charAt(48));
		}finally{
			link.close();
		}
	}

	@Test
	void passwordGuardsTheUnitAndAlarmModeStartsWithoutAsking() throws Exception {
		StandInLink link = StandInLink.pipes("--password", "tern");
		try{
			// Both wrong entries must be refused: a transposition of the password, and a longer
			// entry that only ends in it.
			password(link, "tenr");
			Gui.now(() -> {});
			password(link, ".x?_p!/>tern");
			Gui.now(() -> {});
			assertFalse(link.printed().contains("setup received"), link.printed());
			// Mode 6 logs on alarms and starts logging after a notice alone, with no Yes/No
			// question.
			password(link, "tern");
			Gui.answer("Log if Alarm(s) active.", "OK");
			assertTrue(link.printed().contains("setup received: model XR5-8A-M, mode 6"), link.printed());
			assertTrue(link.printed().contains("logging started"));
		}finally{
			link.close();
		}
	}

	static void password(StandInLink link, String entry){
		send(link, setup("XR5-8A-M", 6));
		java.awt.Window dialog = Gui.waitFor("XR5 Password");
		Gui.now(() -> Gui.all(dialog, JPasswordField.class, f -> true).get(0).setText(entry));
		Gui.click(dialog, "OK");
	}

	@Test
	void setupsTheUnitCannotTakeAreNotSent() throws Exception {
		// The link reports firmware 1.01.07, one step below the 1.01.08 that mode 37 needs.
		StandInLink link = StandInLink.pipes("--fw", "1.01.07");
		try{
			send(link, setup("XR5-8A-M", 3));
			Gui.answer("Preset Start time is already past.", "OK");
			send(link, setup("XR5-SE-M", 1));
			Gui.answer("setup file cannot be sent to an XR5-8A", "OK");
			send(link, setup("XR5-8A-M", 37));
			Gui.answer("requires XR5 Firmware 1.01.08 or higher", "OK");
			Gui.now(() -> {});
			assertFalse(link.printed().contains("setup received"), link.printed());
		}finally{
			link.close();
		}
	}
}
