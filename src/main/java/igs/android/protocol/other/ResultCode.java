/*
 * Integer result codes: four negative values from -4 to -1 and six positive ones from 1 to 6.
 */
package igs.android.protocol.other;

public interface ResultCode {
    int RESULT_NEG4 = -4;
    int RESULT_NEG3 = -3;
    int RESULT_NEG2 = -2;
    int RESULT_NEG1 = -1;
    int RESULT_1 = 1;
    int RESULT_2 = 2;
    int RESULT_3 = 3;
    int RESULT_4 = 4;
    int RESULT_5 = 5;
    int RESULT_6 = 6;
}
