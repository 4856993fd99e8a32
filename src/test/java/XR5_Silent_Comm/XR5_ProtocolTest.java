package XR5_Silent_Comm;

import static org.junit.jupiter.api.Assertions.*;

import TestSupport.Pipe;
import TestSupport.StandInLink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class XR5_ProtocolTest {
	static File system = new File(System.getProperty("user.home"), "Pace/System");

	/**
	 * xmOpt.xsf holds the long-packets flag and comDel.xsf the delay array; the second element of
	 * that array acts as the response timeout.
	 */
	static void options(boolean longPackets, int[] delays) throws Exception {
		system.mkdirs();
		ObjectOutputStream w = new ObjectOutputStream(new FileOutputStream(new File(system, "xmOpt.xsf")));
		w.writeBoolean(longPackets);
		w.close();
		w = new ObjectOutputStream(new FileOutputStream(new File(system, "comDel.xsf")));
		w.writeObject(delays);
		w.close();
	}

	@AfterEach
	void clearOptions(){
		new File(system, "xmOpt.xsf").delete();
		new File(system, "comDel.xsf").delete();
	}

	@Test
	void setupGoesInThePacketSizeOfThePortOptionsAndComesBackInTheStatus() throws Exception {
		// 1536 bytes is the length the status block comes back with; the model goes in at index 0
		// and a 6 at index 48, which is checked in the status below.
		byte[] setup = new byte[1536];
		"XR5-8A-M".getBytes(0, 8, setup, 0);
		setup[48] = 6;
		File file = File.createTempFile("setup", ".xr5");
		file.deleteOnExit();
		Files.write(file.toPath(), setup);
		StandInLink link = StandInLink.pipes("--unit", "U7");
		try{
			options(true, new int[] {500, 1000, 0});
			assertTrue(new XR5_Protocol(null, link.programIn, link.programOut, 3, null, file).getSuccessState());
			// With long packets the 1536 bytes go as 1024 then 512; without long packets they go
			// as twelve packets of 128.
			link.waitPrinted("packet sizes received: 1024, 512\n", 2000);
			options(false, new int[] {20, 1000, 1});
			assertTrue(new XR5_Protocol(null, link.programIn, link.programOut, 3, null, file).getSuccessState());
			link.waitPrinted("packet sizes received: 128"+", 128".repeat(11)+"\n", 2000);
			XR5_Protocol status = new XR5_Protocol(null, link.programIn, link.programOut, 2, null, null);
			assertTrue(status.getSuccessState());
			byte[] block = status.getResponseString().getBytes("ISO-8859-1");
			assertEquals(1536, block.length);
			assertEquals(6, block[48]);
			assertEquals("U7", new String(block, 16, 2));
			assertFalse(new XR5_Protocol(null, link.programIn, link.programOut, 7, null, null).getSuccessState());
		}finally{
			link.close();
		}
	}

	@Test
	void badChecksumIsRefusedAndTheSameSenderTriesAgain() throws Exception {
		Pipe toUnit = new Pipe(), toHost = new Pipe();
		InputStream unit = toUnit.in;
		// the unit sends "hello" with a bad sum first; stray bytes before the replies are skipped
		CompletableFuture<XR5_Protocol> summary = CompletableFuture.supplyAsync(() -> new XR5_Protocol(null, toHost.in, toUnit.out, 9, null, null));
		assertArrayEquals(new byte[] {0x1B, 9}, read(unit, 2));
		// The stray 'x' before the unit's 0x06 must be skipped.
		toHost.out.write(new byte[] {'x', 0x06});
		toHost.out.write(packet("hello", 1));
		// The host refuses the bad sum with 0x15 and accepts the resent packet with 0x06; 0x04
		// from the unit then ends the exchange.
		assertEquals(0x15, unit.read());
		toHost.out.write(packet("hello", 0));
		assertEquals(0x06, unit.read());
		toHost.out.write(0x04);
		assertEquals(0x06, unit.read());
		assertEquals("hello", summary.get().getResponseString());
		assertTrue(summary.get().getSuccessState());

		// the host resends a packet the unit refused, and gives up after three tries
		File file = File.createTempFile("setup", ".xr5");
		file.deleteOnExit();
		Files.write(file.toPath(), "abc".getBytes());
		CompletableFuture<XR5_Protocol> send = CompletableFuture.supplyAsync(() -> new XR5_Protocol(null, toHost.in, toUnit.out, 3, null, file));
		read(unit, 2);
		toHost.out.write(0x06);
		// A packet is the payload plus 4 bytes, so "abc" takes 7.
		byte[] first = read(unit, 7);
		assertArrayEquals(packet("abc", 0), first);
		toHost.out.write(0x15);
		assertArrayEquals(first, read(unit, 7));
		toHost.out.write(0x15);
		assertArrayEquals(first, read(unit, 7));
		toHost.out.write(0x15);
		// After three refusals the send fails, and no fourth copy is waiting.
		assertFalse(send.get().getSuccessState());
		assertEquals(0, unit.available());
	}

	@Test
	void silentUnitFailsAfterTheReplyTimeout() throws Exception {
		// The response timeout is 300 ms; the upper bound of 1500 ms is under the pipe's own
		// two-second read wait, so the failure must come from the protocol's timeout.
		options(false, new int[] {0, 300, 1});
		Pipe toUnit = new Pipe(), toHost = new Pipe();
		long start = System.currentTimeMillis();
		assertFalse(new XR5_Protocol(null, toHost.in, toUnit.out, 10, null, null).getSuccessState());
		long took = System.currentTimeMillis() - start;
		assertTrue(took >= 300 && took < 1500, "took "+took);
	}

	/**
	 * Builds a unit packet: 1, the payload length, a zero byte, the payload, then the low byte of
	 * the payload sum plus checksumError. For "abc" with 0 the sum is 97+98+99=294, stored as 38;
	 * a checksumError of 1 makes it 39, a mismatch.
	 */
	static byte[] packet(String payload, int checksumError){
		byte[] packet = new byte[payload.length()+4];
		packet[0] = 1;
		packet[1] = (byte)payload.length();
		int sum = checksumError;
		for(int i = 0; i < payload.length(); i++)
			sum += packet[i+3] = (byte)payload.charAt(i);
		packet[packet.length-1] = (byte)sum;
		return packet;
	}

	/**
	 * On a Pipe each read waits up to two seconds and gives -1, stored as 0xFF, if nothing came.
	 */
	static byte[] read(InputStream in, int count) throws Exception {
		byte[] bytes = new byte[count];
		for(int i = 0; i < count; i++)
			bytes[i] = (byte)in.read();
		return bytes;
	}
}
