package SyneRio;

import FileChooser.SelectModemLogFile;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialPortLocal;

import SelleRia.DataHeader;
import SelleRia.Unpack_All_Data;

import XR5_Silent_Comm.XR5_Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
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
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Listens to the modem for an incoming call and, once connected, exchanges
 * data, status and setup with the remote XR5 before hanging up.
 */

class BasicModemListener extends Thread {
  private boolean isData = false;
  private boolean success = true;
  private SerialPortLocal sp;
  private static volatile boolean keepRunning = true;
  private Dial_Out_Monitor notifyWindow;
  private final DateFormat timeFmt = DateFormat.getDateTimeInstance();
  private String unitID;
  private JDialog parent;
  private PrintWriter modemLog;
  private InputStream serialIn;
  private OutputStream serialOut;
  private String localModemInitFile = System.getProperty("user.home")+
    System.getProperty("file.separator")+
    "Pace"+
    System.getProperty("file.separator")+
    "System"+
    System.getProperty("file.separator")+
    "lmodInitfil2.xsf";
  
  //add for decide file ext
  private File userSettingsFile = new File(System.getProperty("user.home") +
    		  System.getProperty("file.separator") + 
    		  "Pace"+
    		  System.getProperty("file.separator") + 
    		  "System"+ 
    		  System.getProperty("file.separator") + 
    		  "userSettings.xsf");
   private String dFileExt=".txt";
   private int fileExtIndex=0;

  public static void stopRunning() {
    keepRunning = false;
  }

  public boolean getSuccessState() {
    return success;
  }

  BasicModemListener(JDialog parent, SerialPortLocal sp, SerInputStream in,
    SerOutputStream out, Dial_Out_Monitor dialView) {
    this.notifyWindow = dialView;
    this.parent = parent;
    this.sp = sp;
    this.serialIn = in;
    this.serialOut = out;
    keepRunning = true;

    // Get file from user
    SelectModemLogFile fileSelector;
    fileSelector = new SelectModemLogFile(parent);
    File logFile = fileSelector.getLogFile();
    if (logFile == null) {
      success = false;
      return;
    }
    if (!logFile.exists()) { // user may have entered a new file name
      try {
        logFile.createNewFile();
      } catch (IOException e) {
        System.err.println(e + " 73a");
      }
    }
    try {
      modemLog = new PrintWriter(new FileOutputStream(logFile));

    } catch (IOException e) {
       System.err.println(e + " 73b");
      success = false;
      return;
    }
    //Read the file extension
    try {
		ObjectInputStream r= new ObjectInputStream(new FileInputStream(userSettingsFile));
			fileExtIndex = r.readByte();
		r.close();
	} catch (Exception e) {System.err.println(e);}  //catch
	if(fileExtIndex==0){dFileExt=".txt";}
	else{dFileExt=".csv";}
	
    
    

    // initialize the local modem as specified in the file
    try {
      BufferedReader r = new BufferedReader(new FileReader(new File(
          localModemInitFile)));
      String localModemString = r.readLine();
      r.close();
      
      
      sp.setRTS(true);
      sp.txFlush();
      sp.putString(localModemString + "\r"); 
    } catch (IOException e) {
    	System.err.println(e + " 73c");
    }
    

    String rxedString = "";
    char rxChar = 0;
    
    // wait for the modem's answer to the init string
    try {
    	for (int i = 0; i < 3000; i++) {
    		if (sp.rxReadyCount() > 0) { //rxReadyCount for serial port objects 
                rxChar = (char) sp.getByte();
                if (rxChar >= '0' && rxChar <= 'z') {
                  rxedString += rxChar;
                  if(rxedString.startsWith("OK")||rxedString.startsWith("ERROR")){
                	  break; //escape the for loop
                  }
                }
              } else {
                try {
                  Thread.sleep(1);
                } catch (Exception e) {}
    		}
    	}
	   } catch (Exception e) {}

    
    if (rxedString.startsWith("OK")) {
      success = true;
      notifyWindow.appendToDialog("\nInitialized modem.");
      modemLog.println("\nInitialized modem.");
    } else if (rxedString.startsWith("ERROR")) {
      success = false;
      notifyWindow.appendToDialog("\nError connecting to modem.");
      modemLog.println("\nError connecting to modem.");
    } else if (rxedString.length() > 0){
      success = false;
      notifyWindow.appendToDialog("\nError connecting to modem.");
      modemLog.println("\nError connecting to modem.");
    }else {
      success = false;
      notifyWindow.appendToDialog("\nNo response from modem.");
      modemLog.println("\nNo response from modem.");
    }
  }

  /*
   * Answerer thread
   */
  public void run() {

    try { // to set up streams

      int b = 0;
      StringBuffer sb = new StringBuffer();

      notifyWindow.appendToDialog("\nStarted listening to modem on: "
        + timeFmt.format(new Date()));
      modemLog.println("Started listening to modem on: "
        + timeFmt.format(new Date()));

      while (keepRunning) {
        if ((b = sp.getByte()) != -1) {
          sb.append((char) b);
          if (scanForConnect(sb)) { // connection was made
            notifyWindow.appendToDialog("\n\nAnswered call on: "
              + timeFmt.format(new Date()));
            modemLog.println("\nAnswered call on: "
              + timeFmt.format(new Date()));
            interactWithXR5(); // do the silent communication
            sb = new StringBuffer(); // reset scanning object

          }
        } else {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {}
        }
      }

    } catch (IOException e) {
      success = false;
      System.err.println(e + " 73d");
    }

    notifyWindow.appendToDialog("\nRequest to stop on: "
      + timeFmt.format(new Date())+"\n");
    modemLog.println("\nRequest to stop modem listener at "
      + timeFmt.format(new Date()));
    modemLog.close();

  } // thread

  private boolean scanForConnect(StringBuffer sb) {
    if (sb.toString().endsWith("CONNECT")) {
      return true;
    } else {
      return false;
    } 
  }

  private void interactWithXR5() throws IOException {

    String model = null;
    String version = null;

    // get ID, model, and firmware version
    notifyWindow.appendToDialog("\nRequesting XR5 Unit ID information");
    modemLog.print("\nRequesting XR5 Unit ID information");

    
    ModemStatus status = new ModemStatus(null, serialIn, serialOut);
    if (status.getSuccessState()) {
      notifyWindow.appendToDialog(": Successful");
      modemLog.println(": Successful");
      File statusFile = status.getStatusFile();
      try {
        byte[] dataArray = new byte[(int) statusFile.length()];
        BufferedInputStream r = new BufferedInputStream(new FileInputStream(
            statusFile));
        r.read(dataArray);
        r.close();
        BufferedWriter writer = new BufferedWriter(new FileWriter(statusFile));
        DataHeader header = new DataHeader(writer, dataArray, serialIn,
          serialOut);
        model = header.getModel();
        version = header.getFwRev();
        String battery = header.getBattery();
        unitID = header.getUnitID();

        notifyWindow.appendToDialog("\nUnit ID: " + unitID);
        notifyWindow.appendToDialog("\n" + model + ", " + version + ", "
          + battery);
        modemLog.println("\nUnit ID: " + unitID);
        modemLog.println("\n" + model + ", " + version + ", " + battery);
        
        // sample count from the status bytes of the XR5
        int totalSamples = (dataArray[1509] & 0xFF) * 256 + (dataArray[1508] & 0xFF);
	if (totalSamples != 0){
		isData = true;
	}
	if (totalSamples == 0){
        	isData = false;
        }

      } catch (IOException e) {
        notifyWindow.appendToDialog("\nFile I/O error. Ending connection.");
        modemLog.print("\nFile I/O error. Ending connection.");
        System.err.println(e);
        hangUp();
        return;
      }
      // check unit id against UnitList
      notifyWindow.appendToDialog("\nRetrieving Unit List");
      modemLog.print("\nRetrieving Unit List");
      File unitList = new File(System.getProperty("user.home")
        + System.getProperty("file.separator") + "Pace"
        + System.getProperty("file.separator") + "Dial-up Data"
        + System.getProperty("file.separator") + "UnitList.xdi");
      if (!unitList.exists()) {
        notifyWindow.appendToDialog("\nA SERIOUS ERROR OCCURRED. THE UNIT LIST FILE DOES NOT EXIST.");
        modemLog.print("\nA SERIOUS ERROR OCCURRED. THE UNIT LIST FILE DOES NOT EXIST.");
        hangUp();
        return;
      }
      if(unitList.length()==0){
    	notifyWindow.appendToDialog("\nERROR: The Unit List is empty.");
      	modemLog.print("\nERROR: The Unit List is empty.");
    	hangUp();
        return;
      }
      File dataFolder = null;
      File statusFolder = null;
      File setupFolder = null;
      try {
        BufferedReader in = new BufferedReader(new FileReader(unitList));
        String line = null;
        while ((line = in.readLine()) != null) {
          if (line.contentEquals(new StringBuffer(unitID))) {
            in.readLine();
            dataFolder = new File(in.readLine());
            statusFolder = new File(in.readLine());
            setupFolder = new File(in.readLine());
            break;
          } else { // read past
            in.readLine();
            in.readLine();
            in.readLine();
            in.readLine();
          }
        }
        in.close();
      } catch (IOException e) {
        notifyWindow.appendToDialog("\nFile I/O error occurred. Cannot query XR5.");
        modemLog.print("\nFile I/O error occurred. Cannot query XR5.");
        hangUp();
        return;
      }
      if (dataFolder == null || statusFolder == null || setupFolder == null){
    	notifyWindow.appendToDialog("\nThe corresponding destination folders for this unit do not exist.");
      	modemLog.print("\nThe corresponding destination folders for this unit do not exist.");
      	hangUp();
      	return;
      }
      // folders obtained; ensure they exist
      if (!dataFolder.exists() || !statusFolder.exists()
          || !setupFolder.exists()) {
        notifyWindow.appendToDialog("\nThe corresponding destination folders for this unit do not exist.");
        modemLog.print("\nThe corresponding destination folders for this unit do not exist.");
        hangUp();
        return;
      } else { // folders exist. process data
        // call getData
        if (!getData(dataFolder)) {
          notifyWindow.appendToDialog("\nEnding connection.");
          modemLog.println("\nEnding connection.");
          hangUp();
          return;
        }
        // call getStatus
        if (!getStatus(statusFolder, statusFile)) {
          notifyWindow.appendToDialog("\nEnding connection.");
          modemLog.println("\nEnding connection.");
          hangUp();
          return;
        }
        // call sendSetup
        sendSetup(setupFolder);
        // end connection, and clear flags
        notifyWindow.appendToDialog("\nClearing retry flag. Ending connection.");
        modemLog.println("\nClearing retry flag. Ending connection.");

        
        XR5_Protocol req = new XR5_Protocol(null, serialIn, serialOut, 12, null, null);
        if (!req.getSuccessState()) {
          notifyWindow.appendToDialog("\nCould not clear flag. Ending call.");
          modemLog.println("\nCould not clear flag. Ending call.");
          hangUp();
          return;
        }
        hangUp();
        return;

      }
    } else {
      notifyWindow.appendToDialog(": unsuccessful, disconnecting.");
      modemLog.println(": unsuccessful, disconnecting.");
      hangUp();
    }
  }

  /*
   * Attempts to receive data from the remote XR5
   */
  private boolean getData(File dataFolder) throws IOException {
		if(isData== true){
		    notifyWindow.appendToDialog("\nCollecting Data");
		    modemLog.print("\nCollecting Data");
		  dataFolder = fileScroller(dataFolder);
		  if (dataFolder == null) {
		    notifyWindow.appendToDialog("\nData destination is invalid.");
		    modemLog.print("\nData destination is invalid.");
		    return false;
		  }
		  // must create the file
		  if (!dataFolder.exists()) {
		    try {
		      dataFolder.createNewFile();
		    } catch (IOException e) {
		      System.err.println(e + " 73e");
		    }
		  }
		  //create data file by DataGet
		  ModemData data = new ModemData (null, serialIn, serialOut, dataFolder);
		  if (data.getSuccessState()) {
			  Unpack_All_Data unpackAllData= new Unpack_All_Data(data.getDataFile(), serialIn, serialOut, false,true);
			if (unpackAllData.getSuccessState()) {
			    // report completion
			    notifyWindow.appendToDialog(": Successful");
			    modemLog.println(": Successful");
			    return true;
			} else {
			    notifyWindow.appendToDialog(": failed to unpack binary data");
			    modemLog.println(": failed to unpack binary data");
			    return false;
			}
		  } else {
			  // the unit holds samples, so the call ends here and the unit keeps its retry flag
			  notifyWindow.appendToDialog(": failed to receive data");
			  modemLog.println(": failed to receive data");
		    return false;
		  }
		} else {
		    notifyWindow.appendToDialog("\nCollecting Data: no data");
		    modemLog.print("\nCollecting Data: no data");
		  return true;
		}
  }

  /*
   * Attempts to receive status from the remote XR5
   */
  private boolean getStatus(File statusFolder, File statusFile) {

    notifyWindow.appendToDialog("\nReceiving Status");
    modemLog.print("\nReceiving Status");
    try {
      statusFolder = fileScroller(statusFolder);
      if (statusFolder == null) {
        notifyWindow.appendToDialog("\nStatus destination is invalid.");
        modemLog.print("\nStatus destination is invalid.");
        return false;
      }
      BufferedReader in = new BufferedReader(new FileReader(statusFile));
      statusFolder.createNewFile();
      BufferedWriter out = new BufferedWriter(new FileWriter(statusFolder));
      String string = null;
      while ((string = in.readLine()) != null) {
        out.write(string);
        out.newLine();
      }
      in.close();
      out.flush();
      out.close();
    } catch (IOException e) {
      System.err.println(e + " 73e");
      return false;
    }
    notifyWindow.appendToDialog(": Successful");
    modemLog.println(": Successful");
    return true;
  }

  /*
   * Sends the setup file to the remote XR5.
   */
  private void sendSetup(File setupFolder) {
    notifyWindow.appendToDialog("\nSending Setup");
    modemLog.print("\nSending Setup");
    if (!setupFolder.isDirectory()) {
      notifyWindow.appendToDialog(": failed. Setup source is invalid.");
      modemLog.println(": failed. Setup source is invalid.");
      return;
    } // folder specified is a valid directory
    if (setupFolder.list() == null || setupFolder.list().length == 0) {
      notifyWindow.appendToDialog(": failed. Setup file does not exist.");
      modemLog.println(": failed. Setup file does not exist.");
      return;
    } // contains a file
    setupFolder = setupFolder.listFiles()[0]; // setup
    if (setupFolder.length() != 1536) {
      notifyWindow.appendToDialog(": failed. Incorrect setup file.");
      modemLog.println(": failed. Incorrect setup file.");
      return;
    }
    // valid setup file. Go ahead and upload it.
        notifyWindow.appendToDialog("\nSetup File: " + setupFolder);
        modemLog.println("\nSetup File: " + setupFolder);
    ModemSetup setup = new ModemSetup(null, setupFolder, serialIn, serialOut);
    String reason = setup.getReleaseString();
    if (setup.getSuccessState()) {
      notifyWindow.appendToDialog("\nSetup: Successful.");
      modemLog.println("\nSetup: Successful.");
    } else {
      notifyWindow.appendToDialog("\nSetup: failed. " + reason);
      modemLog.println("\nSetup: failed. " + reason);
    }
    return;
  }

  /**
   * Scrolls through the numbered files of a directory to find the first
   * unused one
   * 
   * @param clientPath
   *          a <code>File</code> object pointing to the destination directory
   * 
   * @return a <code>File</code> object pointing to the next which the data
   *         should be inserted into
   */
  private File fileScroller(File clientPath) {
    // The parent is the directory
    if (!clientPath.isDirectory()) {
      notifyWindow.appendToDialog(clientPath.getPath()
        + " is not a valid directory.");
      modemLog.println(clientPath.getPath()
        + " is not a valid directory.");
      return null;
    }
    if (!clientPath.exists()) {
      notifyWindow.appendToDialog("\n" + clientPath.getPath()
        + " does not exist.");
      modemLog.println("\n" + clientPath.getPath()
        + " does not exist.");
      return null;
    }
    // check here if they exist
    if (clientPath.getPath().endsWith("Data")) {
      clientPath = new File(clientPath + System.getProperty("file.separator")
        + "Data-0000001" + dFileExt);
    } else {
      clientPath = new File(clientPath + System.getProperty("file.separator")
        + "Status-0000001.txt");
    }
    while (clientPath.exists()) {
      clientPath = getNextFile(clientPath);
      if (clientPath == null) {
        return null;
      }
    }
    return clientPath;
  } // fileScroller()

  private File getNextFile(File clientPath) {
    // separate file and directory
    String parentDir = clientPath.getParent();
    String child = clientPath.getName();

    // data file or status file
    if (child.startsWith("Data-")) {
      String number = child.substring(5, 12);
      String newNumber = Integer.toString(Integer.parseInt(number) + 1);
      // pad to seven digits
      while (newNumber.length() < 7) {
        newNumber = "0" + newNumber;
      }
      child = "Data-" + newNumber + dFileExt;
      // reassemble File object with parent Dir and incremented name
      return new File(parentDir, child);
    } else {
      String number = child.substring(7, 14);
      String newNumber = Integer.toString(Integer.parseInt(number) + 1);
      while (newNumber.length() < 7) {
        newNumber = "0" + newNumber;
      }
      child = "Status-" + newNumber + ".txt";
      // reassemble File object with parent Dir and incremented name
      return new File(parentDir, child);
    }
  }

  /*
   * Searches a list of XDI files for a recognized unit ID.
   */
  private ArrayList findMatchingUnitID(ArrayList xdiFiles) {
    ArrayList actionList = null; // action list
    for (int i = 0; i < xdiFiles.size(); i++) {
      if (((File) xdiFiles.get(i)).exists()) {
        if ((actionList = searchXDI_File((File) xdiFiles.get(i))) != null) {
          return actionList;
        }
      }
    }
    return actionList;
  }

  /*
   * Searches an individual XDI file for a recognized unit ID. Used in
   * findMatchingUnitID().
   */
  private ArrayList searchXDI_File(File xdiFile) {
    ArrayList actionList = new ArrayList();
    try {
      BufferedReader in = new BufferedReader(new FileReader(xdiFile));
      String line = null;
      while ((line = in.readLine()) != null) {
        if (line.startsWith("Unit ID: ")) { // check for unit id
          if (line.endsWith(unitID)) { // if unit id matches, get directories
            actionList.add(in.readLine()); // skip blank
            actionList.add(in.readLine()); // stuff
            actionList.add(in.readLine()); // unit path
            actionList.add(in.readLine()); // download path
            actionList.add(in.readLine()); // setup path
            return actionList;
          }
        }
      } // parse xdi file until a valid unitID is found
      return null;
    } catch (IOException e) {
      System.err.println(e + " 73f");
    }
    return null;
  }

  /*
   * Hangs up the modem.
   */
  private void hangUp() {

    // end RT mode on the XR5
    
    new XR5_Protocol(null, serialIn, serialOut, 22, null, null);
    try {
        Thread.sleep(1500);
      } catch (InterruptedException e) {}
      
    
    try { // add this for PiccoloLE because of command
      sp.putString("+++");  //mode change
    } catch (IOException e) {
      System.err.println(e + " 74a");
    }
    
    try {
      Thread.sleep(1500);
    } catch (InterruptedException e) {}
    
    try {
      sp.putString("ATH\r");
    } catch (IOException e) {
      System.err.println(e + " 74b");
    }
    
    try {
    	// hack around disconnect garbage by flushing serial port buffer 
    	// after hangup
      sp.rxFlush();
    } catch (IOException e) {
      System.err.println(e + " 74c");
    }
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {}
  }

  /*
   * Filters out possible null characters in a response string.
   */
  private String filterNullCharacters(String string) {
    StringBuffer sb = new StringBuffer(string);
    for (int i = 0; i < sb.length(); i++) {
      if (sb.charAt(i) == '\u0000') {
        sb.deleteCharAt(i);
        i--;
      }
    }
    return sb.toString();
  }
}
