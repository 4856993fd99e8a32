package Serialio;

/*
 * Stand-in for the commercial Serialio library's SnoopLoopListener: told of each chunk a SnoopLoop
 * receives.
 */
public interface SnoopLoopListener {
	public void snoopLoopEvent(byte[] streamData, int cnt);
}
