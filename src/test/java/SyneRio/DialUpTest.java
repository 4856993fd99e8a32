/*
 * Runs the dial-up answering monitor against StandInLink and checks the monitor's text, the data
 * and status files saved per call, the modem log and whether a BasicModemListener thread is alive.
 * Each test first builds the unit's folders and the unit list, then opens the port, through open()
 * or directly, before start() writes the modem init string, opens the monitor and chooses the log
 * file. The fields sp, in and out carry that open port to start() and ModemSetup; waitText polls
 * the window until the expected lines appear.
 */
package SyneRio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import TestSupport.Gui;
import TestSupport.StandInLink;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;

/** Dial-up > Answer Calls: the monitor, the modem listener and the stand-in on a socat pair. */
public class DialUpTest {
	static final File PACE = new File(System.getProperty("user.home"), "Pace");
	static final File DIAL = new File(PACE, "Dial-up Data");
	static final File LOG = new File(PACE, "modem-log.txt");

	SerialPortLocal sp;
	SerInputStream in;
	SerOutputStream out;

	@Test
	void answersTwoCallsCollectingDataStatusAndSendingSetup() throws Exception {
		File setup = unit("DIAL01");
		unitList("OTHER", "DIAL01");
		// a timestamp (12:30:00, 2026/06/15), two scans of Ch1 and Ch2, the end code
		File memory = new File("target", "dial-memory.bin");
		// Each word goes low byte first; 0xF000 plus a value marks a time field, and a data word's
		// top nibble picks the channel, so 0x0123 is Ch1 and 0x1456 is Ch2.
		ByteBuffer words = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
		for(int w : new int[] {0xF00C, 0xF01E, 0xF000, 0xF006, 0xF00F, 0xF01A, 0x0123, 0x1456, 0x0124, 0x1457, 0xFFFF})
			words.putShort((short)w);
		Files.write(memory.toPath(), words.array());
		new File(PACE, "System").mkdirs();
		ObjectOutputStream settings = new ObjectOutputStream(new FileOutputStream(new File(PACE, "System/userSettings.xsf")));
		settings.write(new byte[] {1, 0, 0, 0}); // data files .csv
		settings.close();
		try(StandInLink link = StandInLink.pty("--unit", "DIAL01", "--memory", memory.getPath(), "--calls", "2")){
			open(link);
			assertTrue(new ModemSetup(null, setup, in, out).getSuccessState()); // the setup sent earlier
			Window monitor = start();
			// One "Clearing retry flag" line is shown per call, so two mean both calls have ended;
			// the 40-second limit covers both.
			waitText(monitor, "Clearing retry flag. Ending connection.", 2, 40000);
			Gui.click(monitor, "Stop");
			waitText(monitor, "Request to stop on:", 1, 10000);
			String text = Gui.text(monitor);
			assertTrue(text.contains("Initialized modem."), text);
			for(String line : new String[] {"Answered call on:", "Unit ID: DIAL01", "XR5-8A-M", "Collecting Data: Successful",
					"Receiving Status: Successful", "Setup: Successful."})
				assertEquals(2, count(text, line), line+" in\n"+text);
			for(int n = 1; n <= 2; n++){
				// Files are numbered per call, Data-0000001 then Data-0000002, and end in .csv
				// because of the user setting written above.
				assertTrue(read(new File(DIAL, "DIAL01 Data/Data-000000"+n+".csv")).contains("2026/06/15 12:30:00"));
				assertTrue(read(new File(DIAL, "DIAL01 Status/Status-000000"+n+".txt")).contains("DIAL01"));
			}
			link.waitPrinted("Modem hang-up", 5000);
			assertEquals(2, count(link.printed(), "Modem hang-up"), link.printed());
			assertTrue(read(LOG).contains("Answered call on:") && read(LOG).contains("Request to stop modem listener"));
			Gui.now(() -> monitor.dispose());
		}
	}

	@Test
	void unitMissingFromTheListEndsTheCallAndEmptyMemoryHasNoData() throws Exception {
		unit("DIAL02");
		unitList("OTHER");
		try(StandInLink link = StandInLink.pty("--unit", "DIAL02", "--calls", "2")){
			open(link);
			Window monitor = start();
			// DIAL02 is not yet in the unit list, so the first call ends here; adding it lets the
			// second call run through.
			waitText(monitor, "The corresponding destination folders for this unit do not exist.", 1, 20000);
			unitList("OTHER", "DIAL02");
			waitText(monitor, "Clearing retry flag. Ending connection.", 1, 30000);
			Gui.click(monitor, "Stop");
			waitText(monitor, "Request to stop on:", 1, 10000);
			String text = Gui.text(monitor);
			// No --memory was given, so the one completed call finds no data and writes no file
			// into the emptied Data folder.
			assertEquals(1, count(text, "Collecting Data: no data"), text);
			assertEquals(1, count(text, "Receiving Status: Successful"), text);
			assertEquals(0, new File(DIAL, "DIAL02 Data").list().length);
			Gui.now(() -> monitor.dispose());
		}
	}

	@Test
	void noLogFileOrNoModemAnswerStartsNothing() throws Exception {
		// socat joins two pseudo-terminals: the test acts as the modem on ttyMODEM while the
		// monitor uses ttyDIAL; the loop waits up to 100 × 50 ms for both links to appear.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=target/ttyMODEM", "pty,raw,echo=0,link=target/ttyDIAL").start();
		try{
			for(int i = 0; i < 100 && !(new File("target/ttyMODEM").exists() && new File("target/ttyDIAL").exists()); i++)
				Gui.pause(50);
			SerialPortLocal modem = new SerialPortLocal(new SerialConfig("target/ttyMODEM"));
			sp = new SerialPortLocal(new SerialConfig("target/ttyDIAL"));
			in = new SerInputStream(sp);
			out = new SerOutputStream(sp);
			Gui.later(() -> new Dial_Out_Monitor(null, sp, in, out));
			// Cancelling the log file chooser must keep the monitor from opening and the listener
			// from starting.
			Gui.answer("Create Dial-up Scheduler Log File", "Cancel");
			Gui.pause(500);
			assertTrue(Gui.absent("Dial-up Answering"));
			assertFalse(listenerAlive());

			modem.rxFlush();
			Window monitor = start();
			waitText(monitor, "No response from modem.", 1, 10000);
			assertFalse(listenerAlive());
			// With nothing answering, the modem side received exactly the init string from start()
			// followed by a carriage return.
			assertEquals("ATE0V1S0=1\r", new String(new SerInputStream(modem).readAllBytes()));
			Gui.now(() -> monitor.dispose());

			// Waits for the first byte the monitor sends to the modem side, then replies ERROR to
			// reach the refusal path.
			new Thread(() -> {
				try{
					while(modem.rxReadyCount() == 0)
						Gui.pause(10);
					modem.putString("\r\nERROR\r\n");
				}catch(Exception e){}
			}).start();
			Window failed = start();
			waitText(failed, "Error connecting to modem.", 1, 10000);
			assertFalse(listenerAlive());
			Gui.now(() -> failed.dispose());
		}finally{
			socat.destroy();
		}
	}

	/** Fresh Data, Status and Setup folders for the unit; the setup file is a block naming it. */
	static File unit(String id) throws Exception {
		// Emptying existing folders keeps files from earlier runs out of the counts and numbering.
		for(String kind : new String[] {"Data", "Status", "Setup"}){
			File folder = new File(DIAL, id+" "+kind);
			if(folder.exists())
				for(File f : folder.listFiles())
					f.delete();
			folder.mkdirs();
		}
		// Model at 0, unit ID at 16, firmware at 32, mask 3 (Ch1, Ch2) at 50, rate 1000 at 52, and
		// per channel its type, mode and slope.
		ByteBuffer block = ByteBuffer.allocate(1536).order(ByteOrder.LITTLE_ENDIAN);
		block.put(0, "XR5-8A-M".getBytes()).put(16, id.getBytes()).put(32, "1.01.10".getBytes());
		block.putShort(50, (short)3).putInt(52, 1000);
		for(int ch = 0; ch < 2; ch++)
			block.put(240+16*ch, "Voltage".getBytes()).put(368+8*ch, "SE".getBytes()).putFloat(432+4*ch, 1f);
		File setup = new File(DIAL, id+" Setup/"+id+".xr5");
		Files.write(setup.toPath(), block.array());
		return setup;
	}

	/** The unit list: five lines a unit. */
	static void unitList(String... ids) throws Exception {
		// Each unit takes five lines: its ID, an empty line, then its Data, Status and Setup
		// folder paths.
		StringBuilder list = new StringBuilder();
		for(String id : ids)
			list.append(id+"\n\n"+new File(DIAL, id+" Data")+"\n"+new File(DIAL, id+" Status")+"\n"+new File(DIAL, id+" Setup")+"\n");
		DIAL.mkdirs();
		Files.write(new File(DIAL, "UnitList.xdi").toPath(), list.toString().getBytes());
	}

	void open(StandInLink link) throws Exception {
		sp = new SerialPortLocal(new SerialConfig(link.programPort));
		in = new SerInputStream(sp);
		out = new SerOutputStream(sp);
	}

	/** Opens the monitor as the menu does, chooses the log file and returns the monitor. */
	Window start() throws Exception {
		// The init string is written before every monitor start, so the no-answer test can compare
		// it with what the modem side receives.
		File init = new File(PACE, "System/lmodInitfil2.xsf");
		init.getParentFile().mkdirs();
		Files.write(init.toPath(), "ATE0V1S0=1".getBytes());
		LOG.delete();
		Gui.later(() -> new Dial_Out_Monitor(null, sp, in, out));
		Window chooser = Gui.waitFor("Create Dial-up Scheduler Log File");
		JFileChooser files = Gui.all(chooser, JFileChooser.class, x -> true).get(0);
		Gui.later(() -> {
			files.setSelectedFile(LOG);
			files.approveSelection();
		});
		return Gui.waitFor("Dial-up Answering");
	}

	static void waitText(Window window, String fragment, int times, long milliseconds){
		long end = System.currentTimeMillis() + milliseconds;
		// Polls every 100 ms; past the deadline it fails with the window's whole text, showing
		// what did appear.
		while(count(Gui.text(window), fragment) < times){
			if(System.currentTimeMillis() > end)
				throw new AssertionError(fragment+" not shown "+times+" times:\n"+Gui.text(window));
			Gui.pause(100);
		}
	}

	static int count(String text, String fragment){
		// The -1 limit keeps trailing empty pieces, so the count is pieces minus one: "a.b." split
		// on "." gives three pieces, count 2; Pattern.quote makes the dot in a fragment literal.
		return text.split(java.util.regex.Pattern.quote(fragment), -1).length - 1;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	static boolean listenerAlive(){
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof BasicModemListener && t.isAlive());
	}
}
