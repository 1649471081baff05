/*
 * Exposes two InfoBean values, read as first and second.
 */
package igs.android.protocol.other;

interface SourcePair {
    InfoBean getFirst();
    InfoBean getSecond();
}
