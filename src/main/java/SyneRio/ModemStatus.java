package SyneRio;

import XR5_Silent_Comm.XR5_Protocol;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

/**
 * Receives the status block of the XR5 on the far end of a call into Pace/System/status.tmp.
 */
class ModemStatus {
	private boolean success;
	private File statusFile = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"status.tmp");

	ModemStatus(JFrame parent, InputStream serialIn, OutputStream serialOut){
		success = new XR5_Protocol(parent, serialIn, serialOut, 2, statusFile, null).getSuccessState();
	}

	boolean getSuccessState(){
		return success;
	}

	File getStatusFile(){
		return statusFile;
	}
}
