/*
 * Holds one measured parameter of a reading, with the same value kept in double, int, float and
 * text form alongside its sensor serial number and its magnitude and unit codes, and turns it into
 * a flat JSON object for export.
 */
package com.lordalio.device;

import org.json.simple.JSONObject;

public class ReadingValue {
    protected String name;
    protected String tagid;
    protected int sensorSerialNumber;
    protected double value_double;
    protected int value_int;
    protected float value_float;
    protected String value_text;
    protected int magnitude;
    protected int unit;
    
  
  
    public ReadingValue(String name,String tagid,int sensorSerialNumber,double value_double,int value_int,float value_float,String value_text,int magnitude,int unit) {
    	this.name=name;
        this.tagid=tagid;
        this.sensorSerialNumber=sensorSerialNumber;
        this.value_double=value_double;
        this.value_int=value_int;
        this.value_float=value_float;
        this.value_text=value_text;
        this.magnitude=magnitude;
        this.unit=unit;
    }
    /**
     * Each field goes under its own camelCase key; if a put throws, the message is printed and the
     * object comes back holding only the keys added before the failure.
     */
    JSONObject toJson()  {
  	  JSONObject json = new JSONObject();
  	  try {
  		  json.put("parameterName",name);
  		  json.put("parameterTagId",tagid);
  		  json.put("sensorSerialNumber",sensorSerialNumber);
  		  json.put("valueDouble",value_double);
  		  json.put("valueInt",value_int);
  		  json.put("valueFloat",value_float);
  		  json.put("valueText",value_text);
  		  json.put("magnitude",magnitude);
  				json.put("unit",unit);
  	  } catch (Exception e) {
  		System.out.println(e.getMessage());
        }
        return json;
    }
}
