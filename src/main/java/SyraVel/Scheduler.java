package SyraVel;

import SelleRia.Unpack_All_Data;

import XR5_Silent_Comm.XR5_Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;

/**
 * Collects the XR5's memory at once and then every hour into Pace/Data/Sched-yyyyMMdd-HHmmss
 * (.txt or .csv, as userSettings.xsf says), unpacks it to text and reports each step to the log
 * and the window, until stopRunning().
 */
class Scheduler extends Thread {
	private static final long INTERVAL = 60L*60L*1000L;
	/** Static like Ethernet_Scheduler's, so the window's Stop reaches it; each constructor sets it. */
	private static volatile boolean keepRunning = true;

	private JDialog parent;
	private PrintWriter log;
	private Dial_Out_Monitor notifyWindow;
	private InputStream serialIn;
	private OutputStream serialOut;
	private final DateFormat timeFmt = DateFormat.getDateTimeInstance();
	private String dFileExt = ".txt";
	private File dataFolder = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"Data");
	private File userSettingsFile = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"userSettings.xsf");

	public static void stopRunning(){
		keepRunning = false;
	}

	Scheduler(JDialog parent, PrintWriter log, Dial_Out_Monitor notifyWindow, InputStream serialIn, OutputStream serialOut){
		this.parent = parent;
		this.log = log;
		this.notifyWindow = notifyWindow;
		this.serialIn = serialIn;
		this.serialOut = serialOut;
		keepRunning = true;
		int fileExtIndex = 0;
		try{
			ObjectInputStream r = new ObjectInputStream(new FileInputStream(userSettingsFile));
			fileExtIndex = r.readByte();
			r.close();
		}catch(Exception e){System.err.println(e);}
		if(fileExtIndex != 0)
			dFileExt = ".csv";
	}

	public void run(){
		while(keepRunning){
			collect();
			long next = System.currentTimeMillis() + INTERVAL;
			while(keepRunning && System.currentTimeMillis() < next){
				try{
					Thread.sleep(100);
				}catch(InterruptedException e){}
			}
		}
	}

	/** One collection: the data command into a new Sched- file, then unpacking it. */
	private void collect(){
		Date now = new Date();
		File dataFile = new File(dataFolder, "Sched-"+new SimpleDateFormat("yyyyMMdd-HHmmss").format(now)+dFileExt);
		report("\n\nCollecting Data on: "+timeFmt.format(now));
		XR5_Protocol req = new XR5_Protocol(null, serialIn, serialOut, 1, dataFile, null);
		if(!req.getSuccessState()){
			report(": failed");
			return;
		}
		report(": Successful\nUnpacking "+dataFile.getPath());
		Unpack_All_Data unpack = new Unpack_All_Data(dataFile, serialIn, serialOut, false, true);
		report(unpack.getSuccessState() ? ": Successful" : ": failed to unpack binary data");
	}

	private void report(String message){
		notifyWindow.appendToDialog(message);
		log.print(message);
		log.flush();
	}
}
