package DeviceStandIn;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/*
 * Device stand-in, not part of LogXR: plays the devices at the other end of the serial link (the
 * XR5 logger, the DS100 network module and the modem) so that LogXR can run without them. It runs
 * on a serial port (one end of a socat pty pair) or on a stream pair that tests join to the
 * program, and prints what it is told to do.
 *
 * XR5_StandIn PORT [--memory FILE] [--model M] [--unit ID] [--fw REV] [--password P] [--range D] [--calls N]
 */
public class XR5_StandIn implements Runnable {
	static final int STX = 0x02, ESC = 0x1B;

	private InputStream in;
	private OutputStream out;
	private PrintStream log;
	private XR5_Unit unit;
	private volatile boolean running = true;
	private int callsLeft;
	private boolean initialized = false;

	public XR5_StandIn(InputStream in, OutputStream out, PrintStream log, String... options) throws IOException {
		this.in = in;
		this.out = out;
		this.log = log;
		this.unit = new XR5_Unit(this, options);
		this.callsLeft = Integer.parseInt(option(options, "--calls", "0"));
	}

	public static void main(String[] args) throws IOException {
		SerialPortLocal port = new SerialPortLocal(new SerialConfig(args[0]));
		String[] options = new String[args.length-1];
		System.arraycopy(args, 1, options, 0, options.length);
		System.out.println("Stand-in listening on "+args[0]);
		new XR5_StandIn(new SerInputStream(port), new SerOutputStream(port), System.out, options).run();
	}

	/** The value following name among the options, or the default when it is not given. */
	static String option(String[] options, String name, String defaultValue){
		for(int i = 0; i+1 < options.length; i++)
			if(options[i].equals(name))
				return options[i+1];
		return defaultValue;
	}

	public void stop(){
		running = false;
	}

	public void run(){
		StringBuilder line = new StringBuilder();
		try{
			while(running){
				int b = readByte(100);
				if(b < 0)
					continue;
				if(b == ESC){
					int command = readByte(2000);
					if(command >= 0)
						unit.command(command);
				} else if(b == STX){
					ds100Frame();
				} else if(b == '\r' || b == '\n'){
					if(line.length() > 0)
						modemLine(line.toString());
					line.setLength(0);
				} else if(b >= ' ' && b < 0x7F){
					line.append((char)b);
					if(line.toString().equals("+++")){
						modemLine("+++");
						line.setLength(0);
					}
				}
			}
		}catch(IOException e){
			System.err.println(e);
		}
	}

	/** The next byte, or -1 when none came within the time. */
	int readByte(int milliseconds) throws IOException {
		long end = System.currentTimeMillis() + milliseconds;
		while(in.available() <= 0){
			if(!running || System.currentTimeMillis() >= end)
				return -1;
			try{
				Thread.sleep(1);
			}catch(InterruptedException e){
				return -1;
			}
		}
		return in.read();
	}

	synchronized void send(byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	synchronized void send(int b) throws IOException {
		out.write(b);
		out.flush();
	}

	void print(String text){
		log.println(text);
		log.flush();
	}

	/** DS100: STX 'S' command data CR sets one setting, STX 'E' CR restarts; each is answered STX 'A'. */
	private void ds100Frame() throws IOException {
		StringBuilder frame = new StringBuilder();
		int b;
		while((b = readByte(2000)) >= 0 && b != '\r')
			frame.append((char)b);
		if(frame.length() == 0)
			return;
		if(frame.charAt(0) == 'S' && frame.length() >= 3)
			print("DS100 "+frame.substring(1, 3)+" "+frame.substring(3));
		else if(frame.charAt(0) == 'E')
			print("DS100 restart");
		else
			return;
		send(new byte[] {STX, 'A'});
	}

	/**
	 * The modem: one AT command line (or "+++"), answered OK. The first AT line is its init: the
	 * first call follows it, and each ATH hang-up is followed a few seconds later by the next call
	 * while calls are left.
	 */
	private void modemLine(String line) throws IOException {
		String command = line.toUpperCase();
		if(!command.equals("+++") && !command.startsWith("AT"))
			return;
		send("\r\nOK\r\n".getBytes("ISO-8859-1"));
		if(command.startsWith("ATH")){
			print("Modem hang-up");
			placeCall(2000);
		} else if(command.startsWith("AT") && !initialized){
			initialized = true;
			print("Modem init "+line);
			placeCall(500);
		}
	}

	/** Rings after the pause, then connects, when a call is left. */
	private void placeCall(final int pause){
		if(callsLeft <= 0)
			return;
		callsLeft--;
		Thread caller = new Thread(){
			public void run(){
				try{
					Thread.sleep(pause);
					if(!running)
						return;
					print("Modem call");
					send("\r\nRING\r\n".getBytes("ISO-8859-1"));
					Thread.sleep(200);
					send("\r\nCONNECT 9600\r\n".getBytes("ISO-8859-1"));
				}catch(Exception e){
					System.err.println(e);
				}
			}
		};
		caller.setDaemon(true);
		caller.start();
	}
}
