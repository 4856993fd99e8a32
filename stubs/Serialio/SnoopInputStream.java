package Serialio;

import java.io.FilterInputStream;
import java.io.InputStream;

/*
 * Stand-in for the commercial Serialio library's SnoopInputStream: the stream a SnoopLoop watches.
 */
public class SnoopInputStream extends FilterInputStream {
	public SnoopInputStream(InputStream in){
		super(in);
	}
}
