package SetupBlock;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * Reads the fields of an XR5 setup block (the 1536 bytes at the start of a setup, status or memory
 * image). getSetupArray returns the array itself, so what a caller writes into it is seen here.
 */
public class SetupBlockAccess {
	private byte[] setupArray;
	private NumberFormat threeDecimals = NumberFormat.getInstance();

	public SetupBlockAccess(byte[] setupArray){
		this.setupArray = setupArray;
		threeDecimals.setMinimumFractionDigits(3);
		threeDecimals.setMaximumFractionDigits(3);
		threeDecimals.setGroupingUsed(false);
	}

	public byte[] getSetupArray(){
		return setupArray;
	}

	private String getText(int offset, int length){
		StringBuilder b = new StringBuilder();
		for(int i = offset; i < offset+length && setupArray[i] != 0; i++)
			b.append((char)(setupArray[i] & 0xFF));
		return b.toString().trim();
	}

	private int getInt(int offset, int length){ // little-endian
		int value = 0;
		for(int i = length-1; i >= 0; i--)
			value = (value << 8) | (setupArray[offset+i] & 0xFF);
		return value;
	}

	private String getFloatText(int offset){
		NumberFormat f = NumberFormat.getInstance();
		f.setMaximumFractionDigits(12);
		f.setGroupingUsed(false);
		return f.format(new BigDecimal(Float.toString(Float.intBitsToFloat(getInt(offset, 4)))));
	}

	private String[] getTexts(int offset, int count, int length){
		String[] texts = new String[count];
		for(int i = 0; i < count; i++)
			texts[i] = getText(offset+i*length, length);
		return texts;
	}

	private String[] getFloatTexts(int offset, int count){
		String[] texts = new String[count];
		for(int i = 0; i < count; i++)
			texts[i] = getFloatText(offset+i*4);
		return texts;
	}

	public String getModel(){
		return getText(0, 16);
	}

	public String getUnitID(){
		return getText(16, 16);
	}

	public String getFwRev(){
		return getText(32, 8);
	}

	/**
	 * The firmware text without its dots: 1.01.10 gives 10110, and text that is no number gives 0.
	 */
	public int getFwRevInt(){
		try{
			return Integer.parseInt(getFwRev().replace(".", ""));
		}catch(NumberFormatException e){
			return 0;
		}
	}

	public byte getRunModeByte(){
		return setupArray[48];
	}

	public int getChannelOnOff(){
		return getInt(50, 2);
	}

	public long getCurrentSampleRateMilli(){
		return getInt(52, 4) & 0xFFFFFFFFL;
	}

	public String[] getChannelDescriptions(){
		return getTexts(64, 11, 16);
	}

	public String[] getChannelType(){
		return getTexts(240, 8, 16);
	}

	public String[] getChannelMode(){
		return getTexts(368, 8, 8);
	}

	public String[] getAnalogSlopes(){
		return getFloatTexts(432, 8);
	}

	public String[] getAnalogOffsets(){
		return getFloatTexts(464, 8);
	}

	public String getChXslope(){
		return getFloatText(496);
	}

	public String getChYslope(){
		return getFloatText(500);
	}

	public String getChZslope(){
		return getFloatText(504);
	}

	public String getChXoffset(){
		return getFloatText(508);
	}

	public String getChYoffset(){
		return getFloatText(512);
	}

	public String getChZoffset(){
		return getFloatText(516);
	}

	public int[] getWrapTimestamp(){
		int[] wrap = new int[6];
		for(int i = 0; i < 6; i++)
			wrap[i] = setupArray[1410+i] & 0xFF;
		return wrap;
	}

	public int getBattery(){
		return getInt(1500, 2);
	}

	public int getSampleCount(){
		return getInt(1508, 2);
	}

	public int getActiveChannelCount(){
		return Integer.bitCount(getChannelOnOff() & 0xFFF);
	}

	public int getTotalPulseChannels(){
		return Integer.bitCount(getChannelOnOff() & 0x700);
	}

	public int getTotalAnalogChannels(){
		return Integer.bitCount(getChannelOnOff() & 0x8FF);
	}

	private double inScale(double celsius){
		return setupArray[49] == 0 ? celsius : celsius*9.0/5.0+32.0;
	}

	/**
	 * The ambient sensor's 12-bit reading is sixteenths of a degree from -40 Celsius; the result is
	 * in the block's temperature scale.
	 */
	public double ambientTemperatureScaler(int reading){
		return inScale((reading & 0xFFF)/16.0-40.0);
	}

	/**
	 * reading*slope+offset as locale text with three decimals. Temperature channels give Celsius and
	 * are shown in the block's scale; channel 11 is the ambient sensor.
	 */
	public String scaleValue(int reading, int channel, float previous, double slope, double offset, float ambient){
		double value;
		if(channel == 11)
			value = ambientTemperatureScaler(reading);
		else if(channel >= 0 && channel < 8 && getText(240+channel*16, 16).startsWith("Temperature"))
			value = inScale(reading*slope+offset);
		else
			value = reading*slope+offset;
		return threeDecimals.format(value);
	}
}
