package SelleRia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Turns a received XR5 memory image (the setup block, then the data region) into text: the file is
 * read and then rewritten, under the same name, with the header and the unpacked readings.
 */
public class Unpack_All_Data {
	private boolean success = false;

	public Unpack_All_Data(File file, InputStream serialIn, OutputStream serialOut, boolean showWin, boolean isTransferSource){
		byte[] data;
		try{
			data = Files.readAllBytes(file.toPath());
		}catch(IOException e){
			System.err.println(e);
			return;
		}
		if(data.length < 1536)
			return;
		try{
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			try{
				DataHeader header = new DataHeader(out, data, serialIn, serialOut);
				new UnpackDataRegion(out, data, header, serialIn, serialOut, null, showWin, isTransferSource);
			}finally{
				out.close();
			}
			success = true;
		}catch(IOException e){
			System.err.println(e);
		}
	}

	public boolean getSuccessState(){
		return success;
	}
}
