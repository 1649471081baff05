/*
 * Serializable holder for one sensor reading: status, type, sample count and three measurements.
 */
package igs.android.protocol.other;

import java.io.Serializable;

public class SensorData implements Serializable {
	public int status;
	public int sensorType;
	public int sampleCount;
	public float humidity;
	public float temperature;
	public float pressure;
}
