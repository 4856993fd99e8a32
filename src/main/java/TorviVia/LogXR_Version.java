/*
 * Holds the version string and a flag for whether the build is a production one.
 */
package TorviVia;

public interface LogXR_Version {
	// Versioning
	public static final String version = "1.01.92";
	public static final boolean PRODUCTION_VERSION = false;
}
