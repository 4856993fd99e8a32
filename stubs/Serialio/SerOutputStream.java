package Serialio;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Stand-in for the commercial Serialio library's SerOutputStream: writes go straight to the port.
 */
public class SerOutputStream extends OutputStream {
	private SerialPortLocal port;

	public SerOutputStream(SerialPortLocal port) throws IOException {
		this.port = port;
	}

	public void write(int b) throws IOException {
		port.putByte((byte)b);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException {
		port.putBytes(bytes, offset, length);
	}
}
