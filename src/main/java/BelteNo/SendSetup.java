/*
 * Checks a logger setup buffer against the attached device and sends it over the given serial
 * streams, all inside the constructor. It first patches the caller's buffer with the stored
 * temperature scale, locale separators and cleared fields, and rejects preset or cycle starts that
 * are not in the future. It then asks the device for a unit summary and parses the model name,
 * firmware level, mV range and password state from it. The setup goes out only if the password
 * dialog succeeds and the setup model matches the attached model. The buffer, stamped with the
 * current time, is written to a temp file that the protocol object transmits, and then, depending
 * on run mode and the startLog flag, logging is reported as pending, started at once or offered to
 * the user; any failure shows a dialog and returns early.
 */
package BelteNo;

import TorviVia.LogModeConstants;

import SetupBlock.SetupBlockAccess;

import XR5_StreamCommProgressBar.XR5_Protocol;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

//
// SendSetup sends a setup buffer to the XR5
//

public class SendSetup implements LogModeConstants {
  private String path
          = System.getProperty("user.home") + System.getProperty("file.separator") + "Pace";
  /**
   * Temp file in the Pace folder under the user's home; the constructor overwrites it with the
   * patched setup buffer and hands it to the protocol object for transmission.
   */
  private String filename
          = System.getProperty("user.home")
          + System.getProperty("file.separator") + "Pace"
          + System.getProperty("file.separator") + "setup.tmp";

  private SetupBlockAccess setupBlock;
  private JFrame parent;
  private Thread thisThread;
  private boolean startLogOption = true;
  /**
   * Holds the persisted temperature scale as a single byte inside an object stream; it is read, or
   * filled with the default, before the buffer is patched.
   */
  private File setupOptionsFile
          = new File(System.getProperty("user.home") + System.getProperty("file.separator")
          + "Pace" + System.getProperty("file.separator")
          + "System" + System.getProperty("file.separator") + "setVOpt.xsf");
  /**
   * Temperature scale, 0 for Celsius and any other value for Fahrenheit; stays 0 if the options
   * file cannot be read, and is copied into offset 49 of the setup buffer.
   */
  private byte scale = 0;

  /***
   * Class constructor
   ***/
  public SendSetup(JFrame parent, byte[] setupArray, InputStream serialIn,
                   OutputStream serialOut, boolean startLog) {
    // The direct writes below change the caller's setupArray in place; setupBlock is consulted
    // only for the model name and run mode.
    this.setupBlock = new SetupBlockAccess(setupArray);
    this.parent = parent;
    this.startLogOption = startLog;

    //Check OPTIONS.
    if(!setupOptionsFile.exists()) {
      try {
        // createNewFile leaves an empty file, which the length check below then fills with the
        // default scale; a failure here is only logged.
        setupOptionsFile.createNewFile();
      }
      catch(java.io.IOException e) {
        System.err.println(e);
      }
    }
    // An empty file means no stored choice, so the default scale 0 is written for later runs to
    // read back; otherwise the first byte after the object stream header is read into scale.
    if(setupOptionsFile.length() == 0) {
      try {
        java.io.ObjectOutputStream w
                = new java.io.ObjectOutputStream(new java.io.FileOutputStream(
                setupOptionsFile));
        w.writeByte(scale);
        w.flush();
        w.close();
      }
      catch(Exception e) {
        System.err.println(e);
      }
    }
    else {
      try {
        java.io.ObjectInputStream r
                = new java.io.ObjectInputStream(new java.io.FileInputStream(
                setupOptionsFile));
        //read the stored Options
        scale = r.readByte();
        r.close();
      }
      catch(Exception e) {
        System.err.println(e);
      }

    }
    String scaleType = "";
    if(scale == 0) {
      scaleType = "Celsius";
    }
    else {
      scaleType = "Fahrenheit";
    }
    // The buffer carries the scale byte at offset 49 whether it was just read or left at its
    // default.
    setupArray[49] = scale;

    //####################################################################

    // locale dependent separators
    byte list_separator = (byte) ',';
    byte decimal_separator = (byte) '.';
    byte date_separator = (byte) '/';

    // The scan stops at the first non-digit of the locale's formatted date-time; only '/' or '.'
    // change the separator, and any other character, such as '-', keeps the default '/'.
    DateFormat g = DateFormat.getInstance();
    String s = g.format(new Date());

    for(int i = 0; i < s.length(); i++) {
      if(s.charAt(i) >= '0'
              && s.charAt(i) <= '9') {
        continue;
      }
      if(s.charAt(i) == '/') {
        date_separator = (byte) '/';
      }
      else if(s.charAt(i) == '.') {
        date_separator = (byte) '.';
      }
      break;
    }

    // Formatting 1.578 puts the locale's decimal mark at index 1, e.g. "1.578" gives '.' and
    // "1,578" gives ','; a comma decimal mark switches the list separator to ';' so the two never
    // clash.
    NumberFormat n = NumberFormat.getNumberInstance();
    s = n.format(1.578);

    char dec = s.charAt(1);
    if(dec == '.') {
      list_separator = ',';
      decimal_separator = '.';
    }
    else {
      list_separator = ';';
      decimal_separator = ',';
    }

    // These three offsets carry the separators chosen above, in decimal, list, date order.
    setupArray[1173] = decimal_separator;
    setupArray[1174] = list_separator;
    setupArray[1175] = date_separator;

    //####################################################################
    setupArray[1206] = (byte) 0;
    // Offsets 1206 and 1212 are cleared first; 1206 is then read as the seconds field of the
    // preset start time below, so that check always works with whole minutes.
    setupArray[1212] = (byte) 0;

    /***
     * For preset start modes: if the Start Time is in the past,
     * display a dialog and exit
     ***/

    if(setupArray[48] == PRESET_SLOW
            || setupArray[48] == PRESET_WRAP_SLOW
            || setupArray[48] == CYCLE_SLOW
            || setupArray[48] == PRESET_FAST
            || setupArray[48] == CYCLE_FAST) {
      // Only the preset and cycle modes listed above are checked against the clock; all other
      // modes skip straight to the unit summary.
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());

      //get current time for comparing to preset start
      long currentTime = cal.getTimeInMillis();

      // Buffer bytes give year minus 2000, a 1-based month (hence the -1 for Calendar's 0-based
      // months), day, hour, minute and second; the start must be at least 4 seconds after now, so
      // a start 3 seconds ahead is rejected.
      cal.set((char) setupArray[1209] + 2000,
              (char) setupArray[1207] - 1,
              (char) setupArray[1208],
              (char) setupArray[1204],
              (char) setupArray[1205],
              (char) setupArray[1206]);
      long setupTime = cal.getTimeInMillis();
      if(currentTime + (4 * 1000) > setupTime) {
        JOptionPane.showMessageDialog(parent, //parent
                "Preset Start time is already past. Please select a future Start time.",
                "Setup Information",
                JOptionPane.INFORMATION_MESSAGE);
        // Returning from the constructor aborts the whole operation; nothing has been transmitted
        // yet.
        return;
      }
    }

    //####################################################################
    //request unit summary
    XR5_Protocol info = new XR5_Protocol(parent, "Information", serialIn, serialOut,
            9, null, null, 1024L);

    // The summary request is retried once; a second failure aborts before anything is sent.
    if(!info.getSuccessState()) {
      info = new XR5_Protocol(parent, "Information", serialIn, serialOut,
              9, null, null, 1024L);
    }
    if(!info.getSuccessState()) {
      System.out.println("Failed to get XR5 unit summary.");
      JOptionPane.showMessageDialog(parent, //parent
              "Please retry.",
              "Information",
              JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    //get Attached model # from string
    String information = info.getResponseString();

    // The model name starts at index 9 of the summary and runs up to the next comma; the response
    // must contain a comma after that index, since the loop has no other exit.
    String attachedModel = "";
    int i = 0;
    char c = 0;
    while(true) {
      c = information.charAt(9 + i);
      if(c == ',') {
        break;
      }
      attachedModel = attachedModel + c;
      i++;
    }

    // strip leading characters up to the 'X' of the model name
    for(i = 0; i < attachedModel.length(); i++) {
      // Leading characters are dropped one at a time until the name starts with 'X'.
      if(attachedModel.charAt(0) == 'X') {
        break;
      }
      attachedModel = attachedModel.substring(1);
    }
    // remove the "-M" marker from the model name
    int pos = attachedModel.indexOf("-M");
    // pos > 0 removes "-M" only when it is not at the very start, joining the text around it, e.g.
    // "AB-MC" becomes "ABC".
    if(pos > 0) {
      StringBuffer b = new StringBuffer(attachedModel);
      b.delete(pos, pos + 2);
      attachedModel = b.toString();
    }

    // find the firmware level in the unit summary;
    // (rf) Log on Alarm Wrap (Fast) requires firmware 1.01.08 or higher
    StringBuilder f = new StringBuilder(information);
    // The seven characters after the last "FwRev: " are kept, then the character at index 1 and,
    // after that shift, the one at index 3 are removed, so "1.01.08" becomes "10108".
    f.delete(0, f.lastIndexOf("FwRev: ") + 7);
    f.delete(7, 100);
    f.deleteCharAt(1);
    f.deleteCharAt(3);
    int fwNbr;
    try {
      fwNbr = Integer.parseInt(f.toString());
    }
    catch(NumberFormatException nfe) {
      System.err.println(f);
      nfe.printStackTrace();
      fwNbr = 10081;
    }
    // Firmware numbers up to 10107, i.e. below 1.01.08, block the alarm wrap fast mode; the parse
    // fallback 10081 also falls in that range.
    if(setupBlock.getRunModeByte() == LOG_ON_ALARM_WRAP_FAST && fwNbr <= 10107) {
      JOptionPane.showMessageDialog(parent, //parent
              "Firmware = " + fwNbr + "; (rf) Log on Alarm Wrap (Fast) requires XR5 Firmware 1.01.08 or higher",
              "Setup Information",
              JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    // handle mV range for "SE" units from the unit summary
    if(attachedModel.startsWith("XR5-SE")) {
      int length = information.length();
      // The last summary character is read as a digit ('0' is 0x30); code 3 and any unlisted value
      // add no suffix, while e.g. '4' appends "-250 mV" so the name can match a setup model
      // carrying the same suffix.
      int mvRange = information.charAt(length - 1) - 0x30;
      String milliVoltRange = "";
      switch(mvRange) {
        case 0:
          milliVoltRange = "-20 mV";
          break;
        case 1:
          milliVoltRange = "-50 mV";
          break;
        case 2:
          milliVoltRange = "-100 mV";
          break;
        case 3:
        default:
          milliVoltRange = "";
          break;
        case 4:
          milliVoltRange = "-250 mV";
          break;
        case 5:
          milliVoltRange = "-500 mV";
          break;
        case 6:
          milliVoltRange = "-1000 mV";
          break;
      }
      attachedModel = attachedModel + milliVoltRange; //finish the model name correctly
    }

    // check for password
    byte[] passwordCharacters = information.substring(0, 8).getBytes();
    byte[] passwordControlArray = information.substring(8, 9).getBytes();
    byte passwordControl = passwordControlArray[0];

    // use passwordControlArray[0] to find out whether we need a password
    if(passwordControl == 0) {
      //passwordControl == 0 then password exists
      char[] passwordLetters = new char[8];
      // Each stored byte is raised by one to give the expected password handed to the entry
      // dialog; the dialog's success state decides whether the send continues.
      passwordLetters[0] = (char) (passwordCharacters[0] + 1);
      passwordLetters[1] = (char) (passwordCharacters[1] + 1);
      passwordLetters[2] = (char) (passwordCharacters[2] + 1);
      passwordLetters[3] = (char) (passwordCharacters[3] + 1);
      passwordLetters[4] = (char) (passwordCharacters[4] + 1);
      passwordLetters[5] = (char) (passwordCharacters[5] + 1);
      passwordLetters[6] = (char) (passwordCharacters[6] + 1);
      passwordLetters[7] = (char) (passwordCharacters[7] + 1);
      String password = new String(passwordLetters);

      SetupPasswordEntry dlg = new SetupPasswordEntry(parent, password);

      // The dialog is centred over the parent frame; being modal, setVisible blocks until it
      // closes, so getSuccessState is read only after the user is done.
      Dimension dlgSize = dlg.getPreferredSize();
      Dimension frmSize = parent.getSize();
      Point loc = parent.getLocation();
      dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
              (frmSize.height - dlgSize.height) / 2 + loc.y);
      dlg.setModal(true);
      dlg.setResizable(false);
      dlg.pack();
      dlg.setVisible(true);

      if(!dlg.getSuccessState()) {
        System.out.println("Failed to get correct password.");
        return;
      }
    }

    System.out.println("Send Setup: " + setupBlock.getModel() + " sent to " + attachedModel);

    // The setup model gets the same "-M" removal as the attached model, so the comparison ignores
    // that marker on either side.
    String baseModel = setupBlock.getModel();

    // remove the "-M" marker from the setup model name
    pos = baseModel.indexOf("-M");
    if(pos > 0) {
      StringBuffer b = new StringBuffer(baseModel);
      b.delete(pos, pos + 2);
      baseModel = b.toString();
    }

    // A mismatch aborts, so a setup for one model is not transmitted to another.
    if(!(baseModel.equals(attachedModel))) {
      System.out.println("Failed to send setup. Trying to send a " + setupBlock.getModel()
              + " to a " + attachedModel + ".");
      JOptionPane.showMessageDialog(parent, //parent
              "The setup file type does not match the data logger (an\n" + setupBlock.getModel()
              + " setup file cannot be sent to an " + attachedModel + ").",
              "Information",
              JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    /*
     Finally put the current time into the setup array and send it to
     the XR5 at the end of the message.
     */
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    // Calendar.HOUR runs 0-11, so 12 is added for PM to give a 24-hour value, e.g. 3 PM stores 15;
    // the month is stored 1-based and the year as an offset from 2000.
    int am_pm = cal.get(Calendar.AM_PM);
    if(am_pm == Calendar.PM) {
      am_pm = 12;
    }
    else {
      am_pm = 0;
    }
    setupArray[1400] = (byte) (cal.get(Calendar.HOUR) + am_pm);
    setupArray[1401] = (byte) cal.get(Calendar.MINUTE);
    setupArray[1402] = (byte) cal.get(Calendar.SECOND);
    setupArray[1403] = (byte) (cal.get(Calendar.MONTH) + 1);
    setupArray[1404] = (byte) cal.get(Calendar.DATE); //ret 1 to 31
    setupArray[1405] = (byte) (cal.get(Calendar.YEAR) - 2000);

    // The whole patched buffer is written to the temp file, replacing earlier contents; an I/O
    // failure aborts before transmission.
    File tempFile = new File(this.filename);
    try {
      if(!tempFile.exists()) {
        tempFile.createNewFile();
      }
      java.io.BufferedOutputStream out
              = new java.io.BufferedOutputStream(new java.io.FileOutputStream(tempFile));

      out.write(setupArray);
      out.flush();
      out.close();
    }
    catch(IOException e) {
      System.out.println("Failed to send setup: File exception.");
      System.err.println(e);
      return;
    }

    // send setup

    XR5_Protocol tx
            = new XR5_Protocol(parent, "Setup", serialIn, serialOut,
                    3, null, tempFile, 2048L);
    // Everything below depends on the send succeeding; with startLog false a successful send ends
    // without any message.
    if(tx.getSuccessState()) {
      // runMode stays null if the mode byte matches none of the labels below.
      String runMode = null;

      if(startLogOption) {
        //setupArray[48] is the fast-slow run mode byte
        /**************************
         Fast slow constants are:
         #define FAST_MANUAL_MODE         24
         #define FAST_PRESET_MODE         25
         #define FAST_CYCLE_MODE          26
         #define LOG_ON_ALARM_FAST_MODE   27
         #define LOG_ON_TRIGGER_FASTMODE  28
         #define LOG_ON_ALARM_WRAP_FASTMODE 37
         #define LOG_ON_TRIGGER_WRAP_FASTMODE 38

         #define MANUAL_MODE              1
         #define MANUAL_WRAP_MODE         2
         #define PRESET_MODE              3
         #define PRESET_WRAP_MODE         4
         #define CYCLE_MODE               5
         #define LOG_ON_ALARM_MODE        6
         #define LOG_ON_TRIGGER_MODE      7
         */
        if(setupArray[48] == CYCLE_SLOW) {
          runMode = "Cycle (Slow)";
        }
        if(setupArray[48] == PRESET_SLOW) {
          runMode = "Preset (Slow)";
        }
        if(setupArray[48] == MANUAL_SLOW) {
          runMode = "Manual (Slow)";
        }
        if(setupArray[48] == LOG_ON_ALARM_SLOW) {
          runMode = "Log on Alarm (Slow)";
        }
        if(setupArray[48] == LOG_ON_TRIGGER_SLOW) {
          runMode = "Log on Ext. Trigger (Slow)";
        }
        if(setupArray[48] == PRESET_WRAP_SLOW) {
          runMode = "Preset / Wrap (Slow)";
        }

        if(setupArray[48] == MANUAL_WRAP_SLOW) {
          runMode = "Manual / Wrap (Slow)";
        }

        //###################### FAST ************** FAST ******************
        if(setupArray[48] == CYCLE_FAST) {
          runMode = "Cycle (Fast)";
        }
        if(setupArray[48] == PRESET_FAST) {
          runMode = "Preset (Fast)";
        }
        if(setupArray[48] == MANUAL_FAST) {
          runMode = "Manual (Fast)";
        }
        if(setupArray[48] == LOG_ON_ALARM_FAST) {
          runMode = "Log on Alarm (Fast)";
        }
        if(setupArray[48] == LOG_ON_TRIGGER_FAST) {
          runMode = "Log on Ext. Trigger (Fast)";
        }
        if(setupArray[48] == LOG_ON_ALARM_WRAP_FAST) {
          runMode = "(rf) Log on Alarm Wrap (Fast)";
        }
        if(setupArray[48] == LOG_ON_TRIGGER_WRAP_FAST) {
          runMode = "(rf) Log on Ext. Trigger Wrap (Fast)";
        }

        // Modes outside this list, such as preset, cycle and preset wrap, get no start command
        // here; the summary only tells the user that logging begins at the preset start time.
        if(!(setupArray[48] == MANUAL_SLOW
                || setupArray[48] == MANUAL_WRAP_SLOW
                || setupArray[48] == LOG_ON_ALARM_SLOW
                || setupArray[48] == LOG_ON_TRIGGER_SLOW
                || setupArray[48] == MANUAL_FAST
                || setupArray[48] == LOG_ON_ALARM_FAST
                || setupArray[48] == LOG_ON_TRIGGER_WRAP_FAST
                || setupArray[48] == LOG_ON_ALARM_WRAP_FAST
                || setupArray[48] == LOG_ON_TRIGGER_FAST)) {
          System.out.println("Sent setup successfully.");
          String message = ("Running new setup. \n"
                  + "Log Mode: "
                  + runMode
                  + "\nLogging will start at preset Start time.");
          JOptionPane.showMessageDialog(parent, //parent
                  message, //Message
                  "Setup Summary",
                  JOptionPane.INFORMATION_MESSAGE);
        }
        else {
          //test the Option const against Mode...
          if(setupArray[48] == LOG_ON_ALARM_SLOW
                  || setupArray[48] == LOG_ON_TRIGGER_SLOW
                  || setupArray[48] == LOG_ON_ALARM_FAST
                  || setupArray[48] == LOG_ON_TRIGGER_FAST) {
            //start logging without asking
            XR5_Protocol start
                    = new XR5_Protocol(parent, "Start Logging", serialIn, serialOut,
                            10, null, null, 1024L);
            // Non-wrap alarm and trigger modes are sent the start command without a prompt; a
            // failed start only warns, because the setup itself has already been sent.
            if(!start.getSuccessState()) {
              JOptionPane.showMessageDialog(parent, //parent
                      "Setup unsuccessful: "
                      + "Failed to start logging.",
                      "Warning",
                      JOptionPane.WARNING_MESSAGE);
            }
            else {
              if(setupArray[48] == LOG_ON_ALARM_SLOW
                      || setupArray[48] == LOG_ON_ALARM_FAST
                      || setupArray[48] == LOG_ON_ALARM_WRAP_FAST) {
                JOptionPane.showMessageDialog(parent, //parent,
                        "Running new setup. \n"
                        + "Log if Alarm(s) active.",
                        "Setup Summary",
                        JOptionPane.INFORMATION_MESSAGE);
              }
              else {
                // Offset 1185 selects which trigger level is reported: zero means log while the
                // channel is low (switch closed), anything else while it is high.
                if(setupArray[1185] == 0) {
                  JOptionPane.showMessageDialog(parent, //parent
                          "Running new setup. \n"
                          + "Log if ChX Low (Switch Closed)",
                          "Setup Summary",
                          JOptionPane.INFORMATION_MESSAGE);
                }
                else {
                  JOptionPane.showMessageDialog(parent, //parent,
                          "Running new setup. \n"
                          + "Log if ChX High (Switch Open)",
                          "Setup Summary",
                          JOptionPane.INFORMATION_MESSAGE);
                }
              }
            }
          }
          else {
            // The remaining manual and wrap fast modes ask the user; answering No leaves the setup
            // sent without starting logging.
            String message;
            int response = 0;
            response
                    = JOptionPane.showConfirmDialog(parent, //parent
                    "Would you like to start logging?", //Message
                    "Information",
                    JOptionPane.YES_NO_OPTION);
            if(response == JOptionPane.YES_OPTION) {
              XR5_Protocol start
                      = new XR5_Protocol(parent, "Start Logging", serialIn, serialOut,
                              10, null, null, 1024L);
              if(!start.getSuccessState()) {
                System.out.println("Failed to start logging.");
                JOptionPane.showMessageDialog(parent, //parent
                        "Setup unsuccessful: "
                        + "Failed to start logging.",
                        "Warning",
                        JOptionPane.WARNING_MESSAGE);
              }
              else {
                System.out.println("Sent setup and started logging.");
                message = "Running new setup. \n"
                        + "Log Mode: " + runMode;
                JOptionPane.showMessageDialog(parent, //parent
                        message,
                        "Setup Summary",
                        JOptionPane.INFORMATION_MESSAGE);
              }
            }
          }
        }
      }
    }
    else {
      System.out.println("Failed to send setup.");
      JOptionPane.showMessageDialog(parent, //parent,
              "Setup unsuccessful.",
              "Setup Information",
              JOptionPane.INFORMATION_MESSAGE);
      return;
    }
  }

  /**
   * Saves the given setup file reference to the system folder
   * as an object stream.
   ***/
  private void saveSetupFileSent(File setupFileSent) {
    // Serialises the File object, meaning its path rather than the setup contents, to
    // lastSetupFileAndPath.xsf in the System folder, replacing any earlier entry; errors are only
    // logged.
    File initXR5
            = new File(System.getProperty("user.home") + System.getProperty("file.separator")
            + "Pace" + System.getProperty("file.separator")
            + "System" + System.getProperty("file.separator")
            + "lastSetupFileAndPath.xsf");

    if(!initXR5.exists()) {
      try {
        initXR5.createNewFile();
      }
      catch(java.io.IOException e) {
        System.err.println(e);
      }
    }
    try {
      java.io.ObjectOutputStream out
              = new java.io.ObjectOutputStream(new java.io.FileOutputStream(initXR5));
      out.writeObject(setupFileSent);
      out.flush();
      out.close();
    }
    catch(Exception e) {
      System.err.println(e);
    }

  } //end Save Setup
}
