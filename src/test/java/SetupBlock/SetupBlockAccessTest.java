/*
 * Checks SetupBlockAccess on a hand-built 1536-byte block: the firmware number, channel counts
 * taken from the mask, and value scaling in Celsius and then Fahrenheit.
 */
package SetupBlock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.Test;

public class SetupBlockAccessTest {

	@Test
	void firmwareMaskCountsAndScaling(){
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try{
			byte[] block = new byte[1536];
			System.arraycopy("1.01.10".getBytes(), 0, block, 32, 7);
			System.arraycopy("Temperature".getBytes(), 0, block, 240+2*16, 11);
			block[50] = 0x05;
			block[51] = (byte)0xFA; // Ch1, Ch3, ChY, ambient; bits 12-15 are no channels
			SetupBlockAccess access = new SetupBlockAccess(block);
			// "1.01.10" at offset 32 reads as 10110, the digits without the dots.
			assertEquals(10110, access.getFwRevInt());
			assertEquals(4, access.getActiveChannelCount());
			assertEquals(1, access.getTotalPulseChannels());
			assertEquals(3, access.getTotalAnalogChannels());
			// Ch3 (index 2) is Temperature: 300 × 0.1 − 10 = 20.000; Ch1 has no type, so 300 × 0.5
			// = 150.000.
			assertEquals("20.000", access.scaleValue(300, 2, 0f, 0.1, -10, 25f));
			assertEquals("150.000", access.scaleValue(300, 0, 0f, 0.5, 0, 25f));
			assertEquals("1.000", access.scaleValue(0x290, 11, 0f, 1, 0, 25f));
			// Byte 49 set to 1 gives Fahrenheit: 20 × 1.8 + 32 = 68 and 1 × 1.8 + 32 = 33.8, while
			// Ch1 stays 150.
			access.getSetupArray()[49] = 1;
			assertEquals("68.000", access.scaleValue(300, 2, 0f, 0.1, -10, 25f));
			assertEquals("150.000", access.scaleValue(300, 0, 0f, 0.5, 0, 25f));
			assertEquals("33.800", access.scaleValue(0x290, 11, 0f, 1, 0, 25f));
		}finally{
			Locale.setDefault(locale);
		}
	}
}
