/*
 * Compile-time build constants: a debug flag, package name, build type, protocol version code and
 * version name.
 */
package igs.android.protocol.other;

public final class AppInfo {
    //包名Package: igs.android.protocol
    public static final boolean debug = Boolean.parseBoolean("true");
    public static final String packageName = "igs.android.protocol";
    public static final String buildType = "debug";
    /**
     * Holds the same value as packageName.
     */
    @Deprecated
    public static final String legacyPackageName = "igs.android.protocol";
    //空字符串
    public static final String defaultString = "";
    //应用版本编号: 2
    public static final int protocolVersion = 2;
    //应用版本号: 2.0.2.1121
    public static final String versionName = "2.0.2.1121";
}
