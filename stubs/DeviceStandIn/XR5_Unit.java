package DeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/*
 * Device stand-in, not part of LogXR: the XR5 logger's side of the wire protocol. It keeps a
 * 1536-byte setup block (a received setup replaces it) and a memory (--memory FILE, the data region
 * that follows the block), and answers ESC + command: 1 block and memory, 2 status block, 3 receive
 * a setup, 9 unit summary, 10 start logging, 12 clear retry flag, 21/22 real-time start/end.
 */
class XR5_Unit {
	private static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15;
	private static final int BATTERY_MV = 3600;
	private XR5_StandIn link;
	private byte[] block = new byte[1536];
	private byte[] memory = new byte[0];
	private String model, unitID, fwRev, password, range;
	private int scan = 0;
	private Thread streaming;

	XR5_Unit(XR5_StandIn link, String[] options) throws IOException {
		this.link = link;
		model = XR5_StandIn.option(options, "--model", "XR5-8A-M");
		unitID = XR5_StandIn.option(options, "--unit", "XR5-0001");
		fwRev = XR5_StandIn.option(options, "--fw", "1.01.10");
		password = XR5_StandIn.option(options, "--password", null);
		range = XR5_StandIn.option(options, "--range", "3");
		String file = XR5_StandIn.option(options, "--memory", null);
		if(file != null)
			memory = Files.readAllBytes(Paths.get(file));
	}

	void command(int command) throws IOException {
		switch(command){
		case 1:
			link.send(ACK);
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			image.write(status());
			image.write(memory);
			sendPackets(image.toByteArray());
			break;
		case 2:
			link.send(ACK);
			sendPackets(status());
			break;
		case 3:
			link.send(ACK);
			receiveSetup();
			break;
		case 9:
			link.send(ACK);
			sendPackets(summary());
			break;
		case 10:
			link.send(ACK);
			link.print("XR5 logging started");
			break;
		case 12:
			link.send(ACK);
			link.print("XR5 retry flag cleared");
			break;
		case 21:
			link.send(ACK);
			if(streaming == null){
				streaming = new Thread(this::stream);
				streaming.setDaemon(true);
				streaming.start();
			}
			link.print("XR5 real-time start");
			break;
		case 22:
			if(streaming != null){
				streaming.interrupt();
				try{
					streaming.join(2000);
				}catch(InterruptedException e){}
				streaming = null;
			}
			link.send(ACK);
			link.print("XR5 real-time end");
			break;
		default:
			link.send(NAK);
			link.print("XR5 refused command "+command);
		}
	}

	/** The block with the unit's model, ID, firmware, battery and count of reading words. */
	private byte[] status(){
		byte[] status = block.clone();
		put(status, 0, 16, model);
		put(status, 16, 16, unitID);
		put(status, 32, 8, fwRev);
		int words = 0;
		for(int i = 0; i+1 < memory.length; i += 2)
			if((memory[i+1] & 0xF0) < 0xE0)
				words++;
		status[1500] = (byte)BATTERY_MV;
		status[1501] = (byte)(BATTERY_MV >> 8);
		status[1508] = (byte)words;
		status[1509] = (byte)(words >> 8);
		return status;
	}

	private static void put(byte[] block, int offset, int length, String text){
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		for(int i = 0; i < length; i++)
			block[offset+i] = i < bytes.length ? bytes[i] : 0;
	}

	/** Password characters one below the real ones, 0 when a password is set, model, ID, firmware, mV range. */
	private byte[] summary(){
		StringBuilder text = new StringBuilder();
		for(int i = 0; i < 8; i++)
			text.append((char)((password != null && i < password.length() ? password.charAt(i) : ' ') - 1));
		text.append(password != null ? (char)0 : (char)1);
		text.append(model).append(",UnitID: ").append(unitID).append(",FwRev: ").append(fwRev).append(",").append(range);
		return text.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Sends data in 1024-byte packets, each resent on NAK up to three tries, then EOT. */
	private void sendPackets(byte[] data) throws IOException {
		for(int at = 0; at < data.length; at += 1024){
			int length = Math.min(1024, data.length - at);
			byte[] packet = new byte[length+4];
			packet[0] = SOH;
			packet[1] = (byte)length;
			packet[2] = (byte)(length >> 8);
			System.arraycopy(data, at, packet, 3, length);
			packet[length+3] = checksum(packet, 3, length);
			int tries = 0;
			do{
				if(tries++ == 3){
					link.print("XR5 transfer failed");
					return;
				}
				link.send(packet);
			}while(awaitReply() != ACK);
		}
		link.send(EOT);
		awaitReply();
	}

	private int awaitReply() throws IOException {
		int b;
		while((b = link.readByte(2000)) >= 0 && b != ACK && b != NAK);
		return b;
	}

	/** Command 3: packets until EOT; 1536 bytes replace the block. */
	private void receiveSetup() throws IOException {
		ByteArrayOutputStream setup = new ByteArrayOutputStream();
		StringBuilder sizes = new StringBuilder();
		while(true){
			int b = link.readByte(2000);
			if(b < 0){
				link.print("XR5 setup transfer timed out");
				return;
			}
			if(b == EOT){
				link.send(ACK);
				break;
			}
			if(b != SOH)
				continue;
			int length = link.readByte(2000) + (link.readByte(2000) << 8);
			byte[] payload = new byte[Math.max(0, Math.min(length, 1024))];
			for(int i = 0; i < payload.length; i++)
				payload[i] = (byte)link.readByte(2000);
			if(length < 1 || length > 1024 || (byte)link.readByte(2000) != checksum(payload, 0, payload.length)){
				link.send(NAK);
				continue;
			}
			setup.write(payload);
			sizes.append(sizes.length() > 0 ? ", " : "").append(length);
			link.send(ACK);
		}
		link.print("XR5 packet sizes received: "+sizes);
		if(setup.size() != 1536){
			link.print("XR5 setup of "+setup.size()+" bytes ignored");
			return;
		}
		block = setup.toByteArray();
		StringBuilder channels = new StringBuilder();
		String[] names = {"Ch1", "Ch2", "Ch3", "Ch4", "Ch5", "Ch6", "Ch7", "Ch8", "ChX", "ChY", "ChZ", "Amb"};
		int mask = (block[50] & 0xFF) | (block[51] & 0xFF) << 8;
		for(int i = 0; i < names.length; i++)
			if((mask & (1 << i)) != 0)
				channels.append(' ').append(names[i]);
		long rate = (block[52] & 0xFFL) | (block[53] & 0xFFL) << 8 | (block[54] & 0xFFL) << 16 | (block[55] & 0xFFL) << 24;
		link.print("XR5 setup received: model "+text(0, 16)+", mode "+block[48]+", channels"+channels
				+", sample rate "+rate+" ms, scale "+(block[49] == 0 ? "C" : "F"));
	}

	private String text(int offset, int length){
		int end = offset;
		while(end < offset+length && block[end] != 0)
			end++;
		return new String(block, offset, end-offset, StandardCharsets.ISO_8859_1);
	}

	private static byte checksum(byte[] bytes, int offset, int length){
		int sum = 0;
		for(int i = offset; i < offset+length; i++)
			sum += bytes[i];
		return (byte)sum;
	}

	/** Real-time mode: one line of raw readings a second, from successive scans of the memory. */
	private void stream(){
		try{
			while(!Thread.currentThread().isInterrupted()){
				link.send((nextScan()+"\r\n").getBytes(StandardCharsets.ISO_8859_1));
				Thread.sleep(1000);
			}
		}catch(InterruptedException e){
		}catch(IOException e){
			System.err.println(e);
		}
	}

	/**
	 * The readings of the next scan in memory: words (channel in the top 4 bits, value in the low
	 * 12) while the channel rises; timestamps (channel 14, 15: six words) are skipped, the end code
	 * 0xFFFF starts again at the top, ChX-ChZ take two words (low 12 bits first).
	 */
	private String nextScan(){
		StringBuilder line = new StringBuilder();
		int last = -1;
		for(int steps = 0; steps < memory.length; steps++){
			if(scan*2+1 >= memory.length){
				scan = 0;
				if(line.length() > 0)
					break;
				continue;
			}
			int word = word(scan);
			int channel = word >>> 12;
			if(word == 0xFFFF || channel >= 14){
				scan = word == 0xFFFF ? 0 : scan+6;
				if(line.length() > 0)
					break;
				continue;
			}
			if(channel <= last)
				break;
			int value = word & 0xFFF;
			scan++;
			if(channel >= 8 && channel <= 10 && scan*2+1 < memory.length){
				value |= (word(scan) & 0xFFF) << 12;
				scan++;
			}
			line.append(line.length() > 0 ? "," : "").append(value);
			last = channel;
		}
		return line.length() > 0 ? line.toString() : "2048,2048,2048,2048";
	}

	private int word(int index){
		return (memory[index*2] & 0xFF) | (memory[index*2+1] & 0xFF) << 8;
	}
}
