/*
 * Byte codes for logging modes in three groups: slow codes run from 0x01 to 0x07, fast codes from
 * 0x18 to 0x1C, and two fast-wrap codes follow.
 */
package TorviVia;

public interface LogModeConstants {
// Slow
	public static final byte MANUAL_SLOW 			= (byte)0x01;
	public static final byte MANUAL_WRAP_SLOW 		= (byte)0x02;
	public static final byte PRESET_SLOW 			= (byte)0x03;
	public static final byte PRESET_WRAP_SLOW 		= (byte)0x04;
	public static final byte CYCLE_SLOW 			= (byte)0x05;
	public static final byte LOG_ON_ALARM_SLOW 		= (byte)0x06;
	public static final byte LOG_ON_TRIGGER_SLOW 	= (byte)0x07;
// Fast
	public static final byte MANUAL_FAST 			= (byte)0x18;
	public static final byte PRESET_FAST 			= (byte)0x19;
	public static final byte CYCLE_FAST 			= (byte)0x1A;
	public static final byte LOG_ON_ALARM_FAST 		= (byte)0x1B;
	public static final byte LOG_ON_TRIGGER_FAST 	= (byte)0x1C;
// Fast Wrap Mode
	public static final byte LOG_ON_ALARM_WRAP_FAST = (byte)0x25;
	/**
	 * Written in decimal; 38 is 0x26, the code after 0x25.
	 */
	public static final byte LOG_ON_TRIGGER_WRAP_FAST = 38;
}
