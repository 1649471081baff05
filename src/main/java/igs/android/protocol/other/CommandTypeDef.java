/*
 * Source-only annotation holding ten command type codes, TYPE_1 to TYPE_10, with the values 0x01
 * to 0x0A.
 */
package igs.android.protocol.other;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CommandTypeDef {
    int TYPE_1 = 0X01;
    int TYPE_2 = 0X02;
    int TYPE_3 = 0X03;
    int TYPE_4 = 0X04;
    int TYPE_5 = 0X05;
    int TYPE_6 = 0X06;
    int TYPE_7 = 0X07;
    int TYPE_8 = 0X08;
    int TYPE_9 = 0X09;
    /**
     * 0X0A is 10.
     */
    int TYPE_10 = 0X0A;
}
