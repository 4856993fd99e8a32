package SelleRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class UnpackDataRegionTest {
	static File system = new File(System.getProperty("user.home"), "Pace/System");

	/** A memory image: the setup block, then the data region's words. */
	static class Memory {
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
		byte[] bytes(){
			byte[] out = new byte[b.position()];
			b.get(0, out);
			return out;
		}
	}

	static void settings(String name, int... bytes) throws Exception {
		ObjectOutputStream w = new ObjectOutputStream(new FileOutputStream(new File(system, name)));
		for(int x : bytes) w.writeByte(x);
		w.close();
	}

	static String unpack(Memory m) throws Exception {
		system.mkdirs();
		File f = new File("target/unpack.txt");
		Files.write(f.toPath(), m.bytes());
		assertTrue(new Unpack_All_Data(f, null, null, false, false).getSuccessState());
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	void scratch() throws Exception {
		settings("userSettings.xsf", 0, 2, 0, 0);
		settings("userSettings2.xsf", 1, 0, 0);
		settings("setVOpt.xsf", 0);
		Memory m = new Memory(1, 0x103, 500).channel(0, "Temperature", "SE", 0.1f, -10f).channel(1, "Humidity", "SE", 0.05f, 0f);
		m.b.putFloat(496, 0.01f); m.b.putFloat(508, 0f);
		m.time(10, 20, 30, 12, 17, 26).words(300, 0x1000|1000, 0x8123, 0x8456, 300, 0x1000|1000, 0x8001, 0x8000, 0xFFFF);
		System.out.println(unpack(m));
		settings("userSettings.xsf", 0, 1, 0, 1);
		settings("setVOpt.xsf", 1);
		System.out.println(unpack(m));
	}
}
