/*
 * Three step constants numbered from zero, shared as interface fields.
 */
package igs.android.protocol.other;

public interface ActionCodes {
	int STEP_FIRST = 0X00;
	int STEP_SECOND = 1;
	int STEP_THIRD = 2;
}
