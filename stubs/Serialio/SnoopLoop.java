package Serialio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * Stand-in for the commercial Serialio library's SnoopLoop: reads a stream in chunks of up to
 * bufferSize bytes, hands each to its listener and keeps them, unless told to discard them, so that
 * waitFor can find a sequence in what has arrived.
 */
public class SnoopLoop {
	private SnoopLoopListener listener;
	private SnoopInputStream in;
	private byte[] buffer;
	private boolean discard = false;
	private ByteArrayOutputStream received = new ByteArrayOutputStream();

	public SnoopLoop(SnoopLoopListener listener, SnoopInputStream in, int bufferSize){
		this.listener = listener;
		this.in = in;
		this.buffer = new byte[bufferSize];
	}

	public void setDataDiscard(boolean discard){
		this.discard = discard;
	}

	/** The count of bytes received once the sequence has arrived, 0 when the time ran out first. */
	public int waitFor(String sequence, int milliseconds) throws IOException {
		long end = System.currentTimeMillis() + milliseconds;
		while(System.currentTimeMillis() < end){
			int count = in.read(buffer, 0, buffer.length);
			if(count <= 0)
				continue;
			listener.snoopLoopEvent(buffer, count);
			if(discard)
				continue;
			received.write(buffer, 0, count);
			if(received.toString("ISO-8859-1").contains(sequence))
				return received.size();
		}
		return 0;
	}
}
