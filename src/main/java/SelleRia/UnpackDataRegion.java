package SelleRia;

import TorviVia.LogModeConstants;

import SetupBlock.SetupBlockAccess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFrame;

/**
 * Class <code>UnpackDataRegion</code> unpacks the data region of the unpacker
 * object and writes the scaled readings as delimited text lines.
 */

public class UnpackDataRegion implements LogModeConstants {

  /**
   * The constructor does all the work: it loads the user's options, writes the header lines and
   * unpacks the data once. The fields below keep state across the unpack passes of one instance.
   */
  private BufferedWriter out;  // buffered output stream handler
  private boolean is2000Hertz = false;  // flag for being 2 KHz sampling rate
  private double[] slopes = new double[8]; // slope array
  private double[] offsets = new double[8];  // offset array
  private float chXslope = 0, chYslope = 0, chZslope = 0;  // ch X, Y & Z slope
  private float chXoffset = 0, chYoffset = 0, chZoffset= 0;  // ch X, Y & Z offsets
  private long sampleRateInMilliseconds;  // sample rate in milliseconds
  private long timestampMilliseconds = 0; // timestamp in milliseconds
  private int numberOfDataSets = 0; // number of data sets for the "Data Set 'x' " tag
  private DateFormat dformat; // used to format the date from the timestamp
  private Calendar c = Calendar.getInstance();  // used for extracting dates
  private Date date; // the date used in the DateFormat calculation
  private String[] channelMode; // holds individual channel modes
  private String[] channelType; // holds individual channel types
  private DataHeader header ; // used for collection the contents of the data header 
  private SetupBlockAccess setupUnpacker; // object used for accessing the setup block information 
  private NumberFormat number = NumberFormat.getInstance(); // general number formatter
  private NumberFormat n = NumberFormat.getInstance(); // used for locale initialization 
  private DecimalFormatSymbols localSymbols = new DecimalFormatSymbols(); // used for setting locale on number format 
  private char decimal = localSymbols.getDecimalSeparator(); // points to the appropriate symbol for the representation of the decimal number 
  private char sep = ','; // points to the appropriate symbol for the representation of the seperator for numbers 
  /**
   * Set only when joined ranges split an accelerometer pair; consumed by the next getDataArrayList
   * call.
   */
  private long partialWrapData = 0; // collector for a reading split across the end of one array and the start of the next
  private boolean partialWrapFlag = false; // flag for knowing a partial wrap was captured in this transaction
  private boolean celsius = true; // flag for knowing the temperature scale
  private byte unitIdInDataLineByte; // retrieves the data associated with whether or not the unit ID is enabled
  private boolean unitIdInDataLine = false;  // flag to raise if the unit ID is requested to be placed in the data lines
  private String unitID = " ";  // holds the unit ID name of the unit for this set of data
  private File dataOptionsFile = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"datOpt.xsf");  // collects the data configuration file associated with the users wishes of data displayed to them
  private boolean[] dataFormats = new boolean[4];  // dataOptions[] holds these format options
  private File setupOptionsFile = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"setVOpt.xsf"); // full pointer to the setVOPt XSF file holding the temperature scale
  private File userSettingsFile = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"userSettings.xsf"); // full pointer to the userSettings XSF file
  private int moistureIndex; // the index of how to handle the relative humidity reading by the user (raw, dewpoint or wetbulb)
  private File userSettings2File = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"userSettings2.xsf"); // full pointer to the userSettings2 XSF file 
  private boolean Xtot = false;  // rep's whether or not a running total for channel X is enabled
  private boolean Ytot = false;  // rep's whether or not a running total for channel Y is enabled
  private boolean Ztot = false;  // rep's whether or not a running total for channel Z is enabled
  private double chanXtot = 0;  // temporary total value for channel X
  private double chanYtot = 0;  // temporary total value for channel Y
  private double chanZtot = 0;  // temporary total value for channel Z
  private double lastX = 0;  // existing total value at last sample for channel X
  private double lastY = 0;  // existing total value at last sample for channel Y
  private double lastZ = 0;  // existing total value at last sample for channel Z
  /**
   * Cleared by the first channel-14 marker in a joined pass and never set again.
   */
  private boolean firstTS = true;  // flag for the first timestamp in this data extraction
  
  

	/**
	 * Unpacks the given data block and writes it to the output writer.
	 *
   * @param out <code>BufferedWriter</code> object pointing to the write buffer.
   * @param data <code>byte[]</code> holding the data to be unpacked.
   * @param header <code>DataHeader</code> holding unpacker set to the appropriate data header.
   * @param serialIn <code>InputStream</code> holding the serial input srtream for comms.
   * @param serialOut <code>OutputStream</code> holding the serial output srtream for comms.
   * @param parent <code>JFrame</code> A pointer to the parent JFrame
	 */
  public UnpackDataRegion(BufferedWriter out, byte[] data, DataHeader header, 
                                              InputStream serialIn, 
                                              OutputStream serialOut, 
                                              JFrame parent, 
                                              boolean showWin,
                                              boolean isTransferSource) {

    this.out = out;   //set the output writer
    this.header = header;  // set the header acquired
    c.set(Calendar.MILLISECOND, 0);  // timestamps are set to the second, without the current milliseconds
    setupUnpacker = new SetupBlockAccess(data); // new instance of the SetupBlockAccess class

    // Locales that write decimals with a comma get ';' between columns so the numbers stay whole.
    if(decimal == ','){  // use appropriate separators mode as needed for locale
      sep = ';';
    } else sep = ',';

    // Defaults. They are saved when the options file is empty and replaced by the file's contents
    // otherwise.
    dataFormats[0] = true;  // put the new line inbetween each data spread
    dataFormats[1] = true;  // allow for data set number descriptions
    dataFormats[2] = false; // allow for the channel name header line
    dataFormats[3] = false; // allow for the channel description header line
    
    if(dataOptionsFile.exists() == false){  //does a data options file exist 
      try{
        dataOptionsFile.createNewFile();   //if it does not then create it
      }catch(IOException exception){
        System.err.println(exception);
      }
    }
    
    // A file just created, or one that could not be created, is empty and gets the defaults.
    if(dataOptionsFile.length() == 0){  //does the data options file have any content in it
      try { 
        ObjectOutputStream w = new ObjectOutputStream(new FileOutputStream(dataOptionsFile));  // pointer to the buffered program output stream of the window properties file 
        try {                
          w.writeObject(dataFormats);  // write the data format options file out to disk for use by the program
          w.flush();  // flush the programs buffer stream 
        } finally {
          if (w != null) {
            w.close();  // if the final formatOptions properties stream is being held on, then stop the stream 
          }
        }
      }catch(Exception exception){ // print the error if it cant write
        System.err.println(exception);    
      }                               
    }else{
      try {
        ObjectInputStream r = new ObjectInputStream(new FileInputStream(dataOptionsFile));  // pointer to the buffered program input stream of the window properties file 
          try {                
          dataFormats = (boolean[]) r.readObject();  // read in the objects, hopefully the format options
          } finally {
          if (r != null) {
            r.close();  // stop the stream if the buffer is filled 
          }
        }
      } catch (IOException | ClassNotFoundException exception) {        
        System.err.println(exception);
      }
    }
    
    try {  //get the moisture index and the unit ID option
    // The four bytes are read in order: skipped, moisture mode, skipped, unit ID flag. If the file
    // is missing both stay 0, meaning raw humidity and no unit ID.
    ObjectInputStream r = new ObjectInputStream(new FileInputStream(userSettingsFile));  // pointer to the buffered program input stream of the window properties file 
      try {                
        r.readByte();  // unused setting
        moistureIndex = r.readByte();  // index for the humidity display mode
        r.readByte();  // unused setting
        unitIdInDataLineByte = r.readByte();  //check for unit identification in data lines
      } finally {
        if (r != null) {
          r.close();  // stop the stream if the buffer is filled 
        }
      }
    }catch(Exception exception) {        
        System.err.println(exception);
    }	    
    
    unitIdInDataLine = false;
    
    if(unitIdInDataLineByte == 1){  //if a unit identification is required
      unitIdInDataLine = true;
    }
    
    unitID = header.getUnitID();  // collect the unit IDs    
    
    try {  // grab the running total flags from the userSettings2 file
    // Three bytes, X, Y then Z. A total is on only for the value 1, and a read error leaves the
    // remaining ones off.
    ObjectInputStream r = new ObjectInputStream(new FileInputStream(userSettings2File));  // pointer to the buffered program input stream of the window properties file 
      try {                
        if(r.readByte() == 1){  //check whether or not the running total is enabled for ChanX
          Xtot = true;
        } 
        if(r.readByte() == 1){  //check whether or not the running total is enabled for ChanY
          Ytot = true;
        }
        if(r.readByte() == 1){  //check whether or not the running total is enabled for ChanZ 
          Ztot = true;
        }
      } finally {
        if (r != null) {
          r.close();  // stop the stream if the buffer is filled 
        }
      }
    }catch(Exception exception) {        
        System.err.println(exception);
    }
    
    byte tempScale = 0;  // hold the temperature scale index in a byte

    try {  // grab temp format from setVOpt file
    ObjectInputStream r = new ObjectInputStream(new FileInputStream(setupOptionsFile));  // pointer to the buffered program input stream of the setVOpt.xsf file 
      try {                
        tempScale = r.readByte(); // gets the temperature format type as an index for later deciphering 
      } finally {
        if (r != null) {
          r.close();
        }
      }
    }catch(Exception exception){ 
        System.err.println(exception);
    }       
    
    // Only scale 0 is Celsius; any other value turns on the conversions in the humidity math.
    if(tempScale !=0){ //set a temperature scale boolean flag 
      celsius = false; //needs to have an additional calculation before selecting an appropreate scale 
    }
    // Stored in the setup block copy before the sample rate is read and before any value is
    // scaled.
    setupUnpacker.getSetupArray()[49] = tempScale;  // place the resultant tempScale index 
    sampleRateInMilliseconds = setupUnpacker.getCurrentSampleRateMilli() ; //grab the sample rates immediately 
    // 0 becomes -1, which setNextTimeStamp treats as 2 kHz. Since -1 % 1000 is not 0, the
    // timestamps then also show milliseconds.
    if(sampleRateInMilliseconds == 0)  sampleRateInMilliseconds = - 1; // if the current sample rate is 0 then set the sample rate to - 1 causing the 2KHz flag to be raised  	
	String[] slope;
	String[] offset;
	slope = setupUnpacker.getAnalogSlopes();  // channel slopes
	offset = setupUnpacker.getAnalogOffsets();  // channel offsets
	channelMode = setupUnpacker.getChannelMode();  // channel modes
	channelType = setupUnpacker.getChannelType();  // channel types 
	// Assumes no more than eight analog slopes. A parse failure leaves that value and all later
	// slopes and offsets at 0.
	try{ // catch any number errors or initialization failures of this fashion 
		for(int i = 0;i<slope.length;i++){ // for every channel 
        slopes[i] = n.parse(slope[i]).floatValue();  // Parse slope for the i'th channel 
        offsets[i] = n.parse(offset[i]).floatValue();  // Parse offset for the i'th channel 
		}
    chXslope = n.parse(setupUnpacker.getChXslope()).floatValue();  // Parse accelerometer slope for ChX 
    chYslope = n.parse(setupUnpacker.getChYslope()).floatValue();  // Parse accelerometer slope for ChY
    chZslope = n.parse(setupUnpacker.getChZslope()).floatValue();  // Parse accelerometer slope for ChZ
    chXoffset = n.parse(setupUnpacker.getChXoffset()).floatValue();  // Parse accelerometer offset for ChX
    chYoffset = n.parse(setupUnpacker.getChYoffset()).floatValue();  // Parse accelerometer offset for ChY
    chZoffset = n.parse(setupUnpacker.getChZoffset()).floatValue();  // Parse accelerometer offset for ChZ 
	}catch(Exception ex) { // if any errors exist 
		System.err.println(ex); // print the error to standard err.
	}
	// Time for rows that begin without a timestamp outside fast wrap; calcInitialWrapTimestamp
	// sets it again in wrap mode.
	date = new Date();  // set date pointer to a representation according to the time and date
	// A rate of 500 ms is not a whole second, so milliseconds are shown; 2000 ms keeps the short
	// form.
	if(sampleRateInMilliseconds%1000 == 0){  // if the sample rate is a whole number of seconds 
		dformat = new SimpleDateFormat("yyyy/MM/dd H:mm:ss");  // hold this date standard in this simple or long date format 
	} else {
		dformat = new SimpleDateFormat("yyyy/MM/dd H:mm:ss SSS"); // include milliseconds in the timestamps 
	}
                
      try{
        out.write("                                                  ");  // blank padding line
    }catch(IOException exception) {
        System.err.println(exception);
    }
    
    try{
      out.newLine();  // directly write in a newline () character to the buffered output stream 
    }catch (IOException exception){ // if something goes wrong 
      System.err.println(exception);  // print the error 
    }				
    
	int[] wrapTS = header.getWrapTimestamp(); // get the wrap timestamp from the header 	
	if(wrapTS[3] == 0){ // a zero wrap timestamp (month 0) means the data is unpacked without wrap handling
		if(dataFormats[2]){  // if the channel name header line is enabled 
			try{
        out.newLine();  // insert a newline for structure clarity 
      }catch (IOException exception){
        System.err.println(exception);
      }
      String channelsOn = ""; //initialize a concatenation 
			String[] chOn = header.getChannelOnOff(); // grab the lines that are On or Off 
			for(int i = 0; i < chOn.length; i++){  // with every index of the lines 
				if(chOn[i].startsWith("On")){  // check to see if a channel is enabled 
					// List indexes 0-7 are Ch1-Ch8 and 8-10 the accelerometer channels. The
					// ambient column comes from bit 11 (2048) of the setup mask instead.
					if(i<8){  // for the analog channels 1 to 8 
						channelsOn += sep+"Ch"+(i+1);  // incriment the concatenation 
					} else {  // else if this fails 
						if(i == 8) channelsOn += sep+"ChX";  // label according to the last 3 possible channels (Accelerometers)
						if(i == 9) channelsOn += sep+"ChY"; 
						if(i == 10) channelsOn += sep+"ChZ";
					}
				}
			}
			if((setupUnpacker.getChannelOnOff() & 2048)!= 0){  // when the ambient temperature channel is on 
				channelsOn+=sep+"Amb";  // place the appropriate labeling of "Amb" for ambient 
			}
      try{
        out.write("Date Time"+channelsOn);  // then print out the two leadoff collumns representing the date and time, followed by the selected formatted channel names  
      }catch (IOException exception){ // if something goes wrong 
        System.err.println(exception);  // print the error 
      }
		}
    
    if(dataFormats[3]){  // if the channel description header line is enabled                     
      try{
        out.newLine();
      }catch (IOException exception){
        System.err.println(exception);
      }
      String channelsDesr = "";
			String[] chOn = header.getChannelOnOff();  // gather the channel on and off lines, looking at channels that are on and their respective descriptions 
			String[] chDescr = header.getChannelDescriptions();
			// The last on/off entry is left out here; the ambient column is added from bit 11 of
			// the mask.
			for(int i = 0; i < chOn.length-1;i++){
				if(chOn[i].startsWith("On")){
					channelsDesr+=sep+chDescr[i];
				}
			}
			if((setupUnpacker.getChannelOnOff() & 2048)!= 0){
				channelsDesr+=sep+"ambient temp";
			}
      try{
        out.write("Date Time"+channelsDesr);
      }catch (IOException exception){
        System.err.println(exception);
      }
		}
		unpack(data,1536,data.length,false,false);
	} else {  
		if(dataFormats[2]){ // write the channel name header line
            try{
              out.newLine();
            }catch (IOException exception){
              System.err.println(exception);
            }
            String channelsOn = "";
			String[] chOn = header.getChannelOnOff();
			for(int i = 0; i < chOn.length; i++){
				if(chOn[i].startsWith("On")){
					if(i<8){
						channelsOn+=sep+"Ch"+(i+1);
					} else {
						if(i == 8) channelsOn += sep+"ChX"; 
						if(i == 9) channelsOn += sep+"ChY"; 
						if(i == 10) channelsOn += sep+"ChZ"; 
					}
				}
			}
			if((setupUnpacker.getChannelOnOff() & 2048)!= 0){
				channelsOn+=sep+"Amb";
			}
            try{
              out.write("Date Time"+channelsOn);  // write a line describing the leadd columns, then the channel names that are enabled 
            }catch (IOException exception){
              System.err.println(exception);
            }
        }
		if(dataFormats[3]){  // write the channel description header line
            try{
              out.newLine();
            }catch (IOException exception){
              System.err.println(exception);
            }
            String channelsDesr = ""; 
			String[] chOn = header.getChannelOnOff();
			String[] chDescr = header.getChannelDescriptions();
			for(int i = 0; i < chOn.length-1;i++){
				if(chOn[i].startsWith("On")){
					channelsDesr+=sep+chDescr[i];
				}
			}
			if((setupUnpacker.getChannelOnOff() & 2048)!= 0){
				channelsDesr+=sep+"ambient temp";
			}
            try{
              out.write("Date Time"+channelsDesr);  // write a line describing the leadd columns, then the descriptions of the enabled channels 
            }catch (IOException exception){
              System.err.println(exception);
            }
                  
		}
		unpackWrap(data);
	}
  }
  
  private boolean unpack(byte[] data, int startPointer, int finishPointer, boolean noInitialTimestamp, boolean joinArrays){

    boolean fastWrap = false;
    boolean wrapPoint = false;
    float ambientTemperature = 25f;
    String value = null;
    // 15 means the row already has its time, so the first reading does not open a new row.
    int lastWrittenChannel = 15;
    float prevChannel = 0;
    ArrayList dataArrayList = getDataArrayList(data, startPointer, finishPointer, joinArrays); // construct the dataArrayList using the passed in startPointer and finishPointer values.
    int channel;
    int reading;
    double slope;
    double offset;
    boolean isAmbientOn = false;
    int numberOfChannelsOn = setupUnpacker.getActiveChannelCount(); // get the number of channels on (active)
    int firstChannelON = getFirstChannelOn(); // get the channel number of the first active channel
    int lastChannelON = getLastChannelOn(); // get the channel number of the last active channel  
    if(lastChannelON == 11) isAmbientOn = true; // Set isAmbientOn obtained from the last active channel
	
    if(setupUnpacker.getRunModeByte() == LOG_ON_ALARM_WRAP_FAST) { // Set fastWrap to 1 if a fast wrap mode was last used
      fastWrap = true;
    }
    // In fast wrap the oldest data set begins at a timestamp marker (see getOldDataSet_offset), so
    // no date is written ahead of the first reading.
    if((fastWrap) & (joinArrays == true)) noInitialTimestamp = false;

    for(int index = 0; index < dataArrayList.size(); index++) {  // for every constructed data element 
      channel = ((Number)dataArrayList.get(index)).intValue(); // raw element at this index
      reading = channel & 0x00FFFFFF; // reading is 24 bits represented by the lowest order 3 bytes  
      if(channel == 0xF0000FFF){ // if this element is the end-of-data code 
        channel=(channel & 0xf0000000) >>> 28;  // channel number from the top nibble     
        // True only when the open row ended on the last active channel. A trailing timestamp
        // leaves 15 here, which never matches. unpackWrap uses this to decide whether the next
        // range starts a new row.
        return (lastWrittenChannel == lastChannelON);
      }               
      channel=(channel & 0xf0000000) >>> 28; // channel number from the top nibble 
      // With ambient on, the ambient reading is the last word of each row, so at the row's first
      // channel it is read numberOfChannelsOn-1 entries ahead. This assumes every row holds
      // exactly that many entries. Near the end of the list the previous value (25 at first) is
      // kept.
      if((isAmbientOn) && (channel == firstChannelON)){
        if(index+numberOfChannelsOn-1 < dataArrayList.size()){
          ambientTemperature = (float) setupUnpacker.ambientTemperatureScaler(((Long)dataArrayList.get(index+numberOfChannelsOn-1)).intValue() & 0x0000FFF);
        }
      }                                                          
      if(channel == 15){ // timestamp marker
        try{
          String ts;
          if (wrapPoint) {
            ts = setNextTimeStamp();
            wrapPoint = false; 
            try{
              out.newLine();
            }catch (IOException exception){
              System.err.println(exception);
            }
          } else {
            ts = setNewTimeStamp(index, dataArrayList); // get new timestamp string 
          }
            
          if(unitIdInDataLine){
            try{
              out.write(unitID+sep+" ");
            } catch(Exception exception) {
            }
          }
          
          if(ts != null) out.write(ts); // If the timestamp is not empty, write it to the output stream.
        } catch (Exception exception) { // print any exceptions 
          System.err.println(exception);
        }
        lastWrittenChannel = 15;
        // A timestamp is six entries, hour through year, each in the low byte. With the loop's own
        // increment this skips all six.
        index+=5;  // skip the remaining words of the timestamp
      } else if(channel == 14) {
        // Only the first channel-14 marker of this object's joined pass is read as a full
        // timestamp. Later ones, and any outside a joined pass, start a new row with the computed
        // next time.
        if((firstTS == true) && (joinArrays == true)){
          firstTS=false;
          try{
            String ts = setNewTimeStamp(index, dataArrayList);
            if(unitIdInDataLine){
              try{
                out.write(unitID+sep+" ");
              }catch (Exception exception){
              }
            }
            if(ts!=null) out.write(ts); 
          }catch (Exception exception){ // print any exceptions 
            System.err.println(exception);
          }
              
          lastWrittenChannel = 15;
          index+=5; // skip the remaining words of the timestamp
        }else{
          try{
            out.newLine();
          }catch (IOException exception){
            System.err.println(exception);
          }
          if(unitIdInDataLine){
            try{
              out.write(unitID+sep+" ");
            } catch(Exception exception) {
            }
          }
          try{
            out.write(setNextTimeStamp());  // write the incriment timestamp if the channel is 14
          }catch (Exception exception){ 
          }
          lastWrittenChannel = 15;
          index+=5; // skip the remaining words of the timestamp
        }
      } else {
        // A range that does not start with a timestamp opens its row here. Outside fast wrap the
        // first range's row gets the time held in date, and the newer range's row the next time
        // after it. In fast wrap it gets the next
        // computed time. wrapPoint then makes the next channel-15 marker also use the computed
        // time, with no data set header, instead of the time stored after it.
        if (noInitialTimestamp == true){
          noInitialTimestamp = false; 
          lastWrittenChannel = channel;  // the row is open, so the next scan starts a new one
          try{
            out.newLine();
          }catch (IOException exception){
            System.err.println(exception);
          }
          if(unitIdInDataLine){
            try{
              out.write(unitID+sep+" ");
            } catch(Exception exception) {
            }
          }
          try{
            if (fastWrap == false) out.write(joinArrays ? dformat.format(date) : setNextTimeStamp());  // place the newly formatted date in with the date and time
            else {
              wrapPoint = true;
              out.write(setNextTimeStamp());
            }  

          }catch (Exception exception){ 
          }
            
        }else{
          // A channel number not above the last one written means a new scan began. With channels
          // 0, 2 and 5 on, a 0 after a 5 opens the next row.
          if ((channel<=lastWrittenChannel) && (lastWrittenChannel != 15)){
            try{  // a channel not after the last one written starts a new line
              out.newLine();
            }catch (IOException exception){
              System.err.println(exception);
            }
                        
            if(unitIdInDataLine){
              try{
                out.write(unitID+sep+" ");
              } catch(Exception exception){
              }
            }
            
            try{
              out.write(setNextTimeStamp());  // write the newest timestamp to the output stream
            }catch (IOException exception){
              System.err.println(exception);
            }
          }
          lastWrittenChannel = channel;          
        }
                
        if(channel < 8){  //if a channel of Ch0 - Ch7 (index) 
          slope = slopes[channel];  // read the slope offset variables as the appropriate index for the channel 
          offset = offsets[channel];
        } else if(channel == 8) {  //otherwise if the index represents the X channel of the accelerometers 
          slope = chXslope;  // read in what data needs to be present for X channel acceleration
          offset = chXoffset;
        } else if(channel == 9) {  //if the index represents a value for Y acceleration 
          slope = chYslope;  // read what data needs to be present 
          offset = chYoffset;
        } else if(channel == 10) {  // if the index represents Z 
          slope = chZslope;  // read what data needs to be present 
          offset = chZoffset;
        } else {  // any other channel is passed through unscaled 
          slope = 1.0;
          offset = 0.0;
        }
                
        try{
          // Scales the previous entry's low 12 bits as channel-1 for scaleValue. At index 0 there
          // is no previous entry, so prevChannel keeps its last value (0 at first).
          if (index != 0)  prevChannel = n.parse(setupUnpacker.scaleValue(( (Long)(dataArrayList.get(index-1))).intValue() & 0x00000FFF, channel-1, 0.0F, slope, offset, ambientTemperature)).floatValue();
          value = setupUnpacker.scaleValue(reading, channel, prevChannel, slope, offset, ambientTemperature);  // scaled value of the reading as text 
        }catch (Exception exception){ 
          System.err.println(exception);
        }
        
        // The totals live in fields, so they run across every unpack call of this object, joining
        // both passes of a wrap. The value's locale decimal separator is swapped for Double's '.'.
        if(Xtot == true){
          if(channel == 8){  //running total enabled for ChanX
            chanXtot = Double.valueOf(value.replace(decimal, '.'));
            chanXtot = chanXtot + lastX;
            lastX = chanXtot;
            value = Double.toString(chanXtot).replace('.', decimal);
          }
        }
        
        if(Ytot == true){
          if(channel == 9){  //running total enabled for ChanY 
            chanYtot = Double.valueOf(value.replace(decimal, '.'));  
            chanYtot = chanYtot + lastY;
            lastY = chanYtot;
            value = Double.toString(chanYtot).replace('.', decimal);
          }
        }
        
        if(Ztot == true){
          if(channel == 10){  //running total enabled for ChanZ
            chanZtot = Double.valueOf(value.replace(decimal, '.')); 
            chanZtot = chanZtot + lastZ;
            lastZ = chanZtot;
            value = Double.toString(chanZtot).replace('.', decimal);
          }
        }
        
        // channelType is indexed under the same bound, so both arrays must be at least as long.
        if(channel < channelMode.length){  // for all other situations 
          // The humidity channel pairs with the channel before it, whose scaled value is taken as
          // the temperature. Humidity is clamped to 0-100. moistureIndex 1 gives wet bulb, 2 gives
          // dew point, and any other value gives the raw humidity. The calc methods expect Celsius
          // and return the user's scale.
          if(channelType[channel].contains("Humidity")){  //if the channel type for the channel contains "Humidity" 
            try{
              Number n1;
              Number n2;
              n1 = number.parse(value);  // humidity reading of this channel 
              n2 = number.parse(setupUnpacker.scaleValue(( (Long)(dataArrayList.get(index-1))).intValue() & 0x00000FFF, channel-1, 0.0F, slopes[channel-1], offsets[channel-1], ambientTemperature));  // temperature from the previous channel, with its own slope and offset
              number.setMaximumFractionDigits(3);  // only set up 3 signifigant figures (to the right of decimal number)
              number.setMinimumFractionDigits(2);  // minimum fraction digits to the right of number 
              number.setGroupingUsed(false);  // grouping is not used for any groupings of number fractions 
              double rh = n1.floatValue();
              double t1 = n2.floatValue();
              if(rh>100.0) rh = 100.0;
              if(rh<0.0) rh = 0.0;

              if(moistureIndex == 1){
                if(celsius == false) t1 = ((t1-32.0)*5.0)/9.0; //convert temperature to Celcius			
                rh = calcWet(rh,t1);  // return the wet bulb temperature
              }else if(moistureIndex == 2){ 
                if(celsius == false) t1 = ((t1-32.0)*5.0)/9.0; //convert temperature to Celcius				  	
                rh = calcDew(rh,t1);  // return the dew point determined by these two variables 
              }
              value = number.format(rh);
            }catch(Exception exception){
              System.err.println(exception);
              exception.printStackTrace();
            }
          } else if(channelMode[channel].startsWith("Diff")) {  //if the channel mode for the channel starts with "Diff" 
            try{
              Number n1;
              Number n2;
              n1 = number.parse(value);  // value of this channel 
              n2 = number.parse(setupUnpacker.scaleValue(( (Long)(dataArrayList.get(index-1))).intValue() & 0x00000FFF, channel-1, 0.0F, slopes[channel-1], offsets[channel-1], ambientTemperature));  // value of the previous channel, with its own slope and offset
              number.setMaximumFractionDigits(3);  // reset the maximum number of digits possible for this number (three)
              number.setMinimumFractionDigits(2);  // minimum number of digits in the groupings possible
              number.setGroupingUsed(false);  // grouping of numbers is not allowed 
              value = number.format(n2.floatValue()-n1.floatValue()); // the difference between the previous channel and this one
            }catch(Exception exception){
              System.err.println(exception);
            }
          }
        }		
        // value is declared outside the loop, so when scaling throws it still holds the last
        // scaled value. It is null only if no reading has been scaled yet, and is then written as
        // "null".
        if(value == null){
          System.err.println("VALUE IS NULL. Reading: "+reading);  //report a reading that could not be scaled
        }
      	  
        try{
          out.write(sep+" "+value); // write the value as the next column of data
        } catch(IOException exception) {
          System.err.println(exception);
        }
      }
    }
    return true;
  }
  
  /**
   * Saturation vapour pressure in Magnus form. It equals 0.61078 at 0 degrees and about 2.33 at 20
   * degrees Celsius.
   */
  private double esat(double t) {  //calculate the saturation pressure for water vapor at the given temperature 
	return 0.61078*Math.exp(t/(t+238.3)*17.294);
  }
  
  /**
   * Inverts esat: w = ln(e/0.61078) = 17.294*Td/(Td+238.3), solved for Td. The rh floor of 0.01
   * keeps the log finite, and t is clamped to -40..85. At 50 % and 20 °C, e is about 1.165 and the
   * dew point about 9.2 °C.
   */
  private double calcDew(double rh, double t){ //calculate the dewpoint via the humidity and temperature values
	if(rh<0.01) rh = 0.01;
	if(t > 85.0) t = 85.0;
	if(t < -40.0) t = -40.0;
	double e = (rh/100.0)*esat(t);
	double w = Math.log(e/0.61078);
	double dewPoint = (238.3*w)/(17.294-w);
	if(celsius == false){
		dewPoint = (((dewPoint*9.0)/5.0)+32.0);
	}
	return dewPoint;
  }
  
  /**
   * Weighted mean of air temperature and dew point. d1 is the slope of the saturation curve at the
   * dew point and g1 a fixed weight. At 50 % and 20 °C, td is about 9.2 and d1 about 0.079, so the
   * result is about 14.2 °C before any Fahrenheit conversion.
   */
  private double calcWet(double rh, double t){  //calculate the wetbulb temperature via the humidity and temperature readings
	if(rh<0.01) rh = 0.01;
	if(t > 85.0) t = 85.0;
	if(t < -40.0) t = -40.0;
	double e = (rh/100.0)*esat(t);
	double w = Math.log(e/0.61078);
	double td = (238.3*w)/(17.294-w);
	double d1 = (4098.0*e)/((td+237.3)*(td+237.3));
	double g1 = 0.066858;
	double wetBulb = ((g1*t)+(d1*td))/(g1+d1);
	if(celsius == false){ //Fahrenheit derrivative 
		wetBulb = (((wetBulb*9.0)/5.0)+32.0);
	}
	return wetBulb;
  }
  
  /**
   * Builds the list of 32-bit words from startPointer (inclusive) to finishPointer (exclusive),
   * stopping at the end-of-data code.
   */
  private ArrayList getDataArrayList(byte[] data, int startPointer, int finishPointer, boolean joinArrays){ // return the dataArrayList using the start and finishpointer
    ArrayList constructedData = new ArrayList(262144); // initial capacity
    // For firmware 10079 and above, an accelerometer reading spans two words;
    // the low 12 bits of both words are combined into one reading.
    
    for(int index = startPointer; index < finishPointer; index = index + 2){
      if (partialWrapFlag == true){
        partialWrapFlag = false;
        // Completes a pair split across two ranges. The first word was saved with its channel
        // nibble and low 12 bits, and this word's low 12 bits become bits 12-23. That is the same
        // layout as a pair read in one piece.
        constructedData.add(new Long((partialWrapData) + (getNext16Bits(index,data).intValue() & 0x00000FFF)*0x00001000));
                
      } else if(setupUnpacker.getFwRevInt() >= 10079){
        if(((getNext16Bits(index,data).intValue()>>>28) == 8) || ((getNext16Bits(index,data).intValue()>>>28) == 9) || ((getNext16Bits(index,data).intValue()>>>28) == 10)){
          // accelerometer channel: move to its second word
          index = index +2;

          if (index >= (data.length)){ // if you're at the end of the whole thing.

            if (joinArrays == true){
              // In joined mode the unpaired first word is kept in the fields instead of ending the
              // list. The next call, on the following range, finishes the reading at its first
              // word.
              partialWrapData = (getNext16Bits((index-2),data).intValue() & 0xF0000FFF);
              partialWrapFlag = true;
                      
            } else constructedData.add(new Long(0xF0000FFF));
            break;
                  
          } else if (getNext16Bits(index,data).intValue() == 0xF0000FFF){ // if the next word is the end-of-data code, keep the first word for the next array

            if (joinArrays == true){
              partialWrapData = (getNext16Bits((index-2),data).intValue() & 0xF0000FFF);
              partialWrapFlag = true;
              break;
                        
            }else constructedData.add(new Long(0xF0000FFF));
            break;
                  
          } else if((getNext16Bits(index,data).intValue() & 0xF0000000) >= 0xE0000000){ // if the next word is a timestamp, step back
            // Stepping back two bytes makes the loop's own step land on this word again. It is
            // then read as an entry of its own, and the unpaired first word is not added.
            index = index - 2;

          } else{
            // For firmware 10079 and above an accelerometer reading is two words. The second word
            // supplies the channel nibble and the upper 12 bits, and the first word supplies the
            // lower 12. Words 0x8123 then 0x8456 give 0x80456123, so the 24-bit reading in unpack
            // is 0x456123.
            constructedData.add(new Long(((getNext16Bits(index,data).intValue()) & 0xF0000000) + ((getNext16Bits(index,data).intValue()) & 0x00000FFF)*0x00001000 + (getNext16Bits((index-2),data).intValue() & 0x00000FFF)));
            if(getNext16Bits(index, data).intValue() == 0xF0000FFF){
              constructedData.add(new Long(0xF0000FFF));
              break;
              
            }
          }
                    
        } else constructedData.add(new Long(((getNext16Bits(index,data).intValue())& 0xF0000000) + ((getNext16Bits(index,data).intValue()) & 0x00000FFF)));
                      
        if(getNext16Bits(index, data).intValue() == 0xF0000FFF){
          constructedData.add(new Long(0xF0000FFF));
          break;
                    
        }
                  
      } else{
        constructedData.add(new Long(((getNext16Bits(index,data).intValue())& 0xF0000000) + (getNext16Bits(index,data).intValue() & 0x00000FFF)));
        if(getNext16Bits(index, data).intValue() == 0xF0000FFF){
          constructedData.add(new Long(0xF0000FFF));
          break;
              
        }
          
      }
    }
    // The end-of-data code is always appended, so the list may end with two of them; unpack stops
    // at the first.
    constructedData.add(new Long(0xF0000FFF));
    return constructedData;
  }
  
  /**
   * Reads one little-endian word (data[index] is the low byte) and spreads it to 32 bits. The top
   * nibble, which names the channel, moves to bits 28-31 and the low 12 bits stay in place. Bytes
   * 0x34, 0x82 give word 0x8234 and then 0x80000234. The word 0xFFFF gives 0xF0000FFF, the
   * end-of-data code tested throughout. index+1 must lie inside data.
   */
  private Long getNext16Bits(int index, byte[] data){
    long channel = (((data[index+1]) & 0xFF)*0x100 + ((data[index]) & 0xFF)) ;
    long channel32Bit = ((channel & 0x0000F000)*0x10000) + (channel & 0x00000FFF);
    return new Long(channel32Bit);
  }

  private void unpackWrap(byte[] data){
    calcInitialWrapTimestamp(data, getEOF_offset(data));
    // The older part of the circular buffer is written first: from the oldest data set after the
    // end-of-data code to the end of the array. Then the newer part is written, from 1548 up to
    // the code. The timestamp must be set before either pass because both advance it. If the first
    // pass ended on a complete row, the second starts a new row with its own time; otherwise it
    // continues the open row.
    if (unpack(data, getOldDataSet_offset(data), getArrayEndPtr(data), true, true) == true){
      unpack(data, 1548, getEOF_offset(data), true, false);  // for next iteration of data
    }else {
      unpack(data, 1548, getEOF_offset(data), false, false);
    }
  }

  /**
   * Scans words from 1548 for the end-of-data code 0xFFFF; returns data.length when there is none.
   */
  private int getEOF_offset(byte[] data){
    
    // advance from the start of the data to the end-of-data code (0xFFFF)

    int pointer = 0x60C; //1548
    while (pointer < (data.length))  { // till the end pointer
      int channel = ((data[pointer+1] & 0xFF)*0x100 + (data[pointer] & 0xFF));
      if (channel == 65535) break; // end-of-data code found
                    
      pointer+=2;
    }
    return pointer;  //This is where the EOF code is
  }

  /**
   * Index of the lowest set bit among the 12 channel bits. Mask 0x006 gives 1, and an empty mask
   * gives 12.
   */
  private int getFirstChannelOn(){
    int firstChannel = 0;
    int channelOnOff = setupUnpacker.getChannelOnOff();
    int i = 0;
    while ((i < 12) && (!((channelOnOff & 1) == 1))) {
      channelOnOff = channelOnOff >>> 1;
      firstChannel ++;
      i ++;
    }
    return firstChannel;
  }
  
  /**
   * Fast wrap skips the run of 0xFFFF words after the code, then stops at the first word whose top
   * nibble is E or F. Otherwise it stops at the first word, from the code on, whose top nibble is
   * the first active channel. When nothing matches, the loop's limit is returned.
   */
  private int getOldDataSet_offset(byte[] data){
 
    // Finds the start of the oldest data set, searching forward from the end-of-data code.
    int v;
    int firstIndex;

    if(setupUnpacker.getRunModeByte() == LOG_ON_ALARM_WRAP_FAST) {
      firstIndex = getEOF_offset(data) + 2; // step past the end-of-data code

      while (firstIndex < (data.length-2))  { // till the end pointer
        v = ((data[firstIndex + 1] & 0xFF)*0x100 + (data[firstIndex] & 0xFF));
        if (v != 0xFFFF) break; // skip the remaining 0xFFFF words
        firstIndex += 2;
      }
            
      while (firstIndex < (data.length-2))  { // till the end pointer
        v = ((data[firstIndex + 1] & 0xFF)*0x100 + (data[firstIndex] & 0xFF));
        if (((v & 0xF000) == 0xE000) || ((v & 0xF000) == 0xF000)) break; // stop at the next timestamp marker
        firstIndex += 2; // try 2 bytes over
      }
      return firstIndex;  //This is the oldest dataset to start unpacking in wrapmode
    }else {

      int firstChannel = getFirstChannelOn();
      firstChannel = firstChannel << 12;
      firstChannel &= 0xF000;
            
      firstIndex = getEOF_offset(data);  // start at the end of file pointer
      while (firstIndex < (data.length))  { // till the end pointer
        int channel = ((data[firstIndex + 1] & 0xFF)*0x100 + (data[firstIndex] & 0xFF));
        if ((channel & 0xF000) == firstChannel) break;  // stop at the first reading of the first active channel
        firstIndex+=2; // try 2 bytes over
      }
      return firstIndex;  //This is the oldest dataset to start unpacking
    }
  }

    private int getArrayBeginPtr(byte[] data) {
      //the begin pointer is always 1548 ( 0x60C )
      return 1548;  
    }

    private int getArrayEndPtr(byte[] data) { //always returns the end
      //of the data array, so that its last word is read too
      return data.length;
    }

  /**
   * Index of the highest set bit among bits 0-11. Mask 0x806 gives 11, which unpack reads as
   * ambient on. An empty mask gives -1.
   */
  private int getLastChannelOn(){
    int lastChannel = 11;
    int channelOnOff = setupUnpacker.getChannelOnOff();
    int i = 0;
    while( (i < 12 ) && (!((channelOnOff & 0x800) == 0x800))) {
      channelOnOff = channelOnOff <<1;
      lastChannel --;
      i ++;
    }
    return lastChannel;
  }

  /**
   * Sets the time that setNextTimeStamp advances from. Fast wrap reads six bytes from
   * newFinishPointer as hour, minute, second, month, day and year. Bytes are signed, the month is
   * moved to Calendar's 0-based form, and the year counts from 2000.
   */
  private void calcInitialWrapTimestamp(byte[] data, int newFinishPointer){
    int[] wrapDate;
    if(setupUnpacker.getFwRevInt() < 10079){
      long wrapTimeDelta;
      int bytesPerSample = 2; // for older firmware every sample is 2 bytes
      wrapTimeDelta = ((newFinishPointer - 1548)/bytesPerSample)/setupUnpacker.getActiveChannelCount();
      wrapTimeDelta *= sampleRateInMilliseconds;
      wrapDate = setupUnpacker.getWrapTimestamp();  // the delta counts from the wrap timestamp, as below
      c.set(wrapDate[5] + 2000, wrapDate[3] - 1, wrapDate[4], wrapDate[0], wrapDate[1], wrapDate[2]);
      timestampMilliseconds = c.getTimeInMillis()+wrapTimeDelta;
      date.setTime(timestampMilliseconds);
    } else if(setupUnpacker.getRunModeByte() == LOG_ON_ALARM_WRAP_FAST) {

      int hr = data[newFinishPointer];
      int min = data[newFinishPointer+1];
      int sec = data[newFinishPointer+2];
      int month = data[newFinishPointer+3] -1;
      int day = data[newFinishPointer+4];
      int year = data[newFinishPointer+5] + 2000;
      c.set(year,month,day,hr,min,sec);
      timestampMilliseconds = c.getTimeInMillis();
      date.setTime(timestampMilliseconds );

    } else { 
      // Bytes per full scan: two per analog channel, four per pulse channel. Dividing the bytes
      // before newFinishPointer by quantSize/active and then by active gives whole scans. With 4
      // analog and 1 pulse channel (12 bytes), 5 active and 1200 bytes, that is 100 scans. At 1000
      // ms this adds 100 000 ms to the wrap timestamp.
      double quantSize = (setupUnpacker.getTotalAnalogChannels()*2.0) + (setupUnpacker.getTotalPulseChannels()*4.0);
      double averagedBytesReadings = ((newFinishPointer - 1548)/(quantSize/setupUnpacker.getActiveChannelCount()));
      long wrapTimeDelta = (long)(averagedBytesReadings/setupUnpacker.getActiveChannelCount());
      wrapTimeDelta *= sampleRateInMilliseconds;
      wrapDate = setupUnpacker.getWrapTimestamp();
      int hr = wrapDate[0];
      int min = wrapDate[1];
      int sec = wrapDate[2];
      int month = wrapDate[3] - 1;
      int day = wrapDate[4];
      int year = wrapDate[5] + 2000;
      c.set(year,month,day,hr,min,sec);
      timestampMilliseconds = c.getTimeInMillis()+wrapTimeDelta;
      date.setTime(timestampMilliseconds);

    }
  }

  /**
   * Parses a six-entry timestamp starting at indexOfHour. It writes the data set break (newline,
   * optional blank line, optional "Data Set n" line) and sets the base time for the rows that
   * follow. Throws when fewer than six entries remain.
   */
  private String setNewTimeStamp(int indexOfHour, ArrayList dataArrayList) throws Exception{
    int hour, minute, second, month, day, year; // time definitions needed for setting to a particular date and time 
    if((indexOfHour+6) > dataArrayList.size()){
      throw new Exception("Index of new timestamp is out of bounds.");
    }
    hour = (int)((Long)dataArrayList.get(indexOfHour) & 0xFFL);
    minute = (int)((Long)dataArrayList.get(indexOfHour+1) & 0xFFL);
    second = (int)((Long)dataArrayList.get(indexOfHour+2) & 0xFFL);
    month = (int)((Long)dataArrayList.get(indexOfHour+3) & 0xFFL);
    day = (int)((Long)dataArrayList.get(indexOfHour+4) & 0xFFL);
    year = (int)((Long)dataArrayList.get(indexOfHour+5) & 0xFFL);
    //write out newline then write the dataset number
    numberOfDataSets +=1;
    try {
      out.newLine();
    } catch (IOException exception) {
      System.err.println(exception + " 41");
    }
    if(dataFormats[0]){
      try {
        out.newLine();
      } catch (IOException exception) {
        System.err.println(exception + " 42");
      }
    }
    if(dataFormats[1]){
      try {
        out.write("Data Set "+numberOfDataSets);
      } catch (IOException exception){ 
        System.err.println(exception + " 43");
      }
      try {
        out.newLine();
      } catch (IOException exception) {
        System.err.println(exception + " 44");
      }
    }
    // Month is stored 1-based and the year counts from 2000.
    c.set((year+2000),(month-1),day,hour,minute,second);
    timestampMilliseconds = c.getTimeInMillis();
    return dformat.format(c.getTime());
  }

  /**
   * Rate -1 marks 2 kHz: calls alternate between holding the time and adding one millisecond. From
   * base T the times are T, T+1, T+1, T+2, giving two samples per millisecond. Any other rate is
   * added on every call.
   */
  private String setNextTimeStamp(){
    if(sampleRateInMilliseconds == -1){ // for 2000 Hertz sampling rates
	  if(is2000Hertz == true){ // if the 2kHz flag is currently active 
		is2000Hertz = false; // clear the 2kHz flag
		timestampMilliseconds += 1; // continue to incriment the timestamp by 1 millisecond 
		date.setTime(timestampMilliseconds); //set the time representation back the appropriate timestamp now with 1 extra millisecond 
		return dformat.format(date); // return the timestamp with the extra millisecond 
	  } else {  // else if the 2kHz flag is not set  
		is2000Hertz = true; // mark the next sequence to affect the 2kHz flag 
		date.setTime(timestampMilliseconds); // keep the same timestamp for this sample
		return dformat.format(date); // return the formatted date 
	  }
    } else {
      timestampMilliseconds += sampleRateInMilliseconds;
      date.setTime(timestampMilliseconds);
      return dformat.format(date);
    }
  }
}
