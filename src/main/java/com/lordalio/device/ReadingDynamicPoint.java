/*
 * Holds one dynamic measurement, with its wave file, sampling settings, timestamp, calculation
 * constants and the parameter readings added through newReadingMeasurementParam, and turns it into
 * a JSON object. Readings are kept in the order they are added, and toJson writes them in that
 * order under the reading key.
 */
package com.lordalio.device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReadingDynamicPoint {
	private String name;
	private String wavefile;
	private String heterodyneWaveFile;
	private String timestamp;
	private int timeLength;
	public int samplingrate;
	private int bitspersample;
	public int mixerFrequency;
	private ArrayList<ReadingValue> readingsParam;
	JSONArray calcConstantArray;

	public ReadingDynamicPoint(String name, String wavefile, int timeLength, int samplingrate, int bitspersample,
			int mixer_frequency, String timestamp, JSONArray calcconstants) {
		this.name = name;
		this.wavefile = wavefile;
		this.timeLength = timeLength;
		this.samplingrate = samplingrate;
		this.bitspersample = bitspersample;
		this.timestamp = timestamp;
		this.calcConstantArray = calcconstants;
		this.mixerFrequency = mixer_frequency;
		this.readingsParam = new ArrayList();
		// There is no heterodyne file until setHeterodyneWaveFile is called.
		this.heterodyneWaveFile = null;

	}

	public void newReadingMeasurementParam(String name, String tagId, int sensorSerialNumber, double value_double,
			int value_int, float value_float, String value_text, int magnitude, int unit) {
		ReadingValue param = new ReadingValue(name, tagId, sensorSerialNumber, value_double, value_int, value_float,
				value_text, magnitude, unit);
		readingsParam.add(param);
	}

	public void setHeterodyneWaveFile(String file) {
		this.heterodyneWaveFile = file;
		if (this.heterodyneWaveFile != null) {
			System.out.println("setHeterodyneWaveFile: " + heterodyneWaveFile);
		} else {
			System.out.println("setHeterodyneWaveFile: null");			
		}
	}
	
	/**
	 * Parses timeStr with the given pattern in the JVM's default time zone and returns epoch
	 * seconds, dropping the milliseconds (1999 ms gives 1); a null or unparseable string gives 0.
	 */
	private long getTime(String timeStr,String date_format) {
		try {
            SimpleDateFormat format = new SimpleDateFormat(date_format);
			Date d = format.parse(timeStr);
			return d.getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		json.put("timeLength", timeLength);
		json.put("samplingRate", samplingrate);
		json.put("bitsPerSample", bitspersample);
		json.put("wave", wavefile);
		// The timestamp is sent both as epoch seconds and as the original string, so a parse
		// failure shows as 0 beside the raw text.
		json.put("timestamp", getTime(timestamp, "yyyy-MM-dd HH:mm:ss"));	
		json.put("timestampStr", timestamp);	
		
		// The constants array is passed through exactly as the constructor stored it.
		json.put("pointOfMeasureDynamicCalcConstantList", calcConstantArray);

		JSONArray array_readings = new JSONArray();
		for (int i = 0; i < readingsParam.size(); ++i) {
			JSONObject obj = readingsParam.get(i).toJson(); 
			array_readings.add(obj);
		}
		json.put("reading", array_readings);
		return json;
	}

	public String getWaveFileName() {
		return this.wavefile;
	}

	public String getName() {
		return this.name;
	}
}
