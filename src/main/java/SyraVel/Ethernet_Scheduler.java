/*
 * Runs a scheduler session over ethernet and logs it. The constructor picks a log file and opens
 * it. The file is either chosen by the user or auto-named from a counter kept in autoName.xsf and
 * placed in the folder of the log last chosen. run() then starts a daemon Scheduler that shares
 * the log, the dialog window and the streams, and idles until the static stop flag is cleared; it
 * then records the stop and closes the log. Each constructor sets the flag back to true, and
 * stopRunning() clears it for whichever instance is running.
 */
package SyraVel;

import FileChooser.SelectEthernetLogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JDialog;

/**
 * This runs the ethernet scheduler.
 */
class Ethernet_Scheduler extends Thread {

  /**
   * Static and volatile so that a stopRunning() call made from another thread is seen by the
   * polling loop in run().
   */
  private static volatile boolean keepRunning = true;

  private Dial_Out_Monitor notifyWindow;
  private final DateFormat timeFmt = DateFormat.getDateTimeInstance();
  private PrintWriter ethernetLog;
  private InputStream serialIn;
  private OutputStream serialOut;
  private File logFile;
  /**
   * Set to false when the log cannot be chosen, located or opened; in each of those cases
   * ethernetLog stays null.
   */
  private boolean success = true;
  private JDialog parent;
  
  /**
   * True picks an automatic log name and folder; false asks the user to choose the log file.
   */
  private boolean startSched;
  
  public boolean getSuccess(){
	  return success;
  }
  
  private File lastLogSettingsFile = new File(System.getProperty("user.home")+
	    System.getProperty("file.separator")+
	    "Pace"+
	    System.getProperty("file.separator")+
	    "System"+
	    System.getProperty("file.separator")+
	    "ethfil.xsf");
  private String numstr = null;
  private String autoFileName = null;
  /**
   * Holds the next log number as five zero-padded digits, rewritten each time an automatic log is
   * named.
   */
  private File autoNameFile = new File(System.getProperty("user.home")+
          System.getProperty("file.separator")+
          "Pace"+
          System.getProperty("file.separator")+
          "System"+
          System.getProperty("file.separator")+
          "autoName.xsf");

  public static void stopRunning() {
    keepRunning = false;
  } 

  Ethernet_Scheduler(JDialog parent, 
		  			Dial_Out_Monitor dialView, 
		  			InputStream serialIn, 
		  			OutputStream serialOut, 
		  			boolean startSched) {
    this.notifyWindow = dialView;
    this.parent = parent;
    this.serialIn = serialIn;
    this.serialOut = serialOut;
    keepRunning = true;
    this.startSched = startSched;
    if(startSched == false){
  	  System.err.println("startSched = " + startSched);
    }
    if(startSched == false){
    	// Get file from user
    	SelectEthernetLogFile fileSelector;
    	fileSelector = new SelectEthernetLogFile(parent);
    	logFile = fileSelector.getLogFile();
    	if (logFile == null) {
    	  success = false;
    	  return;
    	}
    } else { //create a file automatically in folder
    	// check file name
    	  try {
    		  BufferedReader in = new BufferedReader(new FileReader(autoNameFile));
    		  numstr = in.readLine();
    		  in.close();
    	  } 
    	  catch (Exception e) {
    		  System.err.println(e);
    	  }
    	  // Example: a counter file holding "00007" gives SchedulerLog-00007.txt and rewrites the
    	  // file as "00008". With no file, the log is SchedulerLog-00001.txt and "00002" is
    	  // written.
    	  if (numstr == null) numstr = "00001"; // no counter yet: the first log, as the start seeds it
    	  int autoNameCount = Integer.parseInt(numstr.trim());
    	  String firstPart = "SchedulerLog";
    	  String endPart = String.format("%05d", autoNameCount);
    	  autoFileName = firstPart+'-'+endPart+".txt";
    	  autoNameCount++;
    	  try{
    		  FileWriter writer = new FileWriter(autoNameFile);
    		  writer.write(String.format("%05d", autoNameCount)); 	  
    		  writer.close();
    	  }catch (IOException e) {
    		  System.err.println(e);
    	  }
    	  // get path from the log last chosen, kept in ethfil.xsf
    	  File lastLogFile = null;
	      try {
	    	  // Reads a serialized File; only its parent directory is reused, so the new log lands
	    	  // beside the log last chosen.
	    	  ObjectInputStream in = new ObjectInputStream(new FileInputStream(lastLogSettingsFile));
		      lastLogFile = (File)in.readObject();
		      in.close();
		      logFile = new File(lastLogFile.getParentFile()+ System.getProperty("file.separator")+autoFileName);
	      } catch (Exception e) {
	    	  System.err.println(e);
	    	  // with no folder of a log last chosen there is nowhere to put the log
	    	  success = false;
	    	  return;
	      }
    }

    // open the log file
    try {
      // FileOutputStream truncates any existing file with this name.
      ethernetLog = new PrintWriter(new FileOutputStream(logFile));

    } catch (IOException e) {
      System.err.println(e + " 66");
      success = false;
    }

  } // constructor

  /*
   * Thread run
   */
  public void run() {

	    notifyWindow.appendToDialog("Scheduler started: " + timeFmt.format(new Date()));
	    ethernetLog.println("Scheduler started: " + timeFmt.format(new Date()));

	    try {
	      notifyWindow.appendToDialog("\nLog file: " + logFile.getCanonicalPath());
	    } catch (IOException ex) {
	      ex.printStackTrace();
	    }
	    try {
	      ethernetLog.println("\nLog file: " + logFile.getCanonicalPath());
	    } catch (IOException ex) {
	      ex.printStackTrace();
	    }


	    // The Scheduler does the scheduled work on its own thread and writes to the same log and
	    // window. As a daemon thread it does not keep the JVM alive, and this thread only polls
	    // the stop flag every 100 ms.
	    Scheduler schedule = new Scheduler(parent, ethernetLog, notifyWindow, serialIn, serialOut);
	    schedule.setDaemon(true);
	    schedule.start();
	    while (keepRunning) {
	      try {
	        Thread.sleep(100); // sleep while waiting for stop request
	      } catch (InterruptedException e) {}
	    } // while not stopping...

	    // Reached only after stopRunning() clears the flag; the log is then flushed and closed.
	    notifyWindow.appendToDialog("\nRequest to stop on: " + timeFmt.format(new Date())+"\n");
	    ethernetLog.println("\nRequest to stop on: " + timeFmt.format(new Date()));
    
    // close files
    ethernetLog.flush();
    ethernetLog.close();

  } // thread
  
 

} // Ethernet_Scheduler class
