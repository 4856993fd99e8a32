package Serialio;

/*
 * Stand-in for the commercial Serialio library's SerialConfig: the port settings, chosen by index
 * as the callers do, that SerialPortLocal hands on to jSerialComm.
 */
public class SerialConfig {
	// index 7 is the XR5 working rate, index 9 the DS100 set-up rate
	private static final int[] BIT_RATES = {300, 1200, 2400, 4800, 9600, 14400, 19200, 38400, 57600, 115200};
	private static final int[] DATA_BITS = {5, 6, 7, 8};
	// jSerialComm's stop bit codes: one, two
	private static final int[] STOP_BITS = {1, 3};

	private String portName;
	private int bitRate = 7;
	private int handshake = 0;
	private int parity = 0;
	private int dataBits = 3;
	private int stopBits = 0;

	public SerialConfig(String portName){
		this.portName = portName;
	}

	public String getPortName(){
		return portName;
	}

	public void setBitRate(int index){
		bitRate = index;
	}

	/** 0 none, 1 RTS/CTS, 2 XON/XOFF */
	public void setHandshake(int index){
		handshake = index;
	}

	/** 0 none, 1 odd, 2 even, 3 mark, 4 space, as jSerialComm counts them */
	public void setParity(int index){
		parity = index;
	}

	public void setDataBits(int index){
		dataBits = index;
	}

	public void setStopBits(int index){
		stopBits = index;
	}

	int getBaudRate(){
		return BIT_RATES[bitRate];
	}

	int getHandshake(){
		return handshake;
	}

	int getParity(){
		return parity;
	}

	int getDataBitCount(){
		return DATA_BITS[dataBits];
	}

	int getStopBitCode(){
		return STOP_BITS[stopBits];
	}
}
