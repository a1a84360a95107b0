/*
 * Models a hierarchy of typed nodes (locations, assets, points of measure and their parameters)
 * that serializes itself recursively to nested JSON. Nodes are linked with add, which appends the
 * child and sets its parent, and getNode searches a subtree depth-first by id and type name. Point
 * settings such as magnitude, unit, sensor model and calculation constants are set after
 * construction and exported only for the node types that use them. During toJson, points of
 * measure and readable assets overwrite their reading count with the sum of their children's
 * counts.
 */
package com.lordalio.device;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TreeNode {
     
    private TreeNode parent;
     
    /**
     * Starts as an empty array and is replaced on each add by a copy one element longer, so it is
     * never null.
     */
    private TreeNode[] children;
    private int node_id;
    private int parent_id;
    private String name;
    private String tag_id;
    private int node_order;
    private JsonNodeType json_node_type;
    /**
     * These five acquisition settings use -1 to mean not set, and getCalcConstant skips any field
     * still at -1.
     */
    int samplerate;
    int sensivity;
    int volume;
    int recordtime;
    int mixer;

    private int magnitude;   
    private int unit;  
    private int technique;
    private int assetsensormodelHardid;
    private int typeofdetection;
    /**
     * Set directly on leaf nodes through setNbReadings, and recomputed by toJson for points of
     * measure and assets.
     */
    private int readings; // rappel le nombre total de valeur sous le point 
    
public static enum JsonNodeType {

    	jnUnknown (0,"Unknown"),
        jnLocation (1,"Location"),
        jnAssetReadable (2,"AssetReadable"),
        jnPointOfMeasure (3,"PointOfMeasure"),
        jnDynPointOfMeasure (4,"DynPointOfMeasure"),
        jnParamDynPointOfMeasure (5,"ParamDynPointOfMeasure"),
        jnStaticPointOfMeasure (6,"StaticPointOfMeasure"),
        
        jnPlant (7,"Plant"),
        jnSurvey (8,"Survey"),
        jnSurveyList (9,"SurveysList");

	    private int value;
	    private String name;

	    JsonNodeType (int value,String name) {
	        this.value = value;
	        this.name=name;
	    }
	    
	    public int getValue() {
	        return(value);
	    }
	    public String getName() {
	        return(name);
	    }
	    /**
	     * The argument is compared with the display name rather than the constant name, ignoring
	     * case, so "location" and "LOCATION" both match jnLocation.
	     */
	    public Boolean isName(String name) {
	        if (this.name.compareToIgnoreCase(name)==0) {
	        	return(true);
	        } else {
	        	return(false);
	        }
	    }
	}
    
   public static enum TypeCalcConstant {
    	tccNone (0,"None"),
    	tccSampleRate(1,"SampleRate"),
    	tccSensivity(2,"Sensivity"),
    	tccVolume(3,"Volume"),
    	tccRecordTime(4,"RecordTime"),
    	tccMixer(5,"Mixer"),
    	tccFilter(6,"Filter");
   
    	private int value;
   	    private String name;
   	    
   	 TypeCalcConstant (int value,String name) {
	        this.value = value;
	        this.name=name;
	    }
 
   	    public int getValue() {
	        return(value);
	    }
	    public String getName() {
	        return(name);
	    }

    }
    
	void setJsonNodeType(String stype) {
		json_node_type=getJsonNodeType(stype );
		}
	void setJsonNodeType(JsonNodeType type) {
		json_node_type=type; 
	}
	
    /**
     * Matches by display name, so "SurveysList" gives jnSurveyList, while "SurveyList" or any
     * other unmatched text falls back to jnUnknown.
     */
    static JsonNodeType getJsonNodeType(String stype) {
		for (JsonNodeType jtype : JsonNodeType.values()) {
	        if( jtype.isName(stype) ){
	            return(jtype);
	        }
	    }
		return(JsonNodeType.jnUnknown);
	}
	
    public TreeNode(String tagid, int node_id,int parent_id,String name,int node_order,JsonNodeType json_node_type) {
    	this.children = new TreeNode[0];
        this.node_id=node_id;
        this.parent_id=parent_id;
        this.name=name;
        this.tag_id=tagid;
        this.json_node_type=json_node_type;
        this.node_order=node_order;
        parent=null;
        this.magnitude=0;
        this.unit=0;
        this.technique=0;
        this.typeofdetection=0;
        this.readings=0;
        
        this.samplerate=-1;
        this.sensivity=-1;
        this.volume=-1;
        this.recordtime=-1;
        this.mixer=-1;
    }
 
    /**
     * The child is appended after the existing ones, so insertion order is kept and toJson lists
     * children in that order; node_order is only exported, never used for sorting.
     */
    public void add(TreeNode child) {
    	TreeNode[] newChildren = new TreeNode[this.children.length + 1];
        System.arraycopy(this.children, 0, newChildren, 0, this.children.length);
        newChildren[this.children.length] = child;
        this.children = newChildren;
        child.parent = this;
    }
    
    public int getId() {
    	return(this.node_id);
    }
    
    public TreeNode getParent() {
        return(this.parent);
    }
     
    public String getName() {
        return(this.name);
    }
     
    public String getTagId() {
        return (this.tag_id);
    }
     
    public int getParentId() {
        return(this.parent_id);
    }
     
    public TreeNode getNode(int node_id,String json_ntype) {
    	
        // Both the id and the type must match. The search is pre-order, so this node wins over its
        // descendants and earlier children win over later ones.
        if(this.node_id == node_id && this.json_node_type == TreeNode.getJsonNodeType(json_ntype)){
            return this;
        }
         
        for(int idx=0;idx<this.children.length;idx++){   
             TreeNode n = this.children[idx].getNode(node_id,json_ntype);
             if(n != null){
                  return n;
             }
        }
         
        return null;
    }
     
    public TreeNode[] children() {
        return(this.children);
    }
     
    public boolean hasChildren() {
        if(this.children.length == 0){
           return false;
        }
         
        return(true);
    }
    JsonNodeType getJsonType(){
    	return(this.json_node_type);
    }
    String getJsonTypeStr(){
    	return(this.json_node_type.getName());
    }
    // Seules les constantes renseignées (différentes de -1) sont exportées
    JSONArray getCalcConstant() {
    	JSONArray calcconstant_array = new JSONArray();
    	if (samplerate!=-1) {
			JSONObject o = new JSONObject();
			o.put("typeCalcConstant",TypeCalcConstant.tccSampleRate.getValue());
			o.put("name",TypeCalcConstant.tccSampleRate.getName());
			o.put("value",samplerate);
			o.put("pointOfMeasureDynamic",node_id);
			calcconstant_array.add(o);
    	}
    	
    	if (sensivity!=-1) {
			JSONObject o = new JSONObject();
			o.put("typeCalcConstant",TypeCalcConstant.tccSensivity.getValue());
			o.put("name",TypeCalcConstant.tccSensivity.getName());
			o.put("value",sensivity);
			o.put("pointOfMeasureDynamic",node_id);
			calcconstant_array.add(o);
    	}
    	
    	if (volume!=-1) {
			JSONObject o = new JSONObject();
			o.put("typeCalcConstant",TypeCalcConstant.tccVolume.getValue());
			o.put("name",TypeCalcConstant.tccVolume.getName());
			o.put("value",volume);
			o.put("pointOfMeasureDynamic",node_id);
			calcconstant_array.add(o);
    	}
    	
    	if (recordtime!=-1) {
			JSONObject o = new JSONObject();
			o.put("typeCalcConstant",TypeCalcConstant.tccRecordTime.getValue());
			o.put("name",TypeCalcConstant.tccRecordTime.getName());
			o.put("value",recordtime);
			o.put("pointOfMeasureDynamic",node_id);
			calcconstant_array.add(o);
    	}
    	
    	if (mixer!=-1) {
			JSONObject o = new JSONObject();
			o.put("typeCalcConstant",TypeCalcConstant.tccMixer.getValue());
			o.put("name",TypeCalcConstant.tccMixer.getName());
			o.put("value",mixer);
			o.put("pointOfMeasureDynamic",node_id);
			calcconstant_array.add(o);
    	}
    	
    	return(calcconstant_array);
    }
    
    public JSONObject toJson() {

    	JSONObject json =  new JSONObject();
    	json.put("typenode", getJsonTypeStr());
    	json.put("id", this.node_id);
        json.put("name", this.name);
    	json.put("tagid", this.tag_id);
    	json.put("sortorder", this.node_order);
    	json.put("parent", this.parent_id);
    	// Parameter nodes of a dynamic point export magnitude, unit and detection type. Static
    	// points export technique and sensor model instead, and dynamic points export the sensor
    	// model and the constant list.
    	if (this.json_node_type == JsonNodeType.jnParamDynPointOfMeasure) {
            json.put("magnitude", this.magnitude);
        	json.put("unit", this.unit);
        	json.put("typedetection", this.typeofdetection);
    	} else if (this.json_node_type == JsonNodeType.jnStaticPointOfMeasure) {
            json.put("magnitude", this.magnitude);
        	json.put("unit", this.unit);
        	json.put("technique", this.technique);
            json.put("assetSensorModelHardId", this.assetsensormodelHardid);
    	} else if (this.json_node_type == JsonNodeType.jnDynPointOfMeasure) {
        	json.put("assetSensorModelHardId", this.assetsensormodelHardid);
        	json.put("pointOfMeasureDynamicCalcConstantList", getCalcConstant());
    	}
    	
    	int nb_readings=0;
    	
    	// The childs key is left out entirely for leaf nodes rather than written as an empty
    	// array.
    	if (this.children.length>0) {
    		JSONArray array =new JSONArray();
            for (int idx = 0;idx < this.children.length;idx++) {
                 JSONObject childJson = this.children[idx].toJson();
                 // A child's count is read after its own toJson, so nested points and assets have
                 // already summed their subtree. For example, a point with static children
                 // counting 3 and 4 reports 7, and an asset over that point and another point of 5
                 // reports 12.
                 nb_readings+=this.children[idx].readings;
                 array.add(childJson);
            }
            json.put("childs",array);
         }
    	
    	// Les points de mesure et assets cumulent les lectures de leurs enfants
    	if ((this.json_node_type == JsonNodeType.jnPointOfMeasure) || (this.json_node_type == JsonNodeType.jnAssetReadable)) {
    	    // Other node types, such as locations, keep whatever count was set on them, so their
    	    // exported readings value does not include their children's.
    	    setNbReadings(nb_readings);
    	}
    	json.put("readings", this.readings);
        return(json);
       }
    
	void setPointOfMeasureParam(int magnitude,int unit,int technique,int typeofdetection) {
		this.magnitude=magnitude;
		this.unit=unit;
		this.technique=technique;
		this.typeofdetection=typeofdetection;
	}
	
	void setSensorHardid(int sensor_hardid) {
		this.assetsensormodelHardid=sensor_hardid;
	}
	
	/**
	 * The value is cast to int, truncating toward zero, so 44100.9 is stored as 44100; tccNone and
	 * tccFilter fall to the default branch and change nothing.
	 */
	void setPointOfMeasureCalcConstant(TypeCalcConstant calcconstant,double value) {
		switch (calcconstant) {
		case tccSampleRate:
			samplerate=(int) value;
			break;
		case tccSensivity:
			sensivity=(int) value;
			break;
		case tccVolume:
			volume=(int) value;
			break;
		case tccRecordTime:
			recordtime=(int) value;
			break;
		case tccMixer:
			mixer=(int) value;
			break;
		default:
            break;
		}
	}
	/**
	 * For points of measure and assets, any value set here is replaced on the next toJson by the
	 * sum of their children.
	 */
	void setNbReadings(int value) {
		this.readings=value;
	}
}
