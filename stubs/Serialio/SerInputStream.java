package Serialio;

import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for the commercial Serialio library's SerInputStream: a read waits up to the port's
 * receive timeout and gives -1 when nothing came.
 */
public class SerInputStream extends InputStream {
	private SerialPortLocal port;

	public SerInputStream(SerialPortLocal port) throws IOException {
		this.port = port;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		if(read(b, 0, 1) <= 0)
			return -1;
		return b[0] & 0xFF;
	}

	public int read(byte[] bytes, int offset, int length) throws IOException {
		if(length == 0)
			return 0;
		long end = System.currentTimeMillis() + port.getTimeoutRx();
		while(port.rxReadyCount() == 0){
			if(System.currentTimeMillis() >= end)
				return -1;
			try{
				Thread.sleep(1);
			}catch(InterruptedException e){
				return -1;
			}
		}
		return port.getBytes(bytes, offset, length);
	}

	public int available() throws IOException {
		return port.rxReadyCount();
	}
}
