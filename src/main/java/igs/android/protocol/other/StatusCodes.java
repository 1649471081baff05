/*
 * Three state constants for idle, running and done, numbered from zero.
 */
package igs.android.protocol.other;

public interface StatusCodes {
	int STATE_IDLE = 0X00;
	int STATE_RUNNING = 0X01;
	int STATE_DONE = 0X02;
}
