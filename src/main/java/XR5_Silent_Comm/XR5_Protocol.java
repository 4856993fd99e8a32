package XR5_Silent_Comm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.LongConsumer;

import javax.swing.JFrame;

/**
 * Runs one command of the XR5 protocol in its constructor: ESC and the command byte, answered ACK
 * (NAK: refused). For commands 1, 2 and 9 the unit then sends packets, kept in receiveFile or, when
 * that is null, as the response string; for command 3 the host sends sendFile in packets. A packet
 * is SOH, a 2-byte little-endian length, the payload and the low 8 bits of its sum; EOT ends.
 */
public class XR5_Protocol {
	public static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15, ESC = 0x1B;
	private static final int TRIES = 3;
	private static String system = System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator");

	private InputStream in;
	private OutputStream out;
	private LongConsumer progress;
	private int packetSize = 128, pause = 0, timeout = 2000;
	private boolean success = false;
	private String response = "";

	public XR5_Protocol(JFrame parent, InputStream serialIn, OutputStream serialOut, int command, File receiveFile, File sendFile){
		this(serialIn, serialOut, command, receiveFile, sendFile, null);
	}

	/** The same, telling progress (when not null) how many bytes have gone either way. */
	public XR5_Protocol(InputStream serialIn, OutputStream serialOut, int command, File receiveFile, File sendFile, LongConsumer progress){
		this.in = serialIn;
		this.out = serialOut;
		this.progress = progress;
		readOptions();
		try{
			success = run(command, receiveFile, sendFile);
		}catch(IOException e){
			System.err.println(e);
		}
	}

	public boolean getSuccessState(){
		return success;
	}

	public String getResponseString(){
		return response;
	}

	/** Port Options: xmOpt.xsf (long packets) and comDel.xsf (pause, reply timeout, on flag). */
	private void readOptions(){
		File xmOpt = new File(system+"xmOpt.xsf");
		if(xmOpt.length() > 0){
			try{
				ObjectInputStream r = new ObjectInputStream(new FileInputStream(xmOpt));
				if(r.readBoolean())
					packetSize = 1024;
				r.close();
			}catch(Exception e){
				System.err.println(e);
			}
		}
		File comDel = new File(system+"comDel.xsf");
		if(comDel.length() > 0){
			try{
				ObjectInputStream r = new ObjectInputStream(new FileInputStream(comDel));
				int[] delays = (int[])r.readObject();
				r.close();
				if(delays[2] == 1){
					pause = delays[0];
					timeout = delays[1];
				}
			}catch(Exception e){
				System.err.println(e);
			}
		}
	}

	private boolean run(int command, File receiveFile, File sendFile) throws IOException {
		out.write(new byte[] {ESC, (byte)command});
		out.flush();
		if(await() != ACK)
			return false;
		if(command == 3)
			return send(Files.readAllBytes(sendFile.toPath()));
		if(command == 1 || command == 2 || command == 9){
			byte[] received = receive();
			if(received == null)
				return false;
			if(receiveFile != null){
				FileOutputStream file = new FileOutputStream(receiveFile);
				file.write(received);
				file.close();
			} else
				response = new String(received, StandardCharsets.ISO_8859_1);
		}
		return true;
	}

	/** Sends data in packets, each resent on NAK or silence up to three tries, then EOT. */
	private boolean send(byte[] data) throws IOException {
		for(int at = 0; at < data.length; at += packetSize){
			int length = Math.min(packetSize, data.length - at);
			byte[] packet = new byte[length+4];
			packet[0] = SOH;
			packet[1] = (byte)length;
			packet[2] = (byte)(length >> 8);
			System.arraycopy(data, at, packet, 3, length);
			packet[length+3] = checksum(packet, 3, length);
			int tries = 0;
			do{
				if(tries++ == TRIES)
					return false;
				sleep(pause);
				out.write(packet);
				out.flush();
			}while(await() != ACK);
			if(progress != null)
				progress.accept(at + length);
		}
		out.write(EOT);
		out.flush();
		return await() == ACK;
	}

	/** Receives packets until EOT; null when the unit goes silent or a packet fails three times. */
	private byte[] receive() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int bad = 0;
		while(true){
			int b = await(SOH, EOT);
			if(b < 0)
				return null;
			if(b == EOT){
				out.write(ACK);
				out.flush();
				return data.toByteArray();
			}
			byte[] payload = packet();
			if(payload == null){
				if(++bad == TRIES)
					return null;
				out.write(NAK);
			} else {
				bad = 0;
				data.write(payload);
				out.write(ACK);
				if(progress != null)
					progress.accept(data.size());
			}
			out.flush();
		}
	}

	/** The rest of a packet after SOH: its payload, or null for a bad length, checksum or a gap. */
	private byte[] packet() throws IOException {
		int low = read(), high = read();
		if(low < 0 || high < 0)
			return null;
		int length = low + (high << 8);
		if(length < 1 || length > 1024)
			return null;
		byte[] payload = new byte[length];
		for(int i = 0; i < length; i++){
			int b = read();
			if(b < 0)
				return null;
			payload[i] = (byte)b;
		}
		int sum = read();
		if(sum < 0 || (byte)sum != checksum(payload, 0, length))
			return null;
		return payload;
	}

	private static byte checksum(byte[] bytes, int offset, int length){
		int sum = 0;
		for(int i = offset; i < offset+length; i++)
			sum += bytes[i];
		return (byte)sum;
	}

	/** Skips other bytes until one of the replies (ACK or NAK by default) comes; -1 on timeout. */
	private int await(int... replies) throws IOException {
		if(replies.length == 0)
			replies = new int[] {ACK, NAK};
		long end = System.currentTimeMillis() + timeout;
		while(true){
			int b = read(end);
			if(b < 0)
				return -1;
			for(int reply : replies)
				if(b == reply)
					return b;
		}
	}

	private int read() throws IOException {
		return read(System.currentTimeMillis() + timeout);
	}

	/** The next byte, or -1 when none came before the deadline. */
	private int read(long end) throws IOException {
		while(in.available() <= 0){
			if(System.currentTimeMillis() >= end)
				return -1;
			sleep(1);
		}
		return in.read();
	}

	private static void sleep(int milliseconds){
		if(milliseconds <= 0)
			return;
		try{
			Thread.sleep(milliseconds);
		}catch(InterruptedException e){}
	}
}
