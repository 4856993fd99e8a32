package DeviceStandIn;

import java.io.IOException;

/*
 * Device stand-in, not part of LogXR: the XR5 logger's side of the wire protocol.
 */
class XR5_Unit {
	private static final int NAK = 0x15;
	private XR5_StandIn link;

	XR5_Unit(XR5_StandIn link, String[] options){
		this.link = link;
	}

	void command(int command) throws IOException {
		link.send(NAK);
	}
}
