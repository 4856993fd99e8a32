/*
 * Opens a small CSV through File > Open Data File on a frame with no port and checks the window
 * that shows its text under the file's name. It then checks that the choice is stored in
 * datfil.xsf as a serialized File, that the next open preselects it, and that Cancel shows
 * nothing.
 */
package TorviVia;

import static org.junit.jupiter.api.Assertions.*;

import TestSupport.Gui;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;

/** File > Open Data File: the chosen file's text is shown and datfil.xsf remembers the file. */
class OpenDataFileTest {

	@Test
	void showsTheChosenFileAndRemembersIt() throws Exception {
		File pace = new File(System.getProperty("user.home"), "Pace");
		File datfil = new File(pace, "System/datfil.xsf");
		// Deleted first, so the object read back below comes from this run.
		datfil.delete();
		File data = new File(pace, "Data/opened.csv");
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), "Model: XR5-8A-M\r\n1.000,2.500\r\n".getBytes("ISO-8859-1"));
		LogXR[] frame = new LogXR[1];
		Gui.now(() -> frame[0] = new LogXR(null));

		Gui.later(() -> frame[0].openDataFile.doClick());
		JFileChooser chooser = chooser();
		assertEquals("Open", chooser.getApproveButtonText());
		Gui.later(() -> {
			chooser.setSelectedFile(data);
			chooser.approveSelection();
		});
		// The window is found by its content because its title is the file name.
		Window shown = Gui.waitFor("1.000,2.500");
		assertEquals("opened.csv", Gui.title(shown));
		assertTrue(Gui.text(shown).contains("Model: XR5-8A-M"));
		Gui.click(shown, "OK");
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(datfil));
		assertEquals(data, in.readObject());
		in.close();

		Gui.later(() -> frame[0].openDataFile.doClick());
		JFileChooser again = chooser();
		// The remembered file is preselected on the second open.
		assertEquals(data, again.getSelectedFile());
		Gui.later(() -> again.cancelSelection());
		Gui.pause(500);
		assertTrue(Gui.absent("1.000,2.500"));
		Gui.now(() -> frame[0].dispose());
	}

	private static JFileChooser chooser(){
		return Gui.all(Gui.waitFor("Open Data File"), JFileChooser.class, c -> true).get(0);
	}
}
