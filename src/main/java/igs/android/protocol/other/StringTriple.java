/*
 * Holds three strings that are set once in the constructor and exposed only through getters. It is
 * Serializable, so a triple can be written out along with its values.
 */
package igs.android.protocol.other;

import java.io.Serializable;

public  class StringTriple implements Serializable {
    private String firstValue;
    private String secondValue;
    private String thirdValue;

    public StringTriple(String firstValue, String secondValue, String thirdValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }
}
