package SyneRio;

import XR5_Silent_Comm.XR5_Protocol;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

/**
 * Sends the given setup file to the XR5 on the far end of a call.
 */
class ModemSetup {
	private boolean success;
	private String releaseString = "";

	ModemSetup(JFrame parent, File setupFile, InputStream serialIn, OutputStream serialOut){
		success = new XR5_Protocol(parent, serialIn, serialOut, 3, null, setupFile).getSuccessState();
		if(!success)
			releaseString = "The XR5 did not take the setup.";
	}

	boolean getSuccessState(){
		return success;
	}

	/** Why the setup failed. */
	String getReleaseString(){
		return releaseString;
	}
}
