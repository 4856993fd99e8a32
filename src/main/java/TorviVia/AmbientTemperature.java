/*
 * Returns a default ambient temperature picked by a scale byte stored in setVOpt.xsf under the
 * user's Pace/System folder. A missing file is created, an empty one is given scale 0, and
 * otherwise the byte is read back through an ObjectInputStream. The result is 25.0 for scale 0 and
 * 77.0 for any other value.
 */
package TorviVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AmbientTemperature {

	/**
	 * The path is fixed once, when the class loads.
	 */
	private static File setupOptionsFile = new File(System.getProperty("user.home")+System.getProperty("file.separator")+"Pace"+System.getProperty("file.separator")+"System"+System.getProperty("file.separator")+"setVOpt.xsf");

	public static double getAmbientTemperature(){
		byte scale = 0;

		if(!setupOptionsFile.exists())
			try{
				setupOptionsFile.createNewFile();
			}catch(IOException e){System.err.println(e+" 4");}
		// an empty file gets the default scale, otherwise the stored scale is read
		if(setupOptionsFile.length()==0){
			ObjectOutputStream writer;
			try{
				writer = new ObjectOutputStream(new FileOutputStream(setupOptionsFile));
				// Writes the default 0 so later calls read it instead of rewriting.
				writer.writeByte(scale);
				writer.flush();
				writer.close();
			}catch(Exception e){System.err.println(e);}
		} else {
			try (FileInputStream file = new FileInputStream(setupOptionsFile)) {
				ObjectInputStream reader;

				reader = new ObjectInputStream(file);
				// A read failure leaves scale at 0, so the result falls back to 25.0.
				scale = reader.readByte();
				reader.close();
			}catch(Exception e){System.err.println(e);}
		}

		if(scale==0)
			return 25.;
		else
			return 77.;
	}

}
