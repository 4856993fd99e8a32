/*
 * Opens the named port through jSerialComm in the constructor and applies the SerialConfig
 * settings; the port is set non-blocking, so getByte and getBytes return at once with what has
 * arrived, while the receive timeout is just stored for SerInputStream to wait on.
 */
package Serialio;

import java.io.IOException;

import com.fazecast.jSerialComm.SerialPort;

/*
 * Stand-in for the commercial Serialio library's SerialPortLocal: opens and drives a serial port
 * (or a pseudo-terminal standing for the cable) through jSerialComm.
 */
public class SerialPortLocal {
	private SerialPort port;
	private SerialConfig config;
	private int timeoutRx = 1000;

	public SerialPortLocal(SerialConfig config) throws IOException {
		this.config = config;
		port = SerialPort.getCommPort(config.getPortName());
		if(!port.openPort())
			throw new IOException("Cannot open serial port "+config.getPortName());
		configure(config);
	}

	public String getPortName(){
		return config.getPortName();
	}

	public SerialConfig getConfig(){
		return config;
	}

	public void configure(SerialConfig config) throws IOException {
		this.config = config;
		port.setComPortParameters(config.getBaudRate(), config.getDataBitCount(), config.getStopBitCode(), config.getParity());
		int flow = SerialPort.FLOW_CONTROL_DISABLED;
		if(config.getHandshake() == 1)
			flow = SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
		else if(config.getHandshake() == 2)
			flow = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		port.setFlowControl(flow);
		port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
	}

	/** A pseudo-terminal has no RTS line, so a refusal is not an error. */
	public void setRTS(boolean on) throws IOException {
		if(on)
			port.setRTS();
		else
			port.clearRTS();
	}

	public void txFlush() throws IOException {
		while(port.bytesAwaitingWrite() > 0){
			try{
				Thread.sleep(1);
			}catch(InterruptedException e){}
		}
	}

	public void rxFlush() throws IOException {
		byte[] buffer = new byte[256];
		while(rxReadyCount() > 0)
			port.readBytes(buffer, buffer.length);
	}

	public void putString(String text) throws IOException {
		byte[] bytes = text.getBytes("ISO-8859-1");
		putBytes(bytes, 0, bytes.length);
	}

	public void putByte(byte b) throws IOException {
		putBytes(new byte[]{b}, 0, 1);
	}

	void putBytes(byte[] bytes, int offset, int length) throws IOException {
		if(port.writeBytes(bytes, length, offset) != length)
			throw new IOException("Write to "+getPortName()+" failed");
	}

	/** The next received byte, or -1 at once when none has come. */
	public int getByte() throws IOException {
		if(rxReadyCount() <= 0)
			return -1;
		byte[] b = new byte[1];
		if(port.readBytes(b, 1) != 1)
			return -1;
		return b[0] & 0xFF;
	}

	int getBytes(byte[] bytes, int offset, int length) throws IOException {
		int count = port.readBytes(bytes, Math.min(length, rxReadyCount()), offset);
		if(count < 0)
			throw new IOException("Read from "+getPortName()+" failed");
		return count;
	}

	public int rxReadyCount() throws IOException {
		int count = port.bytesAvailable();
		if(count < 0)
			throw new IOException("Serial port "+getPortName()+" is closed");
		return count;
	}

	public void setTimeoutRx(int milliseconds) throws IOException {
		timeoutRx = milliseconds;
	}

	int getTimeoutRx(){
		return timeoutRx;
	}
}
