package SyraVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import SelleRia.UnpackDataRegionTest;

import TestSupport.Gui;
import TestSupport.StandInLink;

import TorviVia.LogXR;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SchedulerTest {
	/**
	 * Pace/System holds the settings files the tests write, Pace/Data receives the unpacked Sched-
	 * files, and SchedLogs is a folder used only for the scheduler logs.
	 */
	private File system = new File(System.getProperty("user.home"), "Pace/System");
	private File data = new File(System.getProperty("user.home"), "Pace/Data");
	private File logs = new File(System.getProperty("user.home"), "SchedLogs");

	/**
	 * ISO-8859-1 maps each byte to one char, so any byte in a log or CSV reads back without a
	 * decoding error.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	private File[] schedFiles(){
		// listFiles gives null when Pace/Data is missing or unreadable; returning an empty array
		// lets callers loop and count without a null check.
		File[] files = data.listFiles((d, name) -> name.startsWith("Sched-"));
		return files == null ? new File[0] : files;
	}

	/**
	 * Polls every 100 ms up to 300 times, about 30 seconds, then asserts once more, so a late
	 * success still passes and a timeout fails with the given message.
	 */
	private void waitUntil(java.util.function.BooleanSupplier done, String what){
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Gui.pause(100);
		assertTrue(done.getAsBoolean(), what);
	}

	/** Network > Scheduler: chosen log, one collection unpacked into Pace/Data, Stop. */
	@Test
	void chosenLogCollectsUntilStopped() throws Exception {
		logs.mkdirs();
		data.mkdirs();
		system.mkdirs();
		// Old Sched- files are removed so that the later count of exactly one is this run's
		// collection.
		for(File f : schedFiles())
			f.delete();
		File log = new File(logs, "chosen.txt");
		log.delete();
		UnpackDataRegionTest.defaults();
		UnpackDataRegionTest.settings("userSettings.xsf", 1, 0, 0, 0);
		// Pipes are used because Dial_Out_Monitor takes the program's streams directly; the model
		// and unit given here must come back inside the CSV.
		try(StandInLink link = StandInLink.pipes("--model", "XR5-8A-M", "--unit", "SCHED1")){
			// Run with later rather than now, so the test thread stays free to answer the chooser
			// the monitor opens; false makes the monitor ask for the log file.
			Gui.later(() -> new Dial_Out_Monitor(null, link.programIn, link.programOut, false));
			Window chooser = Gui.waitFor("Create Scheduler Log File");
			// The first text field in the chooser is its file name field.
			Gui.now(() -> Gui.all(chooser, JTextField.class, x -> true).get(0).setText(log.getPath()));
			Gui.click(chooser, "Create");
			Window monitor = Gui.waitFor("Ethernet Scheduler");
			// The (?s) flag lets .* cross the newlines Gui.text puts between components; the wait
			// ends on either outcome, and the asserts below then require success.
			waitUntil(() -> Gui.text(monitor).matches("(?s).*Unpacking.*: (Successful|failed).*"), "collection reported");
			String shown = Gui.text(monitor);
			assertTrue(shown.contains("Scheduler started") && shown.contains("Log file: "+log.getCanonicalPath()), shown);
			assertTrue(shown.matches("(?s).*Unpacking .*Sched-\\d{8}-\\d{6}\\.csv: Successful.*"), shown);
			File[] sched = schedFiles();
			assertEquals(1, sched.length);
			String text = read(sched[0]);
			assertTrue(text.contains("XR5-8A-M") && text.contains("SCHED1"), text);
			Gui.click(monitor, "Stop");
			waitUntil(() -> Gui.text(monitor).contains("Request to stop on:"), "stop shown");
			// The log is read inside the loop because it may not hold the stop line yet, or may
			// not exist; a failed read counts as not done.
			waitUntil(() -> { try{ return read(log).contains("Request to stop on:"); }catch(Exception e){ return false; } }, "stop logged");
			String logged = read(log);
			assertTrue(logged.contains("Scheduler started") && logged.contains("Collecting Data") && logged.contains(": Successful"), logged);
			Gui.now(() -> monitor.dispose());
			// A second monitor whose chooser is cancelled opens no scheduler window and collects
			// nothing, so the file count stays at one.
			Gui.later(() -> new Dial_Out_Monitor(null, link.programIn, link.programOut, false));
			Gui.answer("Create Scheduler Log File", "Cancel");
			Gui.pause(500);
			assertTrue(Gui.absent("Ethernet Scheduler") && schedFiles().length == 1);
		}
	}

	/**
	 * Stores the File as a serialized object in ethfil.xsf; a scheduled start takes its log folder
	 * from this entry.
	 */
	private void lastLog(File log) throws Exception {
		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(system, "ethfil.xsf")))){
			out.writeObject(log);
		}
	}

	/** A scheduled start: an empty counter names the first log; no last log folder or no log opens no window. */
	@Test
	void scheduledStartWithoutCounterOrLogFolder() throws Exception {
		logs.mkdirs();
		system.mkdirs();
		// An empty counter file means no counter yet: the first log is numbered 00001 and 00002 is
		// written back.
		File autoName = new File(system, "autoName.xsf");
		Files.write(autoName.toPath(), new byte[0]);
		lastLog(new File(logs, "chosen.txt"));
		File log = new File(logs, "SchedulerLog-00001.txt");
		log.delete();
		try(StandInLink link = StandInLink.pipes("--model", "XR5-8A-M", "--unit", "SCHED3")){
			// true is the scheduled start: no chooser is shown, and the log name and folder come
			// from the stored files.
			Gui.later(() -> new Dial_Out_Monitor(null, link.programIn, link.programOut, true));
			Window monitor = Gui.waitFor("Ethernet Scheduler");
			assertEquals("00002", read(autoName));
			waitUntil(() -> Gui.text(monitor).matches("(?s).*Unpacking.*: (Successful|failed).*"), "collection done");
			assertTrue(Gui.text(monitor).contains("Log file: "+log.getCanonicalPath()), Gui.text(monitor));
			Gui.click(monitor, "Stop");
			waitUntil(() -> Gui.text(monitor).contains("Request to stop on:"), "stop shown");
			Gui.now(() -> monitor.dispose());

			// Without ethfil.xsf there is no folder for the log; now waits for each constructor,
			// so the absent check below runs after both attempts.
			new File(system, "ethfil.xsf").delete();
			Gui.now(() -> new Dial_Out_Monitor(null, link.programIn, link.programOut, true));
			// A stored log in a folder that does not exist must also open no window.
			lastLog(new File(System.getProperty("user.home"), "NoSuchFolder/chosen.txt"));
			Gui.now(() -> new Dial_Out_Monitor(null, link.programIn, link.programOut, true));
			assertTrue(Gui.absent("Ethernet Scheduler"));
		}
	}

	/** -startsched: the log is named from autoName.xsf in the folder of the log last chosen. */
	@Test
	void startSchedNamesLogFromCounter() throws Exception {
		logs.mkdirs();
		system.mkdirs();
		// The counter 00041 names SchedulerLog-00041.txt in SchedLogs, next to chosen.txt, and the
		// run writes 00042 back.
		lastLog(new File(logs, "chosen.txt"));
		Files.write(new File(system, "autoName.xsf").toPath(), "00041".getBytes());
		File log = new File(logs, "SchedulerLog-00041.txt");
		log.delete();
		try(StandInLink link = StandInLink.pty("--model", "XR5-8A-M", "--unit", "SCHED2")){
			// A pty is used because main is given a port path to open; -startsched starts the
			// scheduler at once.
			LogXR.main(new String[]{link.programPort, "-startsched"});
			Window monitor = Gui.waitFor("Ethernet Scheduler");
			waitUntil(() -> Gui.text(monitor).contains("Unpacking"), "collection started");
			assertEquals("00042", read(new File(system, "autoName.xsf")));
			assertTrue(Gui.text(monitor).contains("Log file: "+log.getCanonicalPath()), Gui.text(monitor));
			waitUntil(() -> Gui.text(monitor).matches("(?s).*Unpacking.*: (Successful|failed).*"), "collection done");
			Gui.click(monitor, "Stop");
			waitUntil(() -> { try{ return read(log).contains("Request to stop on:"); }catch(Exception e){ return false; } }, "stop logged");
			// The owner window is disposed as well, so nothing from main stays showing for later
			// tests.
			Gui.now(() -> { monitor.getOwner().dispose(); monitor.dispose(); });
		}
	}
}
