package TorviVia;

import static org.junit.jupiter.api.Assertions.*;

import SelleRia.UnpackDataRegionTest;

import TestSupport.Gui;
import TestSupport.StandInLink;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** File > Transfer Data... and File > Log Stream... against the stand-in on a pty pair. */
public class DataJobsTest {
	static File home = new File(System.getProperty("user.home"));

	/** Types the name into the shown file chooser and approves it. */
	static void choose(String title, File file, String approve){
		Window chooser = Gui.waitFor(title);
		// Set on the event thread and waited for, so the name is in place before the approve
		// button is clicked.
		Gui.now(() -> Gui.all(chooser, JTextField.class, f -> true).get(0).setText(file.getAbsolutePath()));
		Gui.click(chooser, approve);
	}

	/** After File > Send Setup, File > Transfer Data... receives the memory and unpacks it. */
	@Test
	void transferDataIntoCsv() throws Exception {
		UnpackDataRegionTest.defaults();
		UnpackDataRegionTest.settings("userSettings.xsf", 1, 0, 0, 0);
		byte[] image = UnpackDataRegionTest.twoDataSets().bytes();
		File memory = new File("target/memory.bin"), setup = new File(home, "Pace/setup.bin");
		Files.write(memory.toPath(), Arrays.copyOfRange(image, 1536, image.length));
		Files.write(setup.toPath(), Arrays.copyOf(image, 1536));
		File data = new File(home, "Pace/Data/transfer.csv");
		data.delete();
		try(StandInLink link = StandInLink.pty("--memory", memory.getPath())){
			LogXR[] frame = new LogXR[1];
			Gui.now(() -> frame[0] = new LogXR(link.programPort));
			Gui.later(() -> frame[0].sendSetup.doClick());
			choose("Send Setup", setup, "Open");
			Gui.answer("Would you like to start logging?", "No");
			Gui.later(() -> frame[0].transferData.doClick());
			// The chosen name has no extension; the message awaited below expects transfer.csv, so
			// the program adds the extension.
			choose("Transfer Data from XR5", new File(home, "Pace/Data/transfer"), "Begin Transfer");
			Gui.answer("Data transferred to "+data.getPath(), "OK");
			String text = new String(Files.readAllBytes(data.toPath()));
			assertTrue(text.startsWith("Model: XR5-8A-M\nUnit ID: XR5-0001\n"), text);
			assertTrue(text.endsWith("\nData Set 1\n2026/12/17 10:20:30, 9.000, 15.600, 1.000\n2026/12/17 10:21:30, 9.500, 15.700, 1.062"
					+ "\n\nData Set 2\n2026/12/17 11:00:00, 10.000, 15.800, 1.125"), text);
			Gui.now(() -> frame[0].dispose());
		}
	}

	@Test
	void logStreamAppends() throws Exception {
		byte[] image = UnpackDataRegionTest.twoDataSets().bytes();
		File memory = new File("target/memory.bin"), log = new File(home, "Pace/stream.csv");
		Files.write(memory.toPath(), Arrays.copyOfRange(image, 1536, image.length));
		log.delete();
		try(StandInLink link = StandInLink.pty("--memory", memory.getPath())){
			LogXR[] frame = new LogXR[1];
			Gui.now(() -> frame[0] = new LogXR(link.programPort));
			int lines = 0;
			for(int round = 0; round < 2; round++){
				Gui.later(() -> frame[0].logStream.doClick());
				choose("Create Log Stream File", new File(home, "Pace/stream"), "Create");
				// In the second round stream.csv already exists, and Yes makes the program append
				// to it.
				if(round == 1)
					Gui.answer("Write to existing file?", "Yes");
				Gui.waitFor("Streaming readings to "+log.getPath()+". Press OK to stop.");
				// Waits over two seconds so that readings arrive before streaming is stopped.
				Gui.pause(2200);
				Gui.answer("Streaming readings to", "OK");
				link.waitPrinted(round == 0 ? "XR5 real-time end" : "XR5 real-time end\nXR5 real-time start\nXR5 real-time end", 5000);
				List<String> text = Files.readAllLines(log.toPath());
				// Each round must add at least two lines.
				assertTrue(text.size() > lines+1, text.toString());
				lines = text.size();
				// After appending, the first line is unchanged; only its timestamp is stripped
				// before the compare.
				assertEquals("16,256,656", text.get(0).replaceFirst("^\\d{4}/\\d\\d/\\d\\d \\d+:\\d\\d:\\d\\d, ", ""));
			}
			Gui.now(() -> frame[0].dispose());
		}
	}
}
