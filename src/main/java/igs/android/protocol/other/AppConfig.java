/*
 * Holds build-wide constants: a debug flag parsed from a string, package and build-type names, an
 * SDK level and a version name.
 */
package igs.android.protocol.other;

public final class AppConfig {
	public static final boolean DEBUG_ENABLED = Boolean.parseBoolean("true");

	public static final String BLUETOOTH_PACKAGE = "igs.android.protocol.bluetooth";

	/**
	 * Holds the same package string as BLUETOOTH_PACKAGE.
	 */
	@Deprecated
	public static final String LEGACY_BLUETOOTH_PACKAGE = "igs.android.protocol.bluetooth";

	public static final String BUILD_TYPE = "debug";

	public static final String EMPTY_TEXT = "";

	public static final int SDK_VERSION = 23;

	public static final String VERSION_NAME = "2.0.23.1125";
}
