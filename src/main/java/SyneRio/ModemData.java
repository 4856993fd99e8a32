package SyneRio;

import XR5_Silent_Comm.XR5_Protocol;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

/**
 * Receives the memory of the XR5 on the far end of a call into the given file.
 */
class ModemData {
	private boolean success;
	private File dataFile;

	ModemData(JFrame parent, InputStream serialIn, OutputStream serialOut, File dataFile){
		this.dataFile = dataFile;
		success = new XR5_Protocol(parent, serialIn, serialOut, 1, dataFile, null).getSuccessState();
	}

	boolean getSuccessState(){
		return success;
	}

	File getDataFile(){
		return dataFile;
	}
}
