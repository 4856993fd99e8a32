/*
 * Checks the ambient temperature AmbientTemperature returns for the scale byte stored in
 * setVOpt.xsf: with no file it gives 25.0 and creates the file, a stored 1 gives 77.0, and a
 * stored 0 gives 25.0 again.
 */
package TorviVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class AmbientTemperatureTest {
	private static final File FILE = new File(System.getProperty("user.home"), "Pace/System/setVOpt.xsf");

	private static void scale(int scale) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(FILE));
		out.writeByte(scale);
		out.close();
	}

	@Test
	void celsiusScaleGives25AndAnyOtherGives77() throws Exception {
		FILE.getParentFile().mkdirs();
		FILE.delete();
		assertEquals(25.0, AmbientTemperature.getAmbientTemperature());
		// The first call saved the file, so the second call reads it.
		assertTrue(FILE.length() > 0);
		assertEquals(25.0, AmbientTemperature.getAmbientTemperature());
		scale(1);
		assertEquals(77.0, AmbientTemperature.getAmbientTemperature());
		scale(0);
		assertEquals(25.0, AmbientTemperature.getAmbientTemperature());
	}
}
