/*
 * Collects the readings taken on one point of measure, either dynamic or static as fixed at
 * construction, and serializes them under the asset and point tags. Init or InitStaticPoint must
 * run first: it flags the object as initialized and supplies the tags and sensor model id that
 * later points and the JSON header use. Each point appended becomes the current one, which
 * receives dynamic measurement parameters and whose name is exported. getWavesName turns the
 * dynamic points into wave descriptors linked back to their point.
 */
package com.lordalio.device;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Readings {

    /**
     * Stays false until Init runs, and toJson fills the point name and readings array only when it
     * is true.
     */
    private Boolean initialized=false;
    /**
     * Chooses which of the two lists toJson exports; the other list is ignored there.
     */
    private Boolean dynamic;
    ReadingDynamicPoint current_dynamicPoint;
    ReadingStaticPoint current_staticPoint;
    ArrayList<ReadingDynamicPoint> dynamic_readings;
    ArrayList<ReadingStaticPoint> static_readings;
    String assetTagId;
    String pointOfMeasureTagId;
    String pointOfMeasureDSTagId;
    int assetSensorModelHardId;
    
    // Uniquement pour les static
    private int staticpoint_magnitude;
    private int staticpoint_unit;
    
    
    public Readings(Boolean dynamic) {
    
    	this.dynamic=dynamic;
    	assetTagId="";
    	pointOfMeasureTagId="";
    	pointOfMeasureDSTagId="";
    	current_dynamicPoint=null;
    	current_staticPoint=null;
    	dynamic_readings=new ArrayList<ReadingDynamicPoint>();
    	static_readings=new ArrayList<ReadingStaticPoint>();
    }
    
    Boolean getInitialized() {
    	return(initialized);
    }
    
    void Init(String assetTagid,String pointOfMeasureTagId,String pointOfMeasureDSTagId,int assetsensormodel) {
    	initialized=true;
        this.assetTagId=assetTagid;
        this.pointOfMeasureTagId=pointOfMeasureTagId;
        this.pointOfMeasureDSTagId=pointOfMeasureDSTagId;
        this.assetSensorModelHardId=assetsensormodel;
    }
    
    void InitStaticPoint(String assetTagid,String pointOfMeasureTagId,String pointOfMeasureDSTagId,int assetsensormodel,int magnitude,int unit) {
    	// The static variant reuses Init so the flag and tags are set the same way, then keeps the
    	// magnitude and unit that toJson writes once at the top level.
    	Init(assetTagid,pointOfMeasureTagId,pointOfMeasureDSTagId,assetsensormodel);
    	staticpoint_magnitude=magnitude;
    	staticpoint_unit=unit;
    }
    
    // pour juste le DYNAMIC POINT OF MEASURE
    void newReadingDynamicPointOfMeasure(String name,String wavefile,int timeLength,int samplingrate,int bitspersample,
    		int mixer_frequency,String timestamp,JSONArray calcconstants) {
    	
    	// The new point replaces the current one, so every newReadingMeasurementParam call that
    	// follows attaches to it until the next dynamic point is added.
    	current_dynamicPoint=new ReadingDynamicPoint(name,wavefile,timeLength,samplingrate,bitspersample,
        		mixer_frequency,timestamp,calcconstants);
    	dynamic_readings.add(current_dynamicPoint);
    }

    void newReadingMeasurementParam(String name,String tagId, int sensorSerialNumber,double value_double,
			int value_int, float value_float, String value_text, int magnitude,
			int unit) {
    	// Parameters arriving before any dynamic point exists are dropped without notice.
    	if (current_dynamicPoint!=null) {
    		current_dynamicPoint.newReadingMeasurementParam(name, tagId, sensorSerialNumber, value_double, value_int , value_float,  value_text, magnitude, unit);
    	}
    }
    
    // pour le static point of measure
    
    void newReadingStaticPointOfMeasure(String name,int sensorSerialNumber,double value_double,
    		int value_int, float value_float, String value_text,String timestamp,int magnitude,int unit,
    		double param1) {
    	// The sensor model id is read when the point is created, so Init must have run before
    	// static points are added, or they carry the default 0.
    	current_staticPoint=new ReadingStaticPoint(name, sensorSerialNumber, value_double, 
    			 value_int,  value_float,  value_text, timestamp, magnitude, unit,assetSensorModelHardId,param1);
    	static_readings.add(current_staticPoint);
    }

    JSONObject toJson() {
    	JSONObject json = new JSONObject();
    	JSONArray array_readings = new JSONArray();
    	
    	json.put("assetReadableTagId", assetTagId);
    	json.put("assetSensorModelHardId", assetSensorModelHardId);
    	json.put("pointOfMeasureTagId", pointOfMeasureTagId);
    	// When initialized, the point name comes from the current point, which is the last one
    	// added, so at least one point of the matching kind must exist by then.
    	if (initialized) {
    		if (dynamic) {
    			json.put("pointOfMeasureDynamicName", current_dynamicPoint.getName());
            	json.put("pointOfMeasureDynamicTagId", pointOfMeasureDSTagId);
    			for (int i=0;i<dynamic_readings.size();i++) {
    				JSONObject obj = dynamic_readings.get(i).toJson();
    				array_readings.add(obj);
    			}
    		} else {
    			// Un seul static point of measure par point de mesure
    			json.put("pointOfMeasureStaticName", current_staticPoint.getName());
            	json.put("pointOfMeasureStaticTagId", pointOfMeasureDSTagId);
    			json.put("magnitude",staticpoint_magnitude);
    			json.put("unit",staticpoint_unit);
    			for (int i=0;i<static_readings.size();i++) {
    				JSONObject obj = static_readings.get(i).toJson();
    				array_readings.add(obj);
    			}
    		}
    	}
       	// Ajout de l'objet readings principal dans l'objet main
    	json.put("readings", array_readings);
        return(json);
       }
    
    public List<WaveUtility> getWavesName() {
        List<WaveUtility> names =new ArrayList<WaveUtility>();
        // Any exception stops the loop and is only printed, so the caller gets the descriptors
        // built for the points before the failing one.
        try {
    	for (int i=0;i<dynamic_readings.size();i++) {
			ReadingDynamicPoint dr = dynamic_readings.get(i);
			System.out.println(String.format("getWavesName: %s %d %d",dr.getWaveFileName(),dr.mixerFrequency,dr.samplingrate));
		    WaveUtility wu=new WaveUtility(dr.getWaveFileName(),dr.mixerFrequency,dr.samplingrate);
		    names.add(wu);
		    wu.setReadingDynamicPoint(dr);
		    
	    }
        } catch (Exception e) {
            System.out.println("ERR in getWavesName: "+e.getMessage());

        }
	    return(names);
    }
}
