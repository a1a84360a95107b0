/*
 * Builds the JSON tree that lists every survey with the plant, location, asset and
 * point-of-measure nodes it covers, read through the connection given to the constructor. The
 * public getTree queries the surveys and, for each one, calls the per-survey getTree, which runs a
 * fixed sequence of queries and passes each to the row-attaching getTree helper. Later queries
 * take their IN lists from ids returned by earlier ones, so plants must be loaded first and each
 * level after its parent level, or rows find no parent and are dropped. GetSurveyLocations and the
 * recursive selectTopLocation work out which top locations a survey's assets fall under.
 */
package com.lordalio.device;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.sqlite.util.StringUtils;

public class GetSurvey {

	private Connection databaseConnection;

	public GetSurvey(Connection database_connection) {
		databaseConnection = database_connection;
	}

	//Get surveys as json array from database
	public String getTree() {
		// The result holds one survey-list node whose childs are the survey nodes; on any
		// exception the caller gets an object with an ERR key instead of an array.
		JSONArray ret_array = new JSONArray();
		try {

			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT tagid, id, name FROM survey;");
			JSONArray array = new JSONArray();
			while (rs.next()) {
				Integer survey_id = rs.getInt(2);

				JSONObject json = new JSONObject();
				json.put("typenode", TreeNode.JsonNodeType.jnSurvey.getName());
				json.put("id", survey_id);
				json.put("name", rs.getString(3));
				json.put("tagid", rs.getString(1));
				// All per-survey queries run on the same connection while this result set is still
				// open.
				JSONArray child = getTree(survey_id);
				json.put("childs", child);
				array.add(json);
			}
			stmt.close();

			JSONObject json = new JSONObject();
			json.put("typenode", TreeNode.JsonNodeType.jnSurveyList.getName());
			json.put("childs", array);
			ret_array.add(json);
		

		} catch (Exception e) {
			System.err.println(e.getMessage());
			Logger.getLogger("log").severe(e.getMessage());
			JSONObject obj = new JSONObject();
			obj.put("ERR", e.getMessage());
			return obj.toJSONString();
		}
		return ret_array.toJSONString();
	}

	//Get items for node
	private List<String> getTree(List<TreeNode> tree, String sql, String from) {
		List<String> nodes_id = new ArrayList();
		TreeNode parent;
		try {
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				TreeNode.JsonNodeType json_type = TreeNode.getJsonNodeType(rs.getString(6));
				if (json_type == TreeNode.JsonNodeType.jnPlant) {
					TreeNode plant = new TreeNode(rs.getString(1), rs.getInt(2), rs.getInt(4), rs.getString(3), rs.getInt(5), json_type);
					tree.add(plant);
				} else {
					Iterator<TreeNode> it = tree.iterator();
					boolean bfind = false;
					while (it.hasNext()) {
						// Every root is searched, so a parent found under two roots gets a
						// separate child node under each and the id is listed twice.
						parent = it.next().getNode(rs.getInt(4), rs.getString(7));
						if (parent != null) {
							nodes_id.add(Integer.toString(rs.getInt(2)));
							TreeNode child = new TreeNode(rs.getString(1), rs.getInt(2), rs.getInt(4), rs.getString(3), rs.getInt(5), json_type);
							if (child.getJsonType() == TreeNode.JsonNodeType.jnStaticPointOfMeasure) {
								// Columns 8 to 11 are hardid, magnitude, unit and technique. A
								// null hardid from the LEFT JOIN reads as 0.
								child.setSensorHardid(rs.getInt(8));
								child.setPointOfMeasureParam(rs.getInt(9), rs.getInt(10), rs.getInt(11), 0);
							} else if (child.getJsonType() == TreeNode.JsonNodeType.jnParamDynPointOfMeasure) {
								// Columns 8 to 10 are magnitude, unit and typedetection;
								// typedetection goes in the fourth argument and the third is 0.
								child.setPointOfMeasureParam(rs.getInt(8), rs.getInt(9), 0, rs.getInt(10));
							} else if (child.getJsonType() == TreeNode.JsonNodeType.jnDynPointOfMeasure) {
								// Column 8 is the sensor hardid from the LEFT JOIN.
								child.setSensorHardid(rs.getInt(8));
							}
							parent.add(child);
							bfind = true;
						}
					}
					if (!bfind) {
						Logger.getLogger("log").severe(String.format("GetSurvey: failed to find parent for %s - %s", rs.getString(3), rs.getString(1)));
						System.out.format("%s.GetSurvey: failed to find parent for %s-%s %d-%d\n", from, rs.getString(3), rs.getString(1), rs.getInt(2), rs.getInt(4));
						System.out.format("%s.GetSurvey: %s\n", from, sql);
					}
				}

			}
			stmt.close();
		} catch (SQLException e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.err.println(from + "." + e.getMessage());
		}
		return nodes_id;
	}

	/**
	 * Collects, in survey sortorder and without duplicates, the location ids that restrict the
	 * location queries: for an asset with a parent, the top location reached by climbing from that
	 * parent; otherwise its own readable location and then the top location above it.
	 */
	private List<String> GetSurveyLocations(Integer survey_id) {
		List<String> locationid_list = new ArrayList();
		int locationId;
		try {
			PreparedStatement stmt = databaseConnection.prepareStatement("SELECT sa.asset, a.name, a.parent, ar.location FROM survey_asset as sa LEFT JOIN asset a ON (a.id = sa.asset) LEFT JOIN assetreadable ar ON(ar.asset = a.id) WHERE  sa.survey=? ORDER BY sa.sortorder;");
			stmt.setInt(1, survey_id);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				locationId = rs.getInt(3);
				if (rs.getObject(3) != null) {
					locationId = selectTopLocation(rs.getInt(3), TreeNode.JsonNodeType.jnAssetReadable);
				} else {
					locationId = rs.getInt(4);
					if (!locationid_list.contains(Integer.toString(locationId))) {
						locationid_list.add(Integer.toString(locationId));
					}
					locationId = selectTopLocation(locationId, TreeNode.JsonNodeType.jnLocation);
				}
				// A 0 returned by a failed climb is not added here.
				if ((locationId > 0) && (!locationid_list.contains(Integer.toString(locationId)))) {
					locationid_list.add(Integer.toString(locationId));
				}
			}
			stmt.close();
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.err.println(e.getMessage());
		}
		return locationid_list;
	}

	/**
	 * Climbs one row per recursive call and returns the id of the top location, the first location
	 * whose parent is null. From an asset it follows asset.parent while set, then jumps to the
	 * asset's readable location and goes on up through location.parent. For example asset 7
	 * (parent 3), asset 3 (no parent, location 12), location 12 (parent 5), location 5 (no parent)
	 * returns 5. A missing row, an unsupported start type or a query error gives 0.
	 */
	private int selectTopLocation(int fromNode_parent_nodeid, TreeNode.JsonNodeType fromNode_parent_type) {
		PreparedStatement stmt = null;
		int id = 0;
		boolean stop = false;
		TreeNode.JsonNodeType up_node_type = TreeNode.JsonNodeType.jnUnknown;
		try {
			if (fromNode_parent_type == TreeNode.JsonNodeType.jnLocation) {
				stmt = databaseConnection.prepareStatement("SELECT id, parent, plant FROM location WHERE id=?;");
			} else if (fromNode_parent_type == TreeNode.JsonNodeType.jnAssetReadable) {
				stmt = databaseConnection.prepareStatement("SELECT asset.id, asset.parent, ar.location FROM asset  LEFT JOIN assetreadable ar ON(ar.asset = asset.id) WHERE asset.id=?;");
			}

			if (stmt != null) {
				stmt.setInt(1, fromNode_parent_nodeid);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					int pid = rs.getInt(2);
					if (!rs.wasNull()) {
						id = pid;
						up_node_type = fromNode_parent_type;
					} else if (fromNode_parent_type == TreeNode.JsonNodeType.jnAssetReadable) {
						up_node_type = TreeNode.JsonNodeType.jnLocation;
						id = rs.getInt(3);
					} else {
						// A location with no parent is the top, so its own id ends the climb.
						id = rs.getInt(1);
						up_node_type = TreeNode.JsonNodeType.jnPlant;
						stop = true;
					}
				} else {
					id = 0;
					stop = true;
				}
				stmt.close();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return 0;
		}
		if (stop) {
			return id;
		}

		if (up_node_type != TreeNode.JsonNodeType.jnUnknown) {
			return selectTopLocation(id, up_node_type);
		}
		return 0;

	}
	
	/**
	 * Attaches each level of the survey's hierarchy to the plant roots in parent-before-child
	 * order and returns the roots as JSON. The ids spliced into the IN lists come from
	 * Integer.toString, so they hold only digits and commas.
	 */
	private JSONArray getTree(Integer survey_id) {
		JSONArray json = new JSONArray();
		try {			
			List<TreeNode> tree = new ArrayList<>();
			String sql_plant = "SELECT tagId, id, name, 0 as parentid, 0 as sortorder, 'Plant' as json_type, null as parent_type FROM plant;";
			getTree(tree, sql_plant, "sql_plant");
			
			// Top locations and direct asset locations for this survey; they restrict both
			// location queries and which assets are placed under locations.
			List<String> Idslist = GetSurveyLocations(survey_id);
			String ids = StringUtils.join(Idslist, ",");

			//location
			String sql_plant_location = String.format("SELECT tagId, id, shortname, plant as parentid, sortorder, 'Location' as json_type, 'Plant' as parent_type FROM location\n\r               WHERE plant notnull AND id in (%s) ORDER BY id;", ids);
			getTree(tree, sql_plant_location, "sql_plant_location");

			// The recursive query starts from locations with no plant and walks down through
			// parent; ordering by depth adds each location before its children, so their parent is
			// already in the tree.
			String sql_location = String.format("WITH RECURSIVE locations (tagId, id, name, parent, sortorder, depth)\r\n"
					+ "\tAS (\r\n"
					+ "\tSELECT tagId, id, shortname, parent, sortorder, 1  FROM location\r\n"
					+ "\tWHERE plant is NULL\r\n"
					+ "\tUNION ALL\r\n"
					+ "\tSELECT l.tagId, l.id, l.shortname, l.parent, l.sortorder, depth+1\r\n"
					+ "\tFROM location AS l\r\n"
					+ "\tINNER JOIN locations AS n ON (l.parent = n.id)\r\n"
					+ "\t)\r\n"
					+ "SELECT tagId, id, name, parent, sortorder, 'Location' as json_type, 'Location' as parent_type FROM locations ns WHERE id in (%s)  ORDER BY depth, id;", ids);
			getTree(tree, sql_location, "sql_location");

			/* Sub location */
			String sql_sub_location = String.format("SELECT r.tagId, sa.asset, a.name, l.id as parentid, a.sortorder, 'AssetReadable' as json_type, 'Location' as parent_type FROM survey_asset as sa\r\n"
					+ "LEFT JOIN asset a ON (sa.asset = a.id)\r\n"
					+ "LEFT JOIN assetreadable r ON (r.asset = a.id)\r\n"
					+ "LEFT JOIN location l ON (l.id = r.location)\r\n"
					+ "WHERE r.location NOTNULL AND r.location in (%s) AND sa.survey=%d\r\n"
					+ "ORDER BY a.id;", ids, survey_id);
			// Ids of assets placed directly under a location, kept out of the asset query below.
			Idslist = getTree(tree, sql_sub_location, "sql_sub_location");
			String ids1 = StringUtils.join(Idslist, ",");
			
			// Walks the survey's asset hierarchy down from rows with no parent, keeping only
			// assets that have no readable location and were not already placed under a location.
			String sql_asset = String.format("WITH RECURSIVE nodes (asset, parent, sortorder)\r\n"
        	+ "        \t AS ( \r\n"
          + "          \tSELECT asset, parent, sortorder FROM survey_asset\r\n"
          + "             WHERE SURVEY=%d AND parent is NULL\r\n"
          + "             UNION ALL\r\n"
          + "             SELECT n.asset, n.parent, n.sortorder\r\n"
          + "             FROM survey_asset AS n\r\n"
          + "             INNER JOIN nodes AS r ON (n.parent = r.asset)\r\n"
          + "          )\r\n"
          + "          SELECT ar.tagid, ns.asset, a.name, ns.parent, ns.sortorder, 'AssetReadable' as json_type, 'AssetReadable' as parent_type FROM nodes ns\r\n"
          + "          LEFT JOIN asset a ON (a.id = ns.asset)\r\n"
          + "          LEFT JOIN assetreadable ar ON (ar.asset = ns.asset)\r\n"
          + "          WHERE ns.asset not in (%s) AND ar.location is null\r\n"
          + "          ORDER BY a.id;", survey_id, ids1);

			
			Idslist = getTree(tree, sql_asset, "sql_asset");
			String ids2 = StringUtils.join(Idslist, ",");
			
			// Both asset id lists together are the parents for point-of-measure rows; when one is
			// empty the other is used alone, so no empty element is joined in.
			if ((ids1.length() > 0) && (ids2.length() > 0)) {
				ids  = String.join(",", ids1, ids2);
			} else if (ids1.length() > 0) {
				ids = ids1;
			} else {
				ids = ids2;
			}
					

			//pointofmeasure	
			String sql_pointofmeasure = String.format("SELECT p.tagId, p.id, p.name, p.assetreadable, p.sortorder, 'PointOfMeasure' as json_type,\r\n"
					+ "                                  'AssetReadable' as parent_type FROM pointofmeasure as p\r\n"
					+ "\t\t\t\t     LEFT JOIN asset a ON (p.assetreadable = a.id)\r\n"
					+ "                  WHERE p.assetreadable in (%s)\r\n"
					+ "                  ORDER BY p.sortorder;", ids);		
			
			// Point-of-measure ids feed both the dynamic and the static queries.
			Idslist = getTree(tree, sql_pointofmeasure, "sql_pointofmeasure");
			String pointOfMeasureIds = StringUtils.join(Idslist, ",");

			//pointofmeasuredyn	
			String sql_pointofmeasuredyn = String.format("SELECT pointofmeasuredynamic.tagId, pointofmeasuredynamic.id, pointofmeasuredynamic.name, pointofmeasure, sortorder,\r\n"
					+ "                          'DynPointOfMeasure' as json_type, 'PointOfMeasure' as parent_type, assetsensormodel.hardid FROM pointofmeasuredynamic\r\n"
					+ "\t\t\t            LEFT JOIN assetsensormodel ON (assetsensormodel.id = pointofmeasuredynamic.assetsensormodel)\n\r"
					+ "                     WHERE pointofmeasure in (%s)\r\n"
					+ "                     ORDER BY pointofmeasuredynamic.sortorder;", pointOfMeasureIds);					
			// Dynamic ids feed the parameter query, whose rows attach under DynPointOfMeasure
			// nodes.
			Idslist = getTree(tree, sql_pointofmeasuredyn, "sql_pointofmeasuredyn");
			ids = StringUtils.join(Idslist, ",");
			
			//pointofmeasuredynparam	
			String sql_pointofmeasuredynparam = String.format("SELECT tagId, id, name, pointofmeasuredynamic, sortorder, 'ParamDynPointOfMeasure' as json_type,\r\n"
				+ "                            'DynPointOfMeasure' as parent_type, magnitude, unit, typedetection FROM pointofmeasuredynparam\r\n"
				+ "                          WHERE pointofmeasuredynamic in (%s)\r\n"
				+ "                          ORDER BY sortorder;", ids);	
			
			Idslist = getTree(tree, sql_pointofmeasuredynparam, "sql_pointofmeasuredynparam");
			ids = StringUtils.join(Idslist, ",");		
			
			//pointofmeasurestat	
			String sql_pointofmeasurestat = String.format("SELECT pointofmeasurestatic.tagId, pointofmeasurestatic.id, pointofmeasurestatic.name, pointofmeasure, sortorder, 'StaticPointOfMeasure' as json_type,\r\n"
					+ "                                 'PointOfMeasure' as parent_type, assetsensormodel.hardid, pointofmeasurestatic.magnitude, pointofmeasurestatic.unit, pointofmeasurestatic.technique FROM pointofmeasurestatic\r\n"
					+ "\t\t\t             LEFT JOIN assetsensormodel ON (assetsensormodel.id = pointofmeasurestatic.assetsensormodel)\r\n"
					+ "                      WHERE pointofmeasure in (%s)\r\n"
					+ "                      ORDER BY sortorder;", pointOfMeasureIds);	
			
			Idslist = getTree(tree, sql_pointofmeasurestat, "sql_pointofmeasurestat");
			ids = StringUtils.join(Idslist, ",");		
			
			// Only the plant roots are serialized; every other node is reached through its parent.
			Iterator<TreeNode> it = tree.iterator();
			while (it.hasNext()) {
				JSONObject o = it.next().toJson();
				json.add(o);
			}

		} catch (Exception e) {
			throw e;
		}

		return json;
	}
}
