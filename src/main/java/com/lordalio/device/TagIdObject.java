/*
 * Pairs a tag id and name with a node type and numeric id, plus a removal flag that starts false
 * and is set by the owning list.
 */
package com.lordalio.device;

public class TagIdObject {
	private String name;
	private String tag_id;
	private TreeNode.JsonNodeType json_node_type;
	private long id;
	private Boolean to_remove;

	public String getName() {
	return(name);
    }
	public String getTagid() {
	return(tag_id);
}
	public TreeNode.JsonNodeType getJsonType() {
	return(json_node_type);
}
	/**
	 * The numeric id is returned as text so lists of ids can be joined straight into
	 * comma-separated strings.
	 */
	public String getId() {
	return(String.valueOf(id));
}
	public String toString(){
		return (String.format("%s: %s (%s) (%d)", json_node_type.getName(),tag_id,name,id));
	}
	
	public void setToRemove(Boolean value) {
		this.to_remove=value;
	}
	public Boolean getToRemove() {
		return(this.to_remove);
	}

    public TagIdObject(String tagid,String name,TreeNode.JsonNodeType json_node_type,long id) {
    	this.name=name;
        this.tag_id=tagid;
        this.json_node_type=json_node_type;
        this.id=id;
        this.to_remove=false;
    }

    
}
