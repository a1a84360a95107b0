/*
 * Holds one static reading with its timestamp, an extra parameter and the sensor hard id, on top
 * of the values kept by ReadingValue, and turns it into a JSON object.
 */
package com.lordalio.device;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;

public class ReadingStaticPoint extends ReadingValue {
	private String timestamp;
    private double m_param1;
    private int m_sensorHardId;

	public ReadingStaticPoint(String name, int sensorSerialNumber, double value_double, int value_int,
			float value_float, String value_text, String timestamp, int magnitude, int unit, int sensorHardId, double param1) {
		// The tag id is always empty for a static reading.
		super(name, "", sensorSerialNumber, value_double, value_int, value_float, value_text, magnitude, unit);
		this.timestamp = timestamp;
		m_param1  = param1;
		m_sensorHardId = sensorHardId;
	}

	private long getTime(String timeStr, String date_format) {
		try {
            SimpleDateFormat format = new SimpleDateFormat(date_format);
			Date d = format.parse(timeStr);
			return d.getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}
	@Override
	JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("sensorSerialNumber", this.sensorSerialNumber);
			json.put("valueDouble", this.value_double);
			json.put("valueInt", this.value_int);
			json.put("valueFloat", this.value_float);
			json.put("valueText", this.value_text);
			// The extra parameter is written, under the emissivity key, only when the sensor hard
			// id is 35.
			if (this.m_sensorHardId == 35) {
				json.put("emissivity", this.m_param1);
			}
			json.put("timestamp", getTime(this.timestamp, "yyyy-MM-dd HH:mm:ss"));
			json.put("timestampStr", timestamp);
		} catch (Exception e) {
			// On an exception the message is printed and the keys put so far are returned.
			System.out.println(e.getMessage());
		}
		return json;
	}
	
	public String getName() {
		return this.name;
	}
}
