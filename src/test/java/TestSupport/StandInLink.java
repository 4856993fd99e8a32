package TestSupport;

import DeviceStandIn.XR5_StandIn;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Joins the device stand-in to the program: over a socat pty pair (the program then opens its end
 * with SerialPortLocal), or over a pair of pipes. What the stand-in prints is kept in printed().
 */
public class StandInLink implements AutoCloseable {
	private Process socat;
	private XR5_StandIn standIn;
	private Thread thread;
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/** The program's end: the pty's path, or the streams of the pipe pair. */
	public String programPort;
	public InputStream programIn;
	public OutputStream programOut;

	/** Over a socat pty pair in the build folder. */
	public static StandInLink pty(String... options) throws Exception {
		StandInLink link = new StandInLink();
		File dir = new File("target");
		String device = new File(dir, "ttyXR5").getAbsolutePath();
		link.programPort = new File(dir, "ttyLOGXR").getAbsolutePath();
		new File(device).delete();
		new File(link.programPort).delete();
		link.socat = new ProcessBuilder("socat", "pty,raw,echo=0,link="+device, "pty,raw,echo=0,link="+link.programPort).start();
		for(int i = 0; i < 100 && !(new File(device).exists() && new File(link.programPort).exists()); i++)
			Gui.pause(50);
		SerialPortLocal port = new SerialPortLocal(new SerialConfig(device));
		link.start(new SerInputStream(port), new SerOutputStream(port), options);
		return link;
	}

	/** Over a pair of pipes: the program reads programIn and writes programOut. */
	public static StandInLink pipes(String... options) throws Exception {
		StandInLink link = new StandInLink();
		Pipe toDevice = new Pipe(), toProgram = new Pipe();
		link.programOut = toDevice.out;
		link.programIn = toProgram.in;
		link.start(toDevice.in, toProgram.out, options);
		return link;
	}

	private void start(InputStream in, OutputStream out, String... options) throws IOException {
		standIn = new XR5_StandIn(in, out, new PrintStream(printed, true), options);
		thread = new Thread(standIn);
		thread.setDaemon(true);
		thread.start();
	}

	public String printed(){
		return printed.toString();
	}

	/** Waits until the stand-in has printed the fragment. */
	public void waitPrinted(String fragment, long milliseconds){
		long end = System.currentTimeMillis() + milliseconds;
		while(!printed().contains(fragment)){
			if(System.currentTimeMillis() > end)
				throw new AssertionError("Stand-in did not print \""+fragment+"\":\n"+printed());
			Gui.pause(50);
		}
	}

	public void close(){
		standIn.stop();
		try{
			thread.join(2000);
		}catch(InterruptedException e){}
		if(socat != null)
			socat.destroy();
	}
}
