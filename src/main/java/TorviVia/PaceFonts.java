package TorviVia;

import java.awt.Color;
import java.awt.Font;

/**
 * The colour and font that every LogXR window uses.
 */
public interface PaceFonts {
	public static final Color PACE_TAN = new Color(236, 226, 198);
	public static final Font PACE_STD = new Font("Dialog", Font.PLAIN, 12);
}
