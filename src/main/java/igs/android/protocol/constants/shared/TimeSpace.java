/*
 * Durations in milliseconds for sleeps and timeouts; BluetoothThread sleeps SECOND1 between link
 * polls and SECOND3 between retries.
 */
package igs.android.protocol.constants.shared;

public interface TimeSpace {
    int SECOND0_1 = 100;
    int SECOND0_5 = 500;
    int SECOND1 = 1000;
    int SECOND2 = 2000;
    int SECOND3 = 3000;
    int SECOND3_5 = 3500;
    int SECOND5 = 5000;
    int SECOND10 = 10000;
    int SECOND15 = 15000;
    int SECOND20 = 20000;
    int SECOND30 = 30000;
    int MINUTE1 = 60000;
    int MINUTE2 = 120000;
    int MINUTE3 = 180000;
    int MINUTE5 = 300000;
    int MINUTE10 = 600000;
    int HOUR1 = 3600000;
    /**
     * 24 × 3600 × 1000 = 86,400,000, which still fits in an int.
     */
    int HOUR24 = 86400000;
}
