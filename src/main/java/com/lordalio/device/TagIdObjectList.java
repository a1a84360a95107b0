/*
 * Tracks known tag-id objects and compares them against the tag ids found in a JSON document.
 * setObjectToRemove must run before getIdToRemove, since it sets the flags that method filters on.
 * Both id getters return the matching ids joined with commas, such as "4,9", or an empty string
 * when none match.
 */
package com.lordalio.device;

import java.util.ArrayList;
import java.util.List;

public class TagIdObjectList {
	private List<TagIdObject> tagIdList;

    public TagIdObjectList() {
        tagIdList = new ArrayList<TagIdObject>();
    }

    public void addTagIdObject(String tagid,String name, TreeNode.JsonNodeType json_node_type,long id) {
    	tagIdList.add(new TagIdObject(tagid,name,json_node_type,id));
    }
    
    /**
     * Marks each entry whose tag id is absent from the given list; marked entries are never
     * cleared, so repeated calls only add to the removal set.
     */
    public void setObjectToRemove(List<String> jsonTagIdList) {
    	System.out.println("Object to Remove : ");
      	for (int i = 0; i < tagIdList.size(); i++) {
      		if (!jsonTagIdList.contains(tagIdList.get(i).getTagid()))
      			{
      			tagIdList.get(i).setToRemove(true);
      			System.out.println("    -> "+tagIdList.get(i));
      		}
      			
    	}
    }
    
    public String getIdToRemove(TreeNode.JsonNodeType json_node_type) {
        List<String> ret = new ArrayList<String>();
        // An exception ends the scan without notice, and the ids collected up to that point are
        // still joined and returned.
        try {
          	for (int i = 0; i < tagIdList.size(); i++) {
              	if ((tagIdList.get(i).getJsonType() == json_node_type) && tagIdList.get(i).getToRemove())
                     ret.add(tagIdList.get(i).getId());
         	}
         }
          catch (Exception e) {
       	  	}
       	
       	return(String.join(",",ret));
    }
       
    public String getId(TreeNode.JsonNodeType json_node_type) {
        List<String> ret = new ArrayList<String>();
        try {
         	for (int i = 0; i < tagIdList.size(); i++) {
             	if (tagIdList.get(i).getJsonType() == json_node_type)
                    ret.add(tagIdList.get(i).getId());
        	}
        }
         catch (Exception e) {
      	  	}
       	
       	return(String.join(",",ret));
    }
    
    // Affiche côte à côte les tag ids connus et ceux du JSON, ligne par ligne
    public void showDebug(List<String> jsonTagIdList) {
    	// The loop runs to the longer list's length. Positions past the end of the known list
    	// print a placeholder id on the left, and positions past the end of the JSON list leave
    	// the right side blank.
    	int max;
    	
    	if (tagIdList.size()>jsonTagIdList.size()) {
    	    max = tagIdList.size();
    	} else {
    		max = jsonTagIdList.size();
    		
    	}
    	
      	for (int i = 0; i < max; i++) {
    		if ((i<tagIdList.size()) && (i<jsonTagIdList.size()))
    				System.out.println(tagIdList.get(i).getTagid()+" ("+tagIdList.get(i).getName()+")"+" <=> " +jsonTagIdList.get(i));
    		else if ((i<tagIdList.size())) {
    				System.out.println(tagIdList.get(i).getTagid()+" ("+tagIdList.get(i).getName()+")"+" <=> ");
    		}
    		else
    			if ((i<jsonTagIdList.size()))
    		        System.out.println("00000000-0000-0000-0000-000000000000"+" <=> " +jsonTagIdList.get(i));
    			else
    				return;
    	}
    }
    
}
