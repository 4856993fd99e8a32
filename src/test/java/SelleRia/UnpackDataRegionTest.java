package SelleRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** UnpackDataRegion's rules on memory images built here, unpacked through Unpack_All_Data. */
public class UnpackDataRegionTest {
	static File system = new File(System.getProperty("user.home"), "Pace/System");

	/** A memory image: the setup block, then the data region's words. */
	public static class Memory {
		ByteBuffer b = ByteBuffer.allocate(1<<16).order(ByteOrder.LITTLE_ENDIAN);
		Memory(int mode, int mask, int rate){
			text(0, "XR5-8A-M"); text(16, "Unit7"); text(32, "1.01.10");
			b.put(48, (byte)mode); b.putShort(50, (short)mask); b.putInt(52, rate);
			b.position(1536);
		}
		Memory text(int at, String s){
			for(int i = 0; i < s.length(); i++) b.put(at+i, (byte)s.charAt(i));
			return this;
		}
		Memory channel(int ch, String type, String mode, float slope, float offset){
			text(240+16*ch, type); text(368+8*ch, mode);
			b.putFloat(432+4*ch, slope); b.putFloat(464+4*ch, offset);
			return this;
		}
		Memory words(int... w){
			for(int x : w) b.putShort((short)x);
			return this;
		}
		Memory time(int h, int m, int s, int mo, int d, int y){
			return words(0xF000|h, 0xF000|m, 0xF000|s, 0xF000|mo, 0xF000|d, 0xF000|y);
		}
		public byte[] bytes(){
			byte[] out = new byte[b.position()];
			b.get(0, out);
			return out;
		}
	}

	/** A settings file as the program writes it: bytes, or one object, through ObjectOutputStream. */
	public static void settings(String name, Object... values) throws Exception {
		system.mkdirs();
		ObjectOutputStream w = new ObjectOutputStream(new FileOutputStream(new File(system, name)));
		for(Object x : values)
			if(x instanceof Integer) w.writeByte((Integer)x); else w.writeObject(x);
		w.close();
	}

	/** Defaults: raw humidity, no unit ID in the lines, no running totals, Celsius, no header lines. */
	public static void defaults() throws Exception {
		settings("userSettings.xsf", 0, 0, 0, 0);
		settings("userSettings2.xsf", 0, 0, 0);
		settings("setVOpt.xsf", 0);
		settings("datOpt.xsf", new boolean[] {true, true, false, false});
	}

	/** Ch1 Voltage, Ch3 Temperature and ambient; two data sets, a minute apart per scan. */
	public static Memory twoDataSets(){
		Memory m = new Memory(1, 0x805, 60000).channel(0, "Voltage", "SE", 0.5f, 1f).channel(2, "Temperature", "SE", 0.1f, -10f);
		m.text(64, "Tank").text(96, "Outside");
		m.time(10, 20, 30, 12, 17, 26).words(0x0010, 0x2100, 0xB290, 0x0011, 0x2101, 0xB291);
		return m.time(11, 0, 0, 12, 17, 26).words(0x0012, 0x2102, 0xB292, 0xFFFF);
	}

	static String unpack(Memory m) throws Exception {
		File f = new File("target/unpack.txt");
		Files.write(f.toPath(), m.bytes());
		assertTrue(new Unpack_All_Data(f, null, null, false, false).getSuccessState());
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	void dataSetsRowsHeaderLinesScalesAnd2kHz() throws Exception {
		defaults();
		settings("userSettings.xsf", 0, 0, 0, 1);
		String text = unpack(twoDataSets());
		assertTrue(text.startsWith("Model: XR5-8A-M\nUnit ID: Unit7\nFwRev: 1.01.10\n"), text);
		assertTrue(text.endsWith("\n\nData Set 1\nUnit7, 2026/12/17 10:20:30, 9.000, 15.600, 1.000"
				+ "\nUnit7, 2026/12/17 10:21:30, 9.500, 15.700, 1.062"
				+ "\n\nData Set 2\nUnit7, 2026/12/17 11:00:00, 10.000, 15.800, 1.125"), text);
		// a channel-14 marker opens the next row, unit ID first
		Memory marked = new Memory(1, 0x001, 1000).channel(0, "Voltage", "SE", 1f, 0f);
		text = unpack(marked.time(10, 0, 0, 12, 17, 26).words(1, 0xE000, 0xE000, 0xE000, 0xE000, 0xE000, 0xE000, 2, 0xFFFF));
		assertTrue(text.endsWith("\nUnit7, 2026/12/17 10:00:00, 1.000\nUnit7, 2026/12/17 10:00:01, 2.000"), text);

		defaults();
		settings("setVOpt.xsf", 1);
		settings("datOpt.xsf", new boolean[] {false, false, true, true});
		text = unpack(twoDataSets());
		assertTrue(text.endsWith("\nDate Time,Ch1,Ch3,Amb\nDate Time,Tank,Outside,ambient temp"
				+ "\n2026/12/17 10:20:30, 9.000, 60.080, 33.800\n2026/12/17 10:21:30, 9.500, 60.260, 33.913"
				+ "\n2026/12/17 11:00:00, 10.000, 60.440, 34.025"), text);

		defaults();
		Memory m = new Memory(1, 0x001, 0).channel(0, "Voltage", "SE", 1f, 0f);
		text = unpack(m.time(10, 0, 0, 12, 17, 26).words(1, 2, 3, 4, 0xFFFF));
		assertTrue(text.endsWith("10:00:00 000, 1.000\n2026/12/17 10:00:00 000, 2.000"
				+ "\n2026/12/17 10:00:00 001, 3.000\n2026/12/17 10:00:00 001, 4.000"), text);
	}

	@Test
	void humidityAndDiff() throws Exception {
		defaults();
		Memory m = new Memory(1, 0x00F, 1000).channel(0, "Temperature", "SE", 0.1f, -10f).channel(1, "Humidity", "SE", 0.05f, 0f)
				.channel(2, "Voltage", "SE", 2f, 0f).channel(3, "Voltage", "Diff", 1f, 0f);
		m.time(10, 0, 0, 12, 17, 26).words(300, 0x1000|1000, 0x2000|500, 0x3000|200, 0xFFFF);
		assertTrue(unpack(m).endsWith("10:00:00, 20.000, 50.00, 1000.000, 800.00"));
		settings("userSettings.xsf", 0, 2, 0, 0);
		assertTrue(unpack(m).endsWith("10:00:00, 20.000, 9.246, 1000.000, 800.00"));
		settings("userSettings.xsf", 0, 1, 0, 0);
		settings("setVOpt.xsf", 1);
		assertTrue(unpack(m).endsWith("10:00:00, 68.000, 57.542, 1000.000, 800.00"));
	}

	@Test
	void pulseReadingsAndRunningTotalUnderCommaDecimals() throws Exception {
		defaults();
		settings("userSettings2.xsf", 1, 0, 0);
		Memory m = new Memory(1, 0x301, 1000).channel(0, "Voltage", "SE", 1f, 0f);
		m.b.putFloat(496, 0.5f).putFloat(500, 1f);
		m.time(10, 0, 0, 12, 17, 26).words(1, 0x8123, 0x8456, 0x9001, 0x9000, 2, 0x8002, 0x8000, 0x9003, 0x9000, 0xFFFF);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try{
			assertTrue(unpack(m).endsWith("10:00:00; 1,000; 2273425,5; 1,000\n2026/12/17 10:00:01; 2,000; 2273426,5; 3,000"));
		}finally{
			Locale.setDefault(locale);
		}
	}

	@Test
	void wrapOrder() throws Exception {
		defaults();
		// slow wrap at 0:30:00, ChX split across the end of memory
		Memory m = new Memory(2, 0x101, 1000).channel(0, "Voltage", "SE", 1f, 0f).text(1410, "\0\u001e\0\u000c\u0011\u001a");
		m.b.putFloat(496, 1f);
		m.time(8, 0, 0, 12, 17, 26).words(0x8000, 3, 0x8003, 0x8000, 0xFFFF, 0xFFFF, 0x8555, 1, 0x8001, 0x8000, 2, 0x8002);
		assertTrue(unpack(m).endsWith("\n2026/12/17 0:30:01, 1.000, 1.000\n2026/12/17 0:30:02, 2.000, 2.000"
				+ "\n2026/12/17 0:30:03, 3.000, 3.000"), unpack(m));
		// the older part ends on a whole scan
		m.b.position(1536+12);
		m.words(3, 0x8003, 0x8000, 0xFFFF, 0x8555, 0x8555, 1, 0x8001, 0x8000, 2, 0x8002, 0x8000);
		assertTrue(unpack(m).endsWith("\n2026/12/17 0:30:01, 1.000, 1.000\n2026/12/17 0:30:02, 2.000, 2.000"
				+ "\n2026/12/17 0:30:03, 3.000, 3.000"), unpack(m));
		// firmware below 1.00.79: the rows count on from the wrap timestamp too
		m = new Memory(2, 0x001, 1000).channel(0, "Voltage", "SE", 1f, 0f).text(32, "1.00.50").text(1410, "\0\u001e\0\u000c\u0011\u001a");
		m.time(8, 0, 0, 12, 17, 26).words(3, 4, 0xFFFF, 1, 2);
		assertTrue(unpack(m).endsWith("\n2026/12/17 0:30:02, 1.000\n2026/12/17 0:30:03, 2.000"
				+ "\n2026/12/17 0:30:04, 3.000\n2026/12/17 0:30:05, 4.000"), unpack(m));
		// fast wrap: the oldest data set starts at the first timestamp after the end code
		m = new Memory(37, 0x001, 1000).channel(0, "Voltage", "SE", 1f, 0f).text(1410, "\u0009\0\0\u000c\u0011\u001a");
		m.time(8, 0, 0, 12, 17, 26).words(5, 6, 0xFFFF, 0xFFFF, 0x0999).time(9, 0, 0, 12, 17, 26).words(1, 2);
		assertTrue(unpack(m).endsWith("\n\nData Set 1\n2026/12/17 9:00:00, 1.000\n2026/12/17 9:00:01, 2.000"
				+ "\n2026/12/17 9:00:02, 5.000\n2026/12/17 9:00:03, 6.000"), unpack(m));
	}
}
