package SelleRia;

import SetupBlock.SetupBlockAccess;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the setup block at the start of a memory or status image and writes the header lines of
 * the data text: model, unit ID, firmware, battery and sample count.
 */
public class DataHeader {
	private SetupBlockAccess block;

	public DataHeader(BufferedWriter out, byte[] data, InputStream serialIn, OutputStream serialOut){
		block = new SetupBlockAccess(data);
		try{
			out.write("Model: "+getModel());
			out.newLine();
			out.write("Unit ID: "+getUnitID());
			out.newLine();
			out.write("FwRev: "+getFwRev());
			out.newLine();
			out.write(getBattery());
			out.newLine();
			out.write("Samples: "+block.getSampleCount());
			out.newLine();
			out.flush();
		}catch(IOException e){
			System.err.println(e);
		}
	}

	public String getModel(){
		return block.getModel();
	}

	public String getUnitID(){
		return block.getUnitID();
	}

	public String getFwRev(){
		return block.getFwRev();
	}

	public String getBattery(){
		return "Battery: "+block.getBattery()+" mV";
	}

	public int[] getWrapTimestamp(){
		return block.getWrapTimestamp();
	}

	/** "On" or "Off" for Ch1-Ch8, ChX, ChY, ChZ and the ambient sensor. */
	public String[] getChannelOnOff(){
		String[] onOff = new String[12];
		for(int i = 0; i < 12; i++)
			onOff[i] = (block.getChannelOnOff() & (1 << i)) != 0 ? "On" : "Off";
		return onOff;
	}

	public String[] getChannelDescriptions(){
		return block.getChannelDescriptions();
	}
}
