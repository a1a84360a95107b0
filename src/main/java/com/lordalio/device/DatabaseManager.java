package com.lordalio.device;

import com.lordalio.listener.SimpleHttpServer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One instance is reused across calls. Every public entry point that opens the database builds a
 * new connection from databasePath, so setPath must be called first; otherwise open() returns
 * false and the entry point reports that the database could not be opened.
 */
public class DatabaseManager {

	/**
	 * Registered with the LogManager in the constructor. Almost all messages in this class go
	 * instead to the logger named "log".
	 */
	private static Logger logger = Logger.getLogger(DatabaseManager.class.getName());

	/**
	 * Set only through setPath. When it is null, open() returns false without trying to connect.
	 */
	private String databasePath;
	/**
	 * Replaced by each successful open(). Every helper that builds statements reads this field, so
	 * they work only between an open() and the matching close().
	 */
	private Connection databaseConnection;
	/**
	 * Collects verbose and error entries during an import. setTree and setSurvey clear it before
	 * they start and save it under the user directory when they finish, and its error state
	 * decides whether they report OK or NOK.
	 */
	private ImportLog log;
	/**
	 * Filled by selectWaveToDelete with the info column of waveform rows that are about to be
	 * deleted. setSurvey and delSurveys clear it, but the tree removal methods only append to it,
	 * so entries build up across those calls until a caller clears the list.
	 */
	public List<String> waveToDelete;
	/**
	 * Built in open() and reused in error messages that report which database could not be opened.
	 */
	public String connectionString;
	public Boolean downloaded;
	/**
	 * Recomputed on every open(). It decides whether insertSurveyAsset writes survey_asset.tagid,
	 * so the same code runs against schemas with and without that column.
	 */
	boolean survey_asset_tagid_exist;
	/**
	 * Recomputed on every open() from the pointofmeasuredynparam table. Both
	 * addPointOfMeasureDynParam and addPointOfMeasureStatic use it to choose between statements
	 * with or without lastvaluedouble, which also shifts their parameter positions.
	 */
	boolean lastvalue_exist;
	/**
	 * Holds the result of the last getReading call; getReading resets it to null first, and
	 * readingsToJson writes it out.
	 */
	Readings readings;
	/**
	 * When true, imports print their input, their trace and their timing to the console, and
	 * verbose log entries are shown.
	 */
	boolean debug_mode;

	/**
	 * checkVersion accepts a database only when db_information.db_version equals this value
	 * exactly, and setTree and setSurvey refuse to write to any other version.
	 */
	private int last_db_version = 11;
	/**
	 * Holds the version read by the last successful checkVersion. It is used only to build the
	 * "Invalid database version" message.
	 */
	private int db_version;

	/**
	 * Sets up the initial state and loads the SQLite JDBC driver class so DriverManager can find
	 * it later. A failure here is only logged and printed, so a driver absent from the class path
	 * shows up later when open() fails with an SQLException.
	 */
	public DatabaseManager(boolean debug)  {
		try {
			LogManager.getLogManager().addLogger(logger);
			debug_mode = debug;
			log = new ImportLog();
			downloaded = false;
			databaseConnection = null;
			waveToDelete = new ArrayList<String>();
			// Loading the class registers the driver with DriverManager, which is what makes the
			// "jdbc:sqlite:" URL usable in open().
			Class.forName("org.sqlite.JDBC");
		}
		catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only stores the path. No connection is made until an entry point calls open().
	 */
	public void setPath(String dbPath) {
		this.databasePath = dbPath;
		System.out.println("database.setPath: " + this.databasePath);
	}

	/**
	 * Returns true after connecting and probing two optional columns, so the flags always describe
	 * the database that was just opened. It returns false when no path is set or when
	 * DriverManager throws; in that case the error is logged and databaseConnection keeps its
	 * previous value.
	 */
	private boolean open() {
		try {
			if (databasePath == null)
				return false;
			connectionString = "jdbc:sqlite:" + databasePath;
			databaseConnection = DriverManager.getConnection(connectionString);
			// Both probes run on the new connection, before any caller can prepare an insert that
			// depends on them.
			survey_asset_tagid_exist = existColumn("survey_asset", "tagid");
			lastvalue_exist = existColumn("pointofmeasuredynparam", "lastvaluedouble");
			return true;
		} catch (SQLException e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
		return false;
	}

	/**
	 * Does nothing when no connection has been opened or when it is already closed, so entry
	 * points can call it on both success and error paths. An SQLException during close is logged
	 * and not rethrown.
	 */
	public void close() {
		try {
			if (databaseConnection != null && !databaseConnection.isClosed()) {
				databaseConnection.close();
			}
		} catch (SQLException e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
	}
	
	/**
	 * Returns true only when the db_information table exists, has at least one row, and the first
	 * row's db_version equals last_db_version. A missing table, an empty table or an SQL error
	 * gives false; in the first two cases db_version is left unchanged.
	 */
	public Boolean checkVersion() {
		Boolean ret = false;
		try {
			if (existTable("db_information")) {
				Statement stmt = databaseConnection.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT db_version FROM db_information");
				if (rs.next()) {
					db_version = rs.getInt(1);
					// Example: a stored value of 10 sets db_version to 10 and returns false, which
					// makes setTree answer "Invalid database version 10. Expected 11".
					ret = db_version == last_db_version;
				}
				stmt.close();
			}
		}
		catch(SQLException e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Replaces the contents of pc_information with a single row: constant codes in columns 1, 4, 5
	 * and 6, the controller major and minor versions held by SimpleHttpServer, and the current
	 * time. It returns false and writes nothing when the table does not exist. In setTree it runs
	 * inside the import transaction, just before the commit.
	 */
	private boolean SavePcInformation() {
		boolean ret = false;
		try {
			// Replace any previously stored values
			if (existTable("pc_information")) {
				// The delete and the insert each run through run_query_database, which closes the
				// statement after it runs.
				PreparedStatement stdel = databaseConnection.prepareStatement("delete from pc_information;");
				run_query_database(stdel, false);
				PreparedStatement st = databaseConnection
						.prepareStatement("insert into pc_information (pc_software_id, pc_software_major, pc_software_minor,pc_sqlite_version,spare,serial_number,dev_date) values(?,?,?,?,?,?,?);");
				st.setInt(1, 12);
				st.setInt(2, SimpleHttpServer.ControllerMajorVersion);
				st.setInt(3, SimpleHttpServer.ControllerMinorVersion);
				st.setInt(4, 16);
				st.setInt(5, 0);
				st.setInt(6, 0);
				
				// The date is formatted in the JVM's default time zone, with 24-hour time and
				// seconds.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				st.setString(7, dateFormat.format(Calendar.getInstance().getTime()));
				
				
				run_query_database(st, false);
				ret = true;
			}
		}
		catch (SQLException e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Counts the sqlite_master entries with exactly this name. sqlite_master also lists indexes,
	 * views and triggers, so a non-table object with the same name also gives true. Any exception
	 * gives false.
	 */
	private boolean existTable(String table_name) {
		boolean ret = false;
		try {
			PreparedStatement stmt = databaseConnection
					.prepareStatement("SELECT COUNT(*) FROM sqlite_master WHERE name=?;");
			stmt.setString(1, table_name);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				ret = rs.getInt(1) > 0;
			}
			stmt.close();
		} catch (Exception e) {
			System.out.println(getStackTrace(e));
		}
		return ret;
	}

	private boolean existColumn(String table_name, String column_name) {

		try {
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(String.format("PRAGMA table_info('%s');", table_name) );
			while (rs.next()) {
				String currentColumn = rs.getString(2);
				if(
					currentColumn.equals(column_name)
					){
					stmt.close();
					return true;
				}
			}
			stmt.close();
		} catch (Exception e) {
			System.out.println(getStackTrace(e));
		}
		return false;
	}

	// Doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		// Example: O'Brien becomes O''Brien. A null value stays null, and String.format then
		// writes it as the four letters null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs raw SQL on a new statement. With generatekeys it then reads last_insert_rowid() on a
	 * second statement of the same connection; SQLite keeps that value per connection, so it is
	 * the rowid of the most recent successful insert on this connection. The method returns 0 when
	 * keys are not requested, and also after logging an SQLException.
	 */
	long run_query_database(String sql, Boolean generatekeys) {
		long last_id = 0;
		try {
			if (generatekeys) {
				Statement stmt = databaseConnection.createStatement();
				stmt.executeUpdate(sql);
				Statement stmt2 = databaseConnection.createStatement();
				ResultSet rs = stmt2.executeQuery("SELECT last_insert_rowid();");
				if (rs.next()) {
					last_id = rs.getLong(1);
				}
				stmt.close();
				stmt2.close();
			} else {
				Statement stmt = databaseConnection.createStatement();
				stmt.execute(sql);
				stmt.close();
			}
		} catch (SQLException e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
		return last_id;
	}

	/**
	 * Runs the prepared statement and then closes it, so each PreparedStatement passed in can be
	 * used only once. With generatekeys, the statement must be prepared with
	 * Statement.RETURN_GENERATED_KEYS; the first generated key is read as an int and widened to
	 * long. An SQLException is logged and the method returns 0.
	 */
	long run_query_database(PreparedStatement stmt, Boolean generatekeys) {
		long last_id = 0;
		try {
			if (generatekeys) {
				stmt.executeUpdate();
				ResultSet rs = stmt.getGeneratedKeys();
				rs.next();
				last_id = rs.getInt(1);
				rs.close();
			} else {
				stmt.executeUpdate();
			}
			// Parameters are cleared and the statement closed on both branches, but only when the
			// update succeeded.
			stmt.clearParameters();
			stmt.close();
		} catch (SQLException e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));

		}
		return last_id;
	}

	/**
	 * The query must return these columns: 1 tagId, 2 id, 3 name, 4 parent id, 5 sortorder, 6 node
	 * type name, 7 parent type name, then optional type-specific columns 8 to 11. Plant rows
	 * become roots. Any other row is attached only under a parent already in the tree, and a row
	 * whose parent is not found is dropped without notice. Query order and row order therefore
	 * decide what is loaded.
	 */
	public void getTree(List<TreeNode> tree, String sql) {

		// The statement opened here stays open until the connection closes; each call adds one
		// statement for its query.
		try {
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// Column 6 holds the literal type name set in each SELECT of getTree(), for
				// example 'Location'. It is mapped to the enum that decides both where the row
				// goes and which extra columns are read.
				TreeNode.JsonNodeType json_type = TreeNode.getJsonNodeType(rs.getString(6));
				// Plant rows ignore their parent columns; the plant SELECT fills them with 0 and
				// null.
				if (json_type == TreeNode.JsonNodeType.jnPlant) {
					TreeNode plant = new TreeNode(rs.getString(1), rs.getInt(2), rs.getInt(4), rs.getString(3),
							rs.getInt(5), json_type);
					tree.add(plant);
				} else {
					// Every root is asked for a node with the row's parent id (column 4) and
					// parent type name (column 7). The loop does not stop at the first match, so
					// when several roots return a match, a separate child TreeNode is built and
					// added under each one.
					Iterator<TreeNode> it = tree.iterator();
					while (it.hasNext()) {
						TreeNode parent = it.next().getNode(rs.getInt(4), rs.getString(7));
						if (parent != null) {
							// Columns 1 to 5 are tagId, id, parent id, name and sortorder. Note
							// that the constructor takes parent id before name.
							TreeNode child = new TreeNode(rs.getString(1), rs.getInt(2), rs.getInt(4), rs.getString(3),
									rs.getInt(5), json_type);
							// Columns 8 to 10 mean different things per type, following each
							// SELECT in getTree(). For a static point they are hardid, magnitude
							// and unit, and 11 is technique. For a dynamic parameter they are
							// magnitude, unit and typedetection. For a dynamic point only 8
							// (hardid) is used.
							if (child.getJsonType() == TreeNode.JsonNodeType.jnStaticPointOfMeasure) {
								child.setSensorHardid(rs.getInt(8));
								child.setPointOfMeasureParam(rs.getInt(9), rs.getInt(10), rs.getInt(11), 0);
							} else if (child.getJsonType() == TreeNode.JsonNodeType.jnParamDynPointOfMeasure) {
								child.setPointOfMeasureParam(rs.getInt(8), rs.getInt(9), 0, rs.getInt(10));
							} else if (child.getJsonType() == TreeNode.JsonNodeType.jnDynPointOfMeasure) {
								child.setSensorHardid(rs.getInt(8));
								// Dynamic points run one extra query each, to load their
								// calculation constants.
								getCalcConstant(child);
							}
							// Runs one COUNT query per static or dynamic point; every other node
							// type gets 0.
							setNbReadings(child);
							parent.add(child);
						}
					}
				}
			}
		} catch (SQLException e) {
			// An SQL error stops loading this query's rows. Rows already attached stay in the
			// tree, and the caller's next query still runs.
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
	}

	/**
	 * Only dynamic points are handled. Each row's typecalcconstant (column 2) is used as an index
	 * into TreeNode.TypeCalcConstant.values(), so stored codes must equal enum positions. A code
	 * outside that range throws ArrayIndexOutOfBoundsException, which is caught and logged, and
	 * the node keeps the constants set before it. Column 1, the name, is not read.
	 */
	void getCalcConstant(TreeNode node) {

		if (node.getJsonType() == TreeNode.JsonNodeType.jnDynPointOfMeasure) {
			String sql = String.format(
					"SELECT name, typecalcconstant, value FROM pointofmeasuredyncalcconstantlist WHERE pointofmeasuredynamic=%d;",
					node.getId());
			try {
				Statement stmt = databaseConnection.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				while (rs.next()) {
					node.setPointOfMeasureCalcConstant(TreeNode.TypeCalcConstant.values()[rs.getInt(2)], rs.getDouble(3));
				}
				stmt.close();
			} catch (Exception e) {
				Logger.getLogger("log").severe(e.getMessage());
				System.out.println(getStackTrace(e));
			}
		}
	}

	/**
	 * Counts the reading rows of the static or dynamic point with this tagId by joining the
	 * reading table to its point table on the point id. Example: a dynamic point D1 with three
	 * rows in readingpointofmeasuredynamic gives 3. Other node types, a query that returns no row,
	 * and any error all give 0.
	 */
	int getNbReadings(TreeNode.JsonNodeType node_type, String tagid) {

		String sql = "";
		if (node_type == TreeNode.JsonNodeType.jnDynPointOfMeasure) {
			sql = String.format(
					"SELECT COUNT(*) from readingpointofmeasuredynamic rp\r\n"
							+ "LEFT JOIN pointofmeasuredynamic p ON (p.id = rp.pointofmeasuredynamic)\r\n"
							+ "WHERE p.tagid = '%s'",
					escapeSql(tagid));
		} else if (node_type == TreeNode.JsonNodeType.jnStaticPointOfMeasure) {
			sql = String.format(
					"SELECT COUNT(*) from readingpointofmeasurestatic rp\r\n"
							+ "LEFT JOIN pointofmeasurestatic p ON (p.id = rp.pointofmeasurestatic)\r\n"
							+ "WHERE p.tagid = '%s'",
					escapeSql(tagid));
		}

		// An empty string means the node type has no readings table, so no query is run.
		if (sql.length() > 0) {
			try {
				Statement stmt = databaseConnection.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				int n = rs.next() ? rs.getInt(1) : 0;
				stmt.close();
				return n;
			} catch (Exception e) {
				Logger.getLogger("log").severe(e.getMessage());
				System.out.println(getStackTrace(e));
			}
		}
		return 0;
	}

	/**
	 * Sets the reading count on the node. Any exception while counting or storing it is logged and
	 * the count is set to 0, so tree loading goes on.
	 */
	void setNbReadings(TreeNode node) {
		try {
			if (node.getJsonType() == TreeNode.JsonNodeType.jnStaticPointOfMeasure
					|| node.getJsonType() == TreeNode.JsonNodeType.jnDynPointOfMeasure) {
				int n = getNbReadings(node.getJsonType(), node.getTagId());
				node.setNbReadings(n);
			} else {
				node.setNbReadings(0);
			}
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			node.setNbReadings(0);
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the whole hierarchy by running one query per level in a fixed order, so that each
	 * level's parents are already in the tree when its rows arrive: plants, plant-level locations,
	 * nested locations, assets on locations, sub-assets, points of measure, dynamic points,
	 * dynamic parameters and static points. On success it returns a JSON array with one object per
	 * plant. When the database cannot be opened, or any exception escapes, it returns an object
	 * with an ERR key instead.
	 */
	public String getTree() {
		JSONArray json = new JSONArray();
		try {
			if (!open()) {
				JSONObject obj = new JSONObject();
				obj.put("ERR", "FAIL to open database " + connectionString);
				return obj.toJSONString();
			}
			List<TreeNode> tree = new ArrayList<TreeNode>();
			// The constant parentid 0 and the null parent type are never read, because plant rows
			// become roots.
			String sql_plant = "SELECT tagId, id, name, 0 as parentid, 0 as sortorder, 'Plant' as json_type, null as parent_type FROM plant;";
			getTree(tree, sql_plant);
			// Top-level locations are linked to a plant through location.plant. Nested locations
			// have plant NULL and are loaded by the next query.
			String sql_plant_location = "SELECT tagId, id, shortname, plant as parentid, sortorder, 'Location' as json_type, 'Plant' as parent_type FROM location\n\r               WHERE plant notnull ORDER BY sortorder;";
			getTree(tree, sql_plant_location);
			// The recursive query starts from every location with no plant and follows
			// location.parent downward. It emits rows ordered by depth and then sortorder, each
			// with parent type Location, so that parent locations tend to come before their
			// children.
			String sql_location = "WITH RECURSIVE locations (tagId, id, name, parent, sortorder, depth)\r\n"
					+ "	AS (\r\n"
					+ "	SELECT tagId, id, shortname, parent, sortorder, 1  FROM location\r\n"
					+ "	WHERE plant is NULL\r\n"
					+ "	UNION ALL\r\n"
					+ "	SELECT l.tagId, l.id, l.shortname, l.parent, l.sortorder, depth+1\r\n"
					+ "	FROM location AS l\r\n"
					+ "	INNER JOIN locations AS n ON (l.parent = n.id)\r\n"
					+ "	)\r\n"
					+ "SELECT tagId, id, name, parent, sortorder, 'Location' as json_type, 'Location' as parent_type FROM locations ns ORDER BY depth, sortorder";
			getTree(tree, sql_location);
			// Assets placed directly on a location have assetreadable.location set. The node id is
			// the asset id and the tagId comes from assetreadable.
			String sql_sub_location = "SELECT r.tagId, a.id, a.name, l.id as parentid, a.sortorder, 'AssetReadable' as json_type, 'Location' as parent_type FROM asset as a\r\n"
					+ " 				LEFT JOIN assetreadable r ON (r.asset = a.id)\r\n"
					+ "				LEFT JOIN location l ON (l.id = r.location)\r\n"
					+ "				WHERE r.location NOTNULL\n\r               ORDER BY a.sortorder;";

			getTree(tree, sql_sub_location);

			// Sub-assets are assets whose parent is not NULL. Their node id is the asset id and
			// their parent id is asset.parent. Rows come in asset id order, and under getTree's
			// rule a sub-asset is attached only when its parent asset was already added earlier in
			// this pass.
			String sql_asset = "SELECT r.tagid, a.id, a.name, a.parent as parentid, a.sortorder, json_type, parent_type FROM \r\n"
					+ "           (SELECT id, name, parent, sortorder, 'AssetReadable' as json_type, 'AssetReadable' as parent_type FROM \r\n"
					+ "                        (WITH RECURSIVE nodes (id, name, parent, sortorder, depth)\r\n"
					+ "                            AS ( \r\n"
					+ "                            SELECT id, name, parent, sortorder, 1  FROM asset\r\n"
					+ "                            WHERE parent is NULL\r\n" + "                            UNION ALL\r\n"
					+ "                            SELECT n.id, n.name, n.parent, n.sortorder, depth+1\r\n"
					+ "                            FROM asset AS n\r\n"
					+ "                            INNER JOIN nodes AS r ON (n.parent = r.id)\r\n"
					+ "                        )\r\n"
					+ "                    SELECT id, name, parent, 2 as node_key, sortorder FROM nodes ns ORDER BY depth)\r\n"
					+ "                    WHERE parent IS NOT NULL) as a \r\n"
					+ "                    LEFT JOIN assetreadable r ON (r.asset = a.id)\n\r               ORDER BY a.id, parentid, a.sortorder;";
			getTree(tree, sql_asset);

			// pointofmeasure.assetreadable holds the id that addPointOfMeasure took from its
			// parent node. getNode reads that id from asset.id, so it matches the asset ids used
			// for AssetReadable nodes here.
			String sql_pointofmeasure = "SELECT p.tagId, p.id, p.name, p.assetreadable, p.sortorder, 'PointOfMeasure' as json_type,\r\n"
					+ "                   'AssetReadable' as parent_type FROM pointofmeasure as p\r\n"
					+ "				LEFT JOIN asset a ON (p.assetreadable = a.id)\n\r               ORDER BY p.sortorder;";
			getTree(tree, sql_pointofmeasure);

			// Column 8 is the sensor model hardid from a LEFT JOIN. A point with no sensor model
			// gives SQL NULL, which getInt reads as 0.
			String sql_pointofmeasuredyn = "SELECT pointofmeasuredynamic.tagId, pointofmeasuredynamic.id, pointofmeasuredynamic.name, pointofmeasure, sortorder,\r\n"
					+ "                          'DynPointOfMeasure' as json_type, 'PointOfMeasure' as parent_type, assetsensormodel.hardid FROM pointofmeasuredynamic\r\n"
					+ "			LEFT JOIN assetsensormodel ON (assetsensormodel.id = pointofmeasuredynamic.assetsensormodel)\n\r           ORDER BY pointofmeasuredynamic.sortorder;";
			getTree(tree, sql_pointofmeasuredyn);

			// Columns 8 to 10 are magnitude, unit and typedetection, matching the
			// ParamDynPointOfMeasure branch of getTree(List, String).
			String sql_pointofmeasuredynparam = "SELECT tagId, id, name, pointofmeasuredynamic, sortorder, 'ParamDynPointOfMeasure' as json_type,\r\n"
					+ "                            'DynPointOfMeasure' as parent_type, magnitude, unit, typedetection FROM pointofmeasuredynparam\n\r               ORDER BY sortorder;";

			getTree(tree, sql_pointofmeasuredynparam);

			// Columns 8 to 11 are hardid, magnitude, unit and technique.
			String sql_pointofmeasurestat = "SELECT pointofmeasurestatic.tagId, pointofmeasurestatic.id, pointofmeasurestatic.name, pointofmeasure, sortorder, 'StaticPointOfMeasure' as json_type,\r\n"
					+ "               'PointOfMeasure' as parent_type, assetsensormodel.hardid, pointofmeasurestatic.magnitude, pointofmeasurestatic.unit, pointofmeasurestatic.technique FROM pointofmeasurestatic\r\n"
					+ "			LEFT JOIN assetsensormodel ON (assetsensormodel.id = pointofmeasurestatic.assetsensormodel)\n\r               ORDER BY sortorder;";
			getTree(tree, sql_pointofmeasurestat);

			// Only the roots are serialized here; each plant is converted through its own toJson.
			Iterator<TreeNode> it = tree.iterator();
			while (it.hasNext()) {
				JSONObject o = it.next().toJson();
				json.add(o);
			}
			close();
		} catch (Exception e) {
			// On failure the connection is closed before the ERR object is built from the
			// exception message.
			close();
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			JSONObject obj = new JSONObject();
			obj.put("ERR", e.getMessage());
			return obj.toJSONString();
		}
		return json.toJSONString();
	}

	/**
	 * Looks only at the first element. It returns that element when its typenode maps to the
	 * requested type, and returns null otherwise or when the array is empty. Callers use it as a
	 * test that the list starts with a Plant, and then still process every Plant element in the
	 * list.
	 */
	JSONObject locateTypeofNode(JSONArray array, TreeNode.JsonNodeType typeofnode) {
		if (array.size() > 0) {
			JSONObject json = (JSONObject) array.get(0);
			TreeNode.JsonNodeType jtype = TreeNode.getJsonNodeType((String) json.get("typenode"));
			if (jtype == typeofnode) {
				return json;
			}
		}
		return null;
	}

	/**
	 * Imports a JSON tree into one transaction. It opens the database, checks the version, clears
	 * the log, turns auto-commit off, parses every top-level Plant, saves pc_information and
	 * commits. The commit runs whether or not errors were logged; the status only reports them, as
	 * NOK with the failing tag ids and messages, or OK. The log is then saved under userdir.
	 */
	public String setTree(JSONArray array, String userdir) {

		JSONObject obj = new JSONObject();
		long begin = System.currentTimeMillis();
		// elapsedTime is replaced by the real duration only after the commit.
		long elapsedTime = begin;
		try {
			if (debug_mode)
				System.out.println(array.toJSONString());
			if (open()) {
				if(checkVersion()) {
				
					log.clear();
					// With auto-commit off, every insert and update made through parseTree and
					// SavePcInformation stays pending until the commit below.
					databaseConnection.setAutoCommit(false);
					if (locateTypeofNode(array, TreeNode.JsonNodeType.jnPlant) != null) {
						for (int i = 0; i < array.size(); i++) {
							JSONObject json = (JSONObject) array.get(i);
							TreeNode.JsonNodeType jtype = TreeNode.getJsonNodeType((String) json.get("typenode"));
							// Top-level elements that are not plants are skipped without a log
							// entry. The null lists stop parseTree from collecting tag ids for
							// removal.
							if (jtype == TreeNode.JsonNodeType.jnPlant) {
								parseTree(null, json, null, null);
							}
						}
					} else {
						log.addError("", "The tree should start with a Plant");
						Logger.getLogger("log").severe("The tree should start with a Plant");
					}
					if (log.hasError()) {
						obj.put("status", "NOK");

						obj.put("tagid", log.getErrorIds());
						obj.put("message", log.getErrorMessage());
						System.out.println(obj.toJSONString());
					} else {
						obj.put("status", "OK");
						obj.put("message", "import tree successfully");
						if (debug_mode) {
							log.showVerboseMessage();
						}
					}
					// Runs before the commit, so the pc_information row is written in the same
					// transaction as the imported tree.
					SavePcInformation();
					databaseConnection.commit();
					elapsedTime = (System.currentTimeMillis() - begin);
					log.saveToPath(userdir);
				}
				else {
					Logger.getLogger("log").severe(String.format("Invalid database version %d. Expected %d", db_version, last_db_version));
					obj.put("status", "NOK");
					obj.put("message", String.format("Invalid database version %d. Expected %d", db_version, last_db_version));
				}
				// The connection is closed after both the imported and the wrong-version outcomes.
				close();
			} else {
				Logger.getLogger("log").severe("Failed to open database");
				obj.put("status", "NOK");
				obj.put("message", "failed to open database");
			}

		} catch (Exception e) {
			// An exception skips the commit and the log save; the connection is closed with the
			// work still uncommitted.
			close();
			Logger.getLogger("log").severe(e.getMessage());
			obj.put("status", "NOK");
			obj.put("message", e.getMessage());
			System.out.println(getStackTrace(e));
		}
		if(debug_mode) System.out.println("set tree in " + elapsedTime + " millisecondes");
		return obj.toJSONString();
	}

	/**
	 * Builds a SELECT for the given type that returns tagid, id, name, parent and sortorder, and
	 * turns the first matching row into a TreeNode whose parent id is column 4. For AssetReadable
	 * the id is the asset's id, while the tagid comes from its assetreadable row. It returns null
	 * when no row matches or when the query throws.
	 */
	TreeNode getNode(TreeNode.JsonNodeType json_type, String tag_search) {

		String sql = "";
		if (json_type == TreeNode.JsonNodeType.jnPlant) {
			// Plant
			sql = String.format("SELECT tagid, id, name, null as parent, 0 as sortorder FROM plant WHERE tagid='%s';",
					escapeSql(tag_search));
		}
		// This chain starts with a new if rather than else-if, so for a Plant every branch below
		// is false and sql keeps the plant query.
		if (json_type == TreeNode.JsonNodeType.jnLocation) {
			// Location
			sql = String.format(
					"SELECT tagid, id, shortname, parent, sortorder FROM location WHERE tagid='%s';",
					escapeSql(tag_search));
		} else if (json_type == TreeNode.JsonNodeType.jnAssetReadable) {
			// Assetreadable
			sql = String.format(
					"SELECT r.tagid, a.id, a.name, a.parent, a.sortorder FROM asset a LEFT JOIN assetreadable r ON (r.asset = a.id) WHERE r.tagid='%s';",
					escapeSql(tag_search));
		} else if (json_type == TreeNode.JsonNodeType.jnPointOfMeasure) {
			// pointofmeasure
			sql = String.format(
					"SELECT tagid, id, name, assetreadable, sortorder FROM pointofmeasure WHERE tagid='%s';",
					escapeSql(tag_search));
		} else if (json_type == TreeNode.JsonNodeType.jnDynPointOfMeasure) {
			// pointofmeasuredynamic
			sql = String.format(
					"SELECT tagid, id, name, pointofmeasure, sortorder FROM pointofmeasuredynamic WHERE tagid='%s';",
					escapeSql(tag_search));
		} else if (json_type == TreeNode.JsonNodeType.jnStaticPointOfMeasure) {
			// pointofmeasure static
			sql = String.format(
					"SELECT tagid, id, name, pointofmeasure, sortorder FROM pointofmeasurestatic WHERE tagid='%s';",
					escapeSql(tag_search));
		} else if (json_type == TreeNode.JsonNodeType.jnParamDynPointOfMeasure) {
			// pointofmeasure dynparam
			sql = String.format(
					"SELECT tagid, id, name, pointofmeasuredynamic, sortorder FROM pointofmeasuredynparam WHERE tagid='%s';",
					escapeSql(tag_search));
		}
		// For a type that none of the branches handle, sql stays empty.
		TreeNode node = null;
		try {
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				node = new TreeNode(rs.getString(1), rs.getInt(2), rs.getInt(4), rs.getString(3), rs.getInt(5),
						json_type);
			}
			stmt.close();
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
		return node;
	}

	/**
	 * Example: name Pump and tagId A12 give "Pump {A12}", the form used in log messages.
	 */
	private String getFullName(String name, String tagId) {
		return name + " {" + tagId + "}";
	}

	/**
	 * Builds a minimal JSON object and passes it to addPlant. addPlant reads only name and tagId,
	 * so the plant is looked up and inserted with a null tagId. Exceptions are recorded in the log
	 * under the plant name, and the method then returns null.
	 */
	TreeNode addDefaultPlant(String name) {

		try {
			JSONObject jplant = new JSONObject();
			jplant.put("name", name);
			jplant.put("typeofnode", "Plant");
			return addPlant(jplant);
		} catch (Exception e) {
			System.out.println(getStackTrace(e));
			log.addError(name, e.getMessage());
		}
		return null;
	}

	/**
	 * Inserts or updates a plant keyed on tagId. If getNode already finds the plant, only its name
	 * is updated and the existing node is returned. Otherwise a row is inserted with client set to
	 * 1 and read back, so the returned node carries the new id that child locations need.
	 */
	TreeNode addPlant(JSONObject json) {
		TreeNode tree_node = null;
		try {
			String name = (String) json.get("name");
			String tagid = (String) json.get("tagId");
			tree_node = getNode(TreeNode.JsonNodeType.jnPlant, tagid);
			if (tree_node == null) {
				PreparedStatement st = databaseConnection
						.prepareStatement("INSERT INTO plant (tagid,name,client) values (?,?,1);");
				st.setString(1, tagid);
				st.setString(2, name);
				run_query_database(st, false);
				// The re-read is what gives the node its generated id. If it finds nothing, the
				// method logs an error and returns null, and parseTree then logs every child as
				// having no parent.
				tree_node = getNode(TreeNode.JsonNodeType.jnPlant, tagid);
				if (tree_node != null) {
					log.addVerbose("Plant " + name + " INSERTED", false);
				} else {
					log.addError("null", "FAILED to INSERT Plant: " + name
							           + ": could not find or create node");
				}
			} else {
				PreparedStatement st = databaseConnection.prepareStatement("UPDATE plant SET name=? WHERE tagid=?;");
				st.setString(1, name);
				st.setString(2, tagid);
				run_query_database(st, false);
				log.addVerbose("Plant " + name + " UPDATED", false);
			}
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			log.addError((String) json.get("name"), e.getMessage());
		}
		return tree_node;

	}

	/**
	 * Inserts or updates a location keyed on tagId. A new location under a Plant stores the
	 * parent's id in location.plant; under any other parent it goes in location.parent. An update
	 * changes shortname, description and sortorder only, so a location moved in the JSON keeps its
	 * old place in the database.
	 */
	TreeNode addLocation(TreeNode parent_node, JSONObject json) {
		TreeNode tree_node = null;
		try {
			String name = (String) json.get("name");
			String tagid = (String) json.get("tagId");
			// json-simple parses JSON integers as Long, so sortOrder must be an integer. If it is
			// missing or not an integer, the cast throws; the exception is logged under the tagId
			// and the method returns null.
			long sort = (long) json.get("sortOrder");
			tree_node = getNode(TreeNode.JsonNodeType.jnLocation, tagid);
			if (tree_node == null) {
				PreparedStatement st = null;
				// parseTree guarantees a non-null parent for every node that is not a plant, so
				// the parent is dereferenced here without a check.
				if (parent_node.getJsonType() == TreeNode.JsonNodeType.jnPlant) {
					st = databaseConnection
							.prepareStatement("INSERT INTO location (tagid, shortname, plant, sortorder) values (?,?,?,?);");
				} else {
					st = databaseConnection
							.prepareStatement("INSERT INTO location (tagid, shortname, parent, sortorder) values (?,?,?,?);");
				}
				st.setString(1, tagid);
				st.setString(2, name);
				st.setLong(3, parent_node.getId());
				st.setLong(4, sort);
				run_query_database(st, false);
				tree_node = getNode(TreeNode.JsonNodeType.jnLocation, tagid);
				if (tree_node != null) {
					log.addVerbose("Location " + getFullName(name, tagid) + " INSERTED", false);
				} else {
					log.addError(tagid, "FAILED to INSERT location: " + getFullName(name, tagid)
							              + ": could not find or create node");
				}

			} else {
				 String description = (String) json.get("description");
				PreparedStatement st = databaseConnection
						.prepareStatement("UPDATE location SET shortname=?, description=?, sortorder=? WHERE tagid=?;");
				st.setString(1, name);
				st.setString(2, description);
				st.setLong(3, sort);
				st.setString(4, tagid);
				run_query_database(st, false);
				log.addVerbose("Location " + getFullName(name, tagid) + " UPDATED", false);
			}
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			log.addError((String) json.get("tagId"), e.getMessage());
		}
		return tree_node;
	}

	/**
	 * An asset has two rows: an asset row with name, sortorder and parent, and an assetreadable
	 * row with the tagId and, for assets on a location, the location id. A new asset under a
	 * Location is inserted without a parent and linked through assetreadable.location; under
	 * another asset it gets asset.parent. Either way the node is then read back through getNode.
	 * An update changes the asset's name, description and sortorder by asset id, and leaves its
	 * parent and location as they are.
	 */
	TreeNode addAsset(TreeNode parent_tree_node, JSONObject json) {

		TreeNode tree_node = null;
		try {
			String name = (String) json.get("name");
			String tagid = (String) json.get("tagId");
			long sort = (long) json.get("sortOrder");

			tree_node = getNode(TreeNode.JsonNodeType.jnAssetReadable, tagid);
			if (tree_node == null && parent_tree_node != null) {
				if (parent_tree_node.getJsonType() == TreeNode.JsonNodeType.jnLocation) {
					PreparedStatement st = databaseConnection
							.prepareStatement("INSERT INTO asset (name, sortorder) values (?,?);", Statement.RETURN_GENERATED_KEYS);
					st.setString(1, name);
					st.setLong(2, sort);
					// The asset row's generated id becomes assetreadable.asset, which links the
					// tagId to the new asset.
					long last_id = run_query_database(st, true);
					// A key of 0 means the insert failed, so no assetreadable row is written. The
					// getNode call below then finds nothing, and an error is logged.
					if (last_id > 0) {
						st = databaseConnection
								.prepareStatement("INSERT INTO assetreadable (tagid, asset, location) values (?,?,?);");
						st.setString(1, tagid);
						st.setLong(2, last_id);
						st.setInt(3, parent_tree_node.getId());
						run_query_database(st, false);
					} else {
						System.out.println("FAILED to INSERT Asset: " + getFullName(name, tagid));
					}

				} else {
					PreparedStatement st = databaseConnection.prepareStatement(
							"INSERT INTO asset (name, parent, sortorder) values (?,?,?);", Statement.RETURN_GENERATED_KEYS);
					st.setString(1, name);
					// A parent id of 0 is stored as NULL, so the asset counts as top-level for the
					// recursive queries that start from parent IS NULL.
					if (parent_tree_node.getId() == 0) {
						st.setNull(2, java.sql.Types.INTEGER);
					} else {
						st.setInt(2, parent_tree_node.getId());
					}
					st.setLong(3, sort);
					long last_id = run_query_database(st, true);

					// No location is set here. A sub-asset is reached only through its parent
					// asset.
					st = databaseConnection.prepareStatement("INSERT INTO assetreadable (tagid, asset) values (?,?);");
					st.setString(1, tagid);
					st.setLong(2, last_id);
					run_query_database(st, false);

				}
				tree_node = getNode(TreeNode.JsonNodeType.jnAssetReadable, tagid);
				if (tree_node != null) {
					log.addVerbose("Asset " + getFullName(name, tagid) + " INSERTED", false);

				} else {
					log.addError(tagid, "Asset " + getFullName(name, tagid) 
								      + ": could not find or create node");
				}
			} else {
				 // Update path for an asset that getNode already found. The update keys on the
				 // asset id, not the tagId.
				 String description = (String) json.get("description");
				PreparedStatement st = databaseConnection.prepareStatement(
						"UPDATE asset SET name=?, description=?, sortorder=? WHERE id=?;");
				st.setString(1, name);
				st.setString(2, description);
				st.setLong(3, sort);
				st.setInt(4, tree_node.getId());
				run_query_database(st, false);
				log.addVerbose(String.format("updating Asset %s. parent is asset: %s(%d)\n", getFullName(name, tagid),
						parent_tree_node.getName(), parent_tree_node.getId()), false);
			}
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			log.addError((String) json.get("tagId"), e.getMessage());
		}
		return tree_node;
	}

	/**
	 * Inserts or updates a point of measure keyed on tagId. On insert, the assetreadable column
	 * gets the parent node's id, which for an AssetReadable parent is the asset id. An update
	 * changes the name, description and sortorder, but not the parent.
	 */
	TreeNode addPointOfMeasure(TreeNode parent_tree_node, JSONObject json) {
		TreeNode tree_node = null;
		try {
			String name = (String) json.get("name");

			String tagid = (String) json.get("tagId");
			long sort = (long) json.get("sortOrder");

			tree_node = getNode(TreeNode.JsonNodeType.jnPointOfMeasure, tagid);
			if (tree_node == null && parent_tree_node != null) {

				PreparedStatement st = databaseConnection.prepareStatement(
						"INSERT INTO pointofmeasure (tagid, name, assetreadable, sortorder) values (?,?,?,?);");
				st.setString(1, tagid);
				st.setString(2, name);
				st.setInt(3, parent_tree_node.getId());
				st.setLong(4, sort);
				run_query_database(st, false);
				tree_node = getNode(TreeNode.JsonNodeType.jnPointOfMeasure, tagid);
				if (tree_node != null) {
					log.addVerbose("PointOfMeasure " + getFullName(name, tagid) + " INSERTED", false);
				} else {
					log.addError(tagid, "PointOfMeasure " + getFullName(name, tagid) 
							              + ": could not find or create node");
				}
			} else {
				String description = (String) json.get("description");
				PreparedStatement st = databaseConnection.prepareStatement("UPDATE pointofmeasure SET name=?, description=?, sortorder=? WHERE tagid=?;");
				st.setString(1, name);
				st.setString(2, description);
				st.setLong(3, sort);
				st.setString(4, tagid);
				run_query_database(st, false);
				log.addVerbose("PointOfMeasure " + getFullName(name, tagid) + " UPDATED", false);
			}
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			log.addError((String) json.get("tagId"), e.getMessage());
		}
		return tree_node;
	}

	/**
	 * Inserts or updates a dynamic point keyed on tagId. assetSensorModelHardId is optional and
	 * defaults to 0, while technique and sortOrder must be JSON integers. The sensor model is
	 * resolved by a subquery on hardid; when no model matches, the subquery yields NULL and the
	 * link is stored empty. When both the node and the parent are missing, nothing is written and
	 * null is returned.
	 */
	TreeNode addPointOfMeasureDynamic(TreeNode parent_tree_node, JSONObject json) {
		TreeNode tree_node = null;
		try {
			String name = (String) json.get("name");

			String tagid = (String) json.get("tagId");
			long sort = (long) json.get("sortOrder");
			long sensormodelHardid = 0;
			if (json.containsKey("assetSensorModelHardId"))
				sensormodelHardid = (long) json.get("assetSensorModelHardId");
			long technique = (long) json.get("technique");
			tree_node = getNode(TreeNode.JsonNodeType.jnDynPointOfMeasure, tagid);
			if (tree_node == null && parent_tree_node != null) {

				PreparedStatement st = databaseConnection.prepareStatement(
						"INSERT INTO pointofmeasuredynamic (tagid, name, pointofmeasure, sortorder, technique, assetsensormodel) values (?,?,?,?,?, (SELECT id FROM assetsensormodel where hardid=?));");
				st.setString(1, tagid);
				st.setString(2, name);
				st.setInt(3, parent_tree_node.getId());
				st.setLong(4, sort);
				st.setLong(5, technique);
				st.setLong(6, sensormodelHardid);
				run_query_database(st, false);
				tree_node = getNode(TreeNode.JsonNodeType.jnDynPointOfMeasure, tagid);
				if (tree_node != null) {
					log.addVerbose("DynPointOfMeasure " + getFullName(name, tagid) + " INSERTED", false);
				} else {
					log.addError(tagid, "DynPointOfMeasure " + getFullName(name, tagid)
							    + ": could not find or create node");
				}
			} else if (parent_tree_node != null) {
				String description = (String) json.get("description");
				PreparedStatement st = databaseConnection.prepareStatement(
						"UPDATE pointofmeasuredynamic SET name=?, description=?, assetsensormodel=(SELECT id FROM assetsensormodel where hardid=?), sortorder=?, technique=? WHERE tagId=?;");
				st.setString(1, name);
				st.setString(2, description);
				st.setLong(3, sensormodelHardid);
				st.setLong(4, sort);
				st.setLong(5, technique);
				st.setString(6, tagid);
				run_query_database(st, false);
				log.addVerbose("DynPointOfMeasure " + getFullName(name, tagid) + " UPDATED", false);
			}
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			log.addError((String) json.get("tagId"), e.getMessage());
		}
		return tree_node;
	}

	/**
	 * Inserts or updates a dynamic parameter keyed on tagId. unit, magnitude, typeDetection and
	 * sortOrder must be JSON integers. lastValue, when present, must be a JSON string that parses
	 * as a double, for example "12.5" gives 12.5; a numeric lastValue fails the String cast and is
	 * logged as an error. When lastValue is absent, -1.0 is written.
	 */
	TreeNode addPointOfMeasureDynParam(TreeNode parent_tree_node, JSONObject json) {
		TreeNode tree_node = null;
		try {
			String name = (String) json.get("name");

			String tagid = (String) json.get("tagId");
			long sort = (long) json.get("sortOrder");
			long unit = (long) json.get("unit");
			long magnitude = (long) json.get("magnitude");
			long typedetection = (long) json.get("typeDetection");
			// This flag only decides what the verbose log entry says; the value written comes from
			// lastvalue.
			Boolean json_lastvalue = false;
			double lastvalue = -1.0;
			if(json.get("lastValue") != null) {
				lastvalue = Double.parseDouble((String)json.get("lastValue")); 
				json_lastvalue = true;
			}
			tree_node = getNode(TreeNode.JsonNodeType.jnParamDynPointOfMeasure, tagid);
			if (tree_node == null && parent_tree_node != null) {
				PreparedStatement st;
				// Which statement is used, and how many placeholders it has, depends on whether
				// lastvaluedouble was found in open().
				if(lastvalue_exist) {
					st= databaseConnection.prepareStatement(
							"INSERT INTO pointofmeasuredynparam (tagid, name, pointofmeasuredynamic, magnitude, unit, typedetection, sortorder, lastvaluedouble) values (?,?,?,?,?,?,?,?)");
				}
				else {
					st = databaseConnection.prepareStatement(
							"INSERT INTO pointofmeasuredynparam (tagid, name, pointofmeasuredynamic, magnitude, unit, typedetection, sortorder) values (?,?,?,?,?,?,?)");
				}
				st.setString(1, tagid);
				st.setString(2, name);
				st.setLong(3, parent_tree_node.getId());
				st.setLong(4, magnitude);
				st.setLong(5, unit);
				st.setLong(6, typedetection);
				st.setLong(7, sort);
				if(lastvalue_exist) st.setDouble(8, lastvalue);
				run_query_database(st, false);
				tree_node = getNode(TreeNode.JsonNodeType.jnParamDynPointOfMeasure, tagid);
				if (tree_node != null) {
					log.addVerbose(String.format("ParamDynPointOfMeasure %s INSERTED. LastValue: %s. %s", 
													getFullName(name, tagid), 
													(!lastvalue_exist?"db field does not exist": Double.toString(lastvalue)),
													(!json_lastvalue?"json field lastValue not exist": "")), false);
				} else {
					log.addError(tagid, "ParamDynPointOfMeasure " + getFullName(name, tagid) 
				                    + ": could not find or create node");
				}
			} else if (parent_tree_node != null) {
				String description = (String) json.get("description");
				PreparedStatement st;
				if(lastvalue_exist) {
					st=  databaseConnection.prepareStatement(
							"UPDATE pointofmeasuredynparam SET name=?, description=?, magnitude=?, unit=?, typedetection=?, sortorder=?, lastvaluedouble=? WHERE tagid=?;");
				}
				else {
					st=  databaseConnection.prepareStatement(
							"UPDATE pointofmeasuredynparam SET name=?, description=?, magnitude=?, unit=?, typedetection=?, sortorder=? WHERE tagid=?;");
				}
				st.setString(1, name);
				st.setString(2, description);
				st.setLong(3, magnitude);
				st.setLong(4, unit);
				st.setLong(5, typedetection);
				st.setLong(6, sort);
				// With the lastvaluedouble column present, the WHERE tagid placeholder is the 8th;
				// without it, the tagid moves to the 7th.
				if(lastvalue_exist) {
					st.setDouble(7, lastvalue);
					st.setString(8, tagid);
				}
				else st.setString(7, tagid);
				run_query_database(st, false);
				log.addVerbose(String.format("ParamDynPointOfMeasure %s UPDATED. LastValue: %s", 
												getFullName(name, tagid),
												(!lastvalue_exist?"field does not exist": Double.toString(lastvalue))), false);
			}

		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			log.addError((String) json.get("tagId"), e.getMessage());
		}
		return tree_node;
	}

	/**
	 * Inserts or updates a static point keyed on tagId. technique, unit, magnitude and sortOrder
	 * must be JSON integers, and lastValue is parsed from a string as in
	 * addPointOfMeasureDynParam. The sensor model is resolved by a hardid subquery, with NULL when
	 * none matches. Whether lastvaluedouble is written depends on the lastvalue_exist flag, which
	 * open() probes on pointofmeasuredynparam.
	 */
	TreeNode addPointOfMeasureStatic(TreeNode parent_tree_node, JSONObject json) {
		TreeNode tree_node = null;
		try {
			String name = (String) json.get("name");

			String tagid = (String) json.get("tagId");
			long sort = (long) json.get("sortOrder");
			long sensormodelHardid = 0;
			if (json.containsKey("assetSensorModelHardId")) {
				sensormodelHardid = (long) json.get("assetSensorModelHardId");
			}
			long technique = (long) json.get("technique");
			long unit = (long) json.get("unit");
			long magnitude = (long) json.get("magnitude");

			double lastvalue = -1.0;
			if(json.get("lastValue") != null) lastvalue = Double.parseDouble((String)json.get("lastValue")); 
			tree_node = getNode(TreeNode.JsonNodeType.jnStaticPointOfMeasure, tagid);
			if (tree_node == null && parent_tree_node != null) {
				PreparedStatement st;
				if(lastvalue_exist) {
					st= databaseConnection.prepareStatement(
							"INSERT INTO pointofmeasurestatic (tagid, name, pointofmeasure, magnitude, technique, unit, sortorder, lastvaluedouble, assetsensormodel) values (?,?,?,?,?,?,?,?,(SELECT id FROM assetsensormodel where hardid=?));");
				}
				else {
					st= databaseConnection.prepareStatement(
							"INSERT INTO pointofmeasurestatic (tagid, name, pointofmeasure, magnitude, technique, unit, sortorder, assetsensormodel) values (?,?,?,?,?,?,?,(SELECT id FROM assetsensormodel where hardid=?));");
				}
				st.setString(1, tagid);
				st.setString(2, name);
				st.setInt(3, parent_tree_node.getId());
				st.setLong(4, magnitude);
				st.setLong(5, technique);
				st.setLong(6, unit);
				st.setLong(7, sort);
				// With lastvaluedouble, parameter 8 is the value and 9 is the hardid; without it,
				// the hardid moves to 8.
				if(lastvalue_exist) {
					st.setDouble(8, lastvalue);
					st.setLong(9, sensormodelHardid);
				}
				else {
					st.setLong(8, sensormodelHardid);
				}
				run_query_database(st, false);
				tree_node = getNode(TreeNode.JsonNodeType.jnStaticPointOfMeasure, tagid);
				if (tree_node != null) {
					log.addVerbose("StaticPointOfMeasure " + getFullName(name, tagid) + " INSERTED", false);
				} else {
					log.addError(tagid,
							"StaticPointOfMeasure " + getFullName(name, tagid) + " could not find or create node");
				}
			} else if (parent_tree_node != null) {
				String description = (String) json.get("description");
				PreparedStatement st;
				if(lastvalue_exist) {
					st = databaseConnection.prepareStatement(
							"UPDATE pointofmeasurestatic SET name=?, description=?, assetsensormodel=(SELECT id FROM assetsensormodel where hardid=?), magnitude=?, technique=?, unit=?, sortorder=?, lastvaluedouble=? WHERE tagid=?;");
				}
				else {
					st = databaseConnection.prepareStatement(
							"UPDATE pointofmeasurestatic SET name=?, description=?, assetsensormodel=(SELECT id FROM assetsensormodel where hardid=?), magnitude=?, technique=?, unit=?, sortorder=? WHERE tagid=?;");
				}
				st.setString(1, name);
				st.setString(2, description);
				st.setLong(3, sensormodelHardid);
				st.setLong(4, magnitude);
				st.setLong(5, technique);
				st.setLong(6, unit);
				st.setLong(7, sort);
				// The same shift applies on update: the tagid is parameter 9 with lastvaluedouble
				// and parameter 8 without it.
				if(lastvalue_exist) {
					st.setDouble(8, lastvalue);
					st.setString(9, tagid);
				}
				else st.setString(8, tagid);
				run_query_database(st, false);
				log.addVerbose("StaticPointOfMeasure " + getFullName(name, tagid) + " UPDATED", false);
			}

		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			log.addError((String) json.get("tagId"), e.getMessage());
		}
		return tree_node;
	}

	/**
	 * Lists the calculation constants of the dynamic point with this tagId as JSON objects holding
	 * typeCalcConstant, name, value (a double) and pointOfMeasureDynamic. It returns an empty
	 * array when the point has none, when no point has this tagId, or after an error.
	 */
	JSONArray getReadingCalcConstant(String tagid) {
		JSONArray calcconstant_array = new JSONArray();

		String sql = String.format(
				"SELECT pointofmeasuredynamic, name, typecalcconstant, value FROM pointofmeasuredyncalcconstantlist WHERE pointofmeasuredynamic=(SELECT id FROM pointofmeasuredynamic WHERE tagid = '%s');",
				escapeSql(tagid));
		try {
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				JSONObject o = new JSONObject();
				o.put("typeCalcConstant", rs.getInt(3));
				o.put("name", rs.getString(2));
				o.put("value", rs.getDouble(4));
				o.put("pointOfMeasureDynamic", rs.getInt(1));
				calcconstant_array.add(o);
			}
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}

		return calcconstant_array;
	}

	/**
	 * Returns true when at least one constant of this type exists for the dynamic point id. An
	 * error gives false, which makes the caller insert a new row.
	 */
	boolean getPointOfMeasureDynamicCalcConstant(int pointofmeasuredyn, long typeCalcConstant) {
		boolean ret = false;
		String sql = String.format(
				"SELECT COUNT(*) from pointofmeasuredyncalcconstantlist WHERE pointofmeasuredynamic=%d AND typecalcconstant=%d;",
				pointofmeasuredyn, typeCalcConstant);
		try {
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				ret = rs.getInt(1) > 0;
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
		return ret;
	}

	/**
	 * Same existence check as for dynamic points, on the static constant table keyed by the static
	 * point id.
	 */
	boolean getPointOfMeasureStaticCalcConstant(int pointofmeasureStat, long typeCalcConstant) {
		boolean ret = false;
		String sql = String.format(
				"SELECT COUNT(*) from pointofmeasurestatcalcconstantlist WHERE pointofmeasurestatic=%d AND typecalcconstant=%d;",
				pointofmeasureStat, typeCalcConstant);
		try {
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next())
				ret = rs.getInt(1) > 0;
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
		return ret;

	}

	/**
	 * Inserts or updates each entry of pointOfMeasureDynamicCalcConstantList, keyed on the point
	 * id and the constant type. typeCalcConstant and value must be JSON integers; a decimal value
	 * fails the Long cast. A missing list, or the first bad entry, throws; the error is logged
	 * under the point's tagId and the remaining entries are skipped, while the entries already
	 * written stay.
	 */
	void addPointOfMeasureDynamicCalcConstant(TreeNode pointofMeasure, JSONObject json) {
		try {
			JSONArray list = (JSONArray) json.get("pointOfMeasureDynamicCalcConstantList");
			for (int i = 0; i < list.size(); i++) {

				JSONObject obj = (JSONObject) list.get(i);
				long typeCalcConstant = (long) obj.get("typeCalcConstant");
				String name = (String) obj.get("name");
				long value = (long) obj.get("value");
				if (typeCalcConstant == TreeNode.TypeCalcConstant.tccSampleRate.getValue()) {
					// The test uses integer division, so it is true for every value below 1000.
					// Example: 25 becomes 25000 and 999 becomes 999000, while 1000 and 25600 stay
					// unchanged.
					if ((value / 1000) < 1) {
						// sample rates below 1000 are scaled up by 1000
						value *= 1000;
					}
				}

				PreparedStatement stmt = null;

				if (getPointOfMeasureDynamicCalcConstant(pointofMeasure.getId(), typeCalcConstant)) {
					String squery = "UPDATE pointofmeasuredyncalcconstantlist SET name=?, value=? WHERE pointofmeasuredynamic=? AND typecalcconstant=?;";
					stmt = databaseConnection.prepareStatement(squery);
					stmt.setString(1, name);
					stmt.setLong(2, value);
					stmt.setInt(3, pointofMeasure.getId());
					stmt.setLong(4, typeCalcConstant);
				} else {
					String squery = "INSERT INTO pointofmeasuredyncalcconstantlist (pointofmeasuredynamic, name, typecalcconstant, value) values (?,?,?,?);";
					stmt = databaseConnection.prepareStatement(squery);
					stmt.setInt(1, pointofMeasure.getId());
					stmt.setString(2, name);
					stmt.setLong(3, typeCalcConstant);
					stmt.setLong(4, value);
				}
				if (stmt != null) {
					run_query_database(stmt, false);
				}
			}
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			log.addError(pointofMeasure.getTagId(), e.getMessage());
		}
	}

	/**
	 * Same upsert as for dynamic points, on the static constant table. Here value may be a JSON
	 * integer or decimal and is stored as a double, so 3 becomes 3.0. Any other type, including a
	 * missing value, stores 0.
	 */
	void addPointOfMeasureStaticCalcConstant(TreeNode pointofMeasure, JSONObject json) {
		try {
			JSONArray list = (JSONArray) json.get("pointOfMeasureStaticCalcConstantList");
			for (int i = 0; i < list.size(); i++) {
				JSONObject obj = (JSONObject) list.get(i);
				long typeCalcConstant = (long) obj.get("typeCalcConstant");
				String name = (String) obj.get("name");
				Object val = obj.get("value");
				double value = 0;
				if (val instanceof Double) {
					value = (Double) val;
				} else if (val instanceof Long) {
					value = (long) val;
				}

				PreparedStatement st = null;

				if (getPointOfMeasureStaticCalcConstant(pointofMeasure.getId(), typeCalcConstant)) {
					String squery = "UPDATE pointofmeasurestatcalcconstantlist SET name=?, value=? WHERE pointofmeasurestatic=? AND typecalcconstant=?;";
					st = databaseConnection.prepareStatement(squery);
					st.setString(1, name);
					st.setDouble(2, value);
					st.setInt(3, pointofMeasure.getId());
					st.setLong(4, typeCalcConstant);
				} else {
					String squery = "INSERT INTO pointofmeasurestatcalcconstantlist (pointofmeasurestatic, name, typecalcconstant, value) values (?,?,?,?);";
					st = databaseConnection.prepareStatement(squery);
					st.setInt(1, pointofMeasure.getId());
					st.setString(2, name);
					st.setLong(3, typeCalcConstant);
					st.setDouble(4, value);
				}
				if (st != null) {
					run_query_database(st, false);
				}
			}

		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
			log.addError(pointofMeasure.getTagId(), e.getMessage());
		}
	}

	/**
	 * Dispatches on the node's typenode to the matching add method and returns the stored node, or
	 * null. Dynamic and static points also have their constant lists upserted, but only after the
	 * point itself exists, because those rows need its id. Plants ignore the parent node, and a
	 * type with no case returns null.
	 */
	TreeNode createOraddTreeNode(TreeNode parent_tree_node, JSONObject jnode) {
		TreeNode tree_node = null;
		if (jnode != null) {
			String type = (String) jnode.get("typenode");
			TreeNode.JsonNodeType jtype = TreeNode.getJsonNodeType(type);
			switch (jtype) {
			case jnLocation:
				tree_node = addLocation(parent_tree_node, jnode);
				break;
			case jnAssetReadable:
				tree_node = addAsset(parent_tree_node, jnode);
				break;
			case jnPointOfMeasure:
				tree_node = addPointOfMeasure(parent_tree_node, jnode);
				break;
			case jnDynPointOfMeasure:
				tree_node = addPointOfMeasureDynamic(parent_tree_node, jnode);
				if (tree_node != null) {
					addPointOfMeasureDynamicCalcConstant(tree_node, jnode);
				}
				break;
			case jnParamDynPointOfMeasure:
				tree_node = addPointOfMeasureDynParam(parent_tree_node, jnode);
				break;
			case jnStaticPointOfMeasure:
				tree_node = addPointOfMeasureStatic(parent_tree_node, jnode);
				if (tree_node != null) {
					addPointOfMeasureStaticCalcConstant(tree_node, jnode);
				}
				break;
			case jnPlant:
				tree_node = addPlant(jnode);
				break;
			default:
				break;
			}
		}
		return tree_node;
	}

	/**
	 * Only dynamic and static points are checked; every other type passes. A point passes only
	 * when its JSON has assetSensorModelHardId and an assetsensormodel row has that hardid. A
	 * missing key, an unknown hardid or a query error gives false, and parseTree then skips the
	 * node and its whole subtree.
	 */
	boolean validSensor(JSONObject json, TreeNode.JsonNodeType jtype, String tagid) {

		if (jtype == TreeNode.JsonNodeType.jnDynPointOfMeasure || jtype == TreeNode.JsonNodeType.jnStaticPointOfMeasure) {
			String name = (String) json.get("name");
			long sensormodelHardid = 0;

			if (json.containsKey("assetSensorModelHardId")) {

				sensormodelHardid = (long) json.get("assetSensorModelHardId");
				String sql = String.format("SELECT id FROM assetsensormodel WHERE hardid = %d;", sensormodelHardid);
				try {
					Statement stmt = databaseConnection.createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()) {
						return true;
					}
				} catch (Exception e) {
					Logger.getLogger("log").severe(e.getMessage());
					System.out.println(getStackTrace(e));
				}
				if(debug_mode) System.out.println(name + ": " + "assetSensorModelHardId: " + sensormodelHardid + " not found");
				return false;
			} else {
				if(debug_mode) System.out.println(name + ": " + "assetSensorModelHardId key not found");
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks one JSON node and then its children depth-first, passing each stored node down as its
	 * children's parent. A non-plant node without a parent logs an error and stops there. A node
	 * with an invalid sensor gets only a verbose entry, so it does not turn the import status to
	 * NOK. When both lists are given, it also records the node's tagId and the tag ids of its
	 * children already in the database, for removeUnusedObject to compare.
	 */
	void parseTree(TreeNode parent_tree_node, JSONObject json, List<String> jsonTagidList, TagIdObjectList dbTagidList) {
		if (json != null) {
			String type = (String) json.get("typenode");
			String tagid = (String) json.get("tagId");
			TreeNode.JsonNodeType jtype = TreeNode.getJsonNodeType(type);
			if (jtype != TreeNode.JsonNodeType.jnPlant) {
				
				if(debug_mode) System.out.println("parseTree: json " + type + " => " + tagid + " " + (String) json.get("name"));
				if (parent_tree_node == null) {
					String name = (String) json.get("name");
					log.addError(tagid, String.format("Could not locate parent for %s", getFullName(name, tagid)));
					return;
				}
			}

			if(validSensor(json, jtype, tagid)) {
				TreeNode tree_node = createOraddTreeNode(parent_tree_node, json);

				// A non-plant node that could not be stored is logged, and its children are
				// skipped. A plant that could not be stored still goes on into its children, which
				// then log missing parents.
				if (tree_node == null && jtype != TreeNode.JsonNodeType.jnPlant) {
					if (tree_node == null) {
						log.addError((String) json.get("tagId"), "parent not exist");
					}
				} else {
					if (dbTagidList != null && jsonTagidList != null) {
						// The children come from the database, under this node's tagId, and are
						// collected before the JSON children are visited.
						getChildsTagId(jtype, tagid, dbTagidList);
						jsonTagidList.add(tagid);
					}
					
					// Childs
					JSONArray childs = (JSONArray) json.get("childs");

					if (childs != null) {
						for (int i = 0; i < childs.size(); i++) {

							parseTree(tree_node, (JSONObject) childs.get(i), jsonTagidList, dbTagidList);
						}
					}
				}
			}
			else {
				String name = (String) json.get("name");
				String message = "";
				if (json.containsKey("assetSensorModelHardId")) {
					// %02X prints the hardid in uppercase hex with at least two digits; for
					// example 10 gives 0x0A.
					message = String.format("Invalid sensor for %s %s %s sensor id: 0x%02X", name, tagid, jtype.getName(), (long) json.get("assetSensorModelHardId"));
				}
				else {
					message = String.format("Invalid sensor for %s %s %s assetSensorModelHardId tag not found", name, tagid, jtype.getName());
				}
				log.addVerbose(message, debug_mode);
			}
		}
	}

	/**
	 * VACUUM cannot run inside a transaction, so auto-commit is turned on first, which under JDBC
	 * also commits any pending work, and the previous mode is restored afterwards. On failure the
	 * method returns false, and the connection may be left in auto-commit mode.
	 */
	Boolean vacuum() {
		Boolean ret = false;
		try {
			Boolean autocommit = databaseConnection.getAutoCommit();
			databaseConnection.setAutoCommit(true);
			Statement stmt = databaseConnection.createStatement();
			stmt.executeUpdate("VACUUM");
			stmt.close();
			databaseConnection.setAutoCommit(autocommit);
			ret = true;
		} catch (Exception e) {
			System.out.println(getStackTrace(e));
			System.out.println("ERR in vacuum: " + e.getMessage());

		}
		return ret;
	}

	/**
	 * Reads every table name in sqlite_sequence, which holds SQLite's AUTOINCREMENT counters, and
	 * closes that query before realigning each counter through the per-table overload. If the
	 * database has no AUTOINCREMENT tables, sqlite_sequence does not exist, and the error is only
	 * printed.
	 */
	private void reset_sqlite_sequence() {

		try {
			java.util.ArrayList<String> list = new ArrayList<String>();
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT name, seq FROM sqlite_sequence;");
			while (rs.next()) {
				String table_name = rs.getString(1);
				list.add(table_name);
			}
			stmt.close();
			java.util.ListIterator<String> it = list.listIterator();
			while (it.hasNext()) {
				String table_name = it.next();
				reset_sqlite_sequence(table_name);
			}
		} catch (SQLException e) {
			System.out.println("Error in reset_sqlite_sequence: " + e.getMessage());

		}

	}

	/**
	 * Clears every AUTOINCREMENT counter, so each table's next id is computed afresh from its
	 * rows. Errors are ignored. delAll calls it after emptying the tables.
	 */
	private void reset_sqlite_sequence(Statement stmt) {
		try {
			stmt.executeUpdate("DELETE FROM sqlite_sequence;");

		} catch (SQLException e) {

		}
	}

	/**
	 * Sets the table's counter to its highest remaining rowid, or removes the counter when the
	 * table is empty. Example: after rows 8 to 10 are deleted from a table holding 1 to 10, seq
	 * becomes 7, so the next insert gets id 8.
	 */
	private void reset_sqlite_sequence(String table_name) {
		try {
			long last = 0;
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt
					.executeQuery(String.format("SELECT rowid FROM %s ORDER BY ROWID DESC LIMIT 1;", table_name));
			if (rs.next()) {
				last = rs.getInt(1);
			}
			stmt.close();

			stmt = databaseConnection.createStatement();
			if (last > 0) {
				stmt.executeUpdate(
						String.format("UPDATE sqlite_sequence SET seq=%d WHERE name = '%s';", last, table_name));
			} else {
				stmt.executeUpdate(String.format("DELETE FROM sqlite_sequence WHERE name = '%s';", table_name));
			}
			stmt.close();
		} catch (SQLException e) {
			System.out.println("Error in reset table sequence: " + e.getMessage());

		}
	}

	/**
	 * Same realignment for a single table, but the update runs on the caller's statement. Errors
	 * are ignored.
	 */
	private void reset_sqlite_sequence(Statement stmt, String table_name) {
		try {
			long last = 0;
			Statement stmt2 = databaseConnection.createStatement();
			ResultSet rs = stmt2
					.executeQuery(String.format("SELECT rowid FROM %s ORDER BY ROWID DESC LIMIT 1;", table_name));
			if (rs.next()) {
				last = rs.getInt(1);
			}
			stmt2.close();

			if (last > 0) {
				stmt.executeUpdate(
						String.format("UPDATE sqlite_sequence SET seq=%d WHERE name = '%s';", last, table_name));
			} else {
				stmt.executeUpdate(String.format("DELETE FROM sqlite_sequence WHERE name = '%s';", table_name));
			}

		} catch (SQLException e) {

		}
	}

	/**
	 * Opens the database itself and empties readings, calculation constants, points, surveys and
	 * the hierarchy, deleting children before parents, in one transaction. It then clears the
	 * counters, commits, vacuums and closes. It returns false when the database cannot be opened
	 * or any step throws.
	 */
	boolean delAll() {

		boolean ret = false;
		try {

			if(debug_mode) System.out.println("delAll BEGIN");
			if (open()) {
				Statement stmt = databaseConnection.createStatement();
				databaseConnection.setAutoCommit(false);
				stmt.executeUpdate("DELETE FROM readingwaveform;");
				stmt.executeUpdate("DELETE FROM readingspectrum;");
				stmt.executeUpdate("DELETE FROM readingpointofmeasurestatic;");
				stmt.executeUpdate("DELETE FROM readingpointofmeasuredynparam;");
				stmt.executeUpdate("DELETE FROM readingpointofmeasuredynamic;");
				stmt.executeUpdate("DELETE FROM readingpointofmeasure;");
				stmt.executeUpdate("DELETE FROM readingasset;");
				stmt.executeUpdate("DELETE FROM typecalcconstant;");
				stmt.executeUpdate("DELETE FROM pointofmeasuredyncalcconstantlist;");
				stmt.executeUpdate("DELETE FROM pointofmeasurestatcalcconstantlist;");
				stmt.executeUpdate("DELETE FROM pointofmeasuredynparam;");
				stmt.executeUpdate("DELETE FROM pointofmeasurestatic;");
				stmt.executeUpdate("DELETE FROM pointofmeasuredynamic;");
				stmt.executeUpdate("DELETE FROM pointofmeasure;");
				stmt.executeUpdate("DELETE FROM survey_asset;");
				stmt.executeUpdate("DELETE FROM survey;");

				stmt.executeUpdate("DELETE FROM assetreadable;");
				stmt.executeUpdate("DELETE FROM asset;");
				stmt.executeUpdate("DELETE FROM location;");
				stmt.executeUpdate("DELETE FROM plant;");

				// Clearing sqlite_sequence makes new ids start again at 1 on the emptied tables.
				reset_sqlite_sequence(stmt);
				stmt.close();
				databaseConnection.commit();
				// VACUUM runs after the commit, to shrink the file after the mass delete.
				vacuum();
				close();
				if(debug_mode) System.out.println("delAll END");
				ret = true;
			} else {
				Logger.getLogger("log").severe("Failed to open database");
			}
		} catch (Exception e) {
			ret = false;
			System.out.println(getStackTrace(e));
			Logger.getLogger("log").severe(e.getMessage());

		}
		return ret;
	}

	/**
	 * Needs a connection that is already open. It keeps everything reachable from surveys:
	 * readings tied to a survey and assets listed in survey_asset. Everything else goes: readings
	 * with no survey, unsurveyed assets, then in turn the rows whose parents no longer exist,
	 * locations with no assets and plants with no locations. It all runs in one transaction, which
	 * is committed; the connection is not closed.
	 */
	boolean delTree() {

		boolean ret = false;
		try {
			if(debug_mode) System.out.println("delTree BEGIN");
			Statement stmt = databaseConnection.createStatement();
			databaseConnection.setAutoCommit(false);
			// Readings whose survey is NULL or 0 belong to the tree and not to a survey.
			stmt.executeUpdate("DELETE FROM readingwaveform WHERE survey isnull OR survey = 0;");
			stmt.executeUpdate("DELETE FROM readingspectrum WHERE survey isnull OR survey = 0;");
			stmt.executeUpdate("DELETE FROM readingpointofmeasurestatic WHERE survey isnull OR survey = 0;");
			stmt.executeUpdate("DELETE FROM readingpointofmeasuredynparam WHERE survey isnull OR survey = 0;");
			stmt.executeUpdate("DELETE FROM readingpointofmeasuredynamic WHERE survey isnull OR survey = 0;");
			stmt.executeUpdate("DELETE FROM readingpointofmeasure WHERE survey isnull OR survey = 0;");
			stmt.executeUpdate("DELETE FROM readingasset WHERE survey isnull OR survey = 0;");
			stmt.executeUpdate("DELETE FROM typecalcconstant;");
			stmt.executeUpdate("DELETE FROM assetreadable WHERE asset NOT IN (SELECT asset FROM survey_asset);");
			stmt.executeUpdate("DELETE FROM asset WHERE id NOT IN (SELECT asset FROM survey_asset);");
			// pointofmeasure.assetreadable holds asset ids, as written by addPointOfMeasure, so it
			// is compared with assetreadable.asset.
			stmt.executeUpdate("DELETE FROM pointofmeasure WHERE assetreadable NOT IN (SELECT asset FROM assetreadable);");
			stmt.executeUpdate("DELETE FROM pointofmeasurestatic WHERE pointofmeasure NOT IN (SELECT id FROM pointofmeasure);");
			stmt.executeUpdate("DELETE FROM pointofmeasuredynamic WHERE pointofmeasure NOT IN (SELECT id FROM pointofmeasure);");
			stmt.executeUpdate("DELETE FROM pointofmeasuredyncalcconstantlist WHERE pointofmeasuredynamic NOT IN (SELECT id FROM pointofmeasuredynamic);");
			stmt.executeUpdate("DELETE FROM pointofmeasurestatcalcconstantlist WHERE pointofmeasurestatic NOT IN (SELECT id FROM pointofmeasurestatic);");
			stmt.executeUpdate("DELETE FROM pointofmeasuredynparam WHERE pointofmeasuredynamic NOT IN (SELECT id FROM pointofmeasuredynamic);");
			// This first pass deletes the parents of locations that hold no asset; the next
			// statement then deletes the locations that hold no asset.
			stmt.executeUpdate("DELETE FROM location WHERE id IN (SELECT parent FROM location WHERE id NOT IN (SELECT location FROM assetreadable WHERE location notnull));");
			stmt.executeUpdate("DELETE FROM location WHERE id NOT IN (SELECT location FROM assetreadable WHERE location notnull);");
			// Runs last, so it sees the locations that remain after both location passes.
			stmt.executeUpdate("DELETE FROM plant WHERE id NOT IN (SELECT plant FROM location WHERE plant notnull);");
			stmt.close();
			// Counters are realigned before the commit, so they fall in the same transaction.
			reset_sqlite_sequence();
			databaseConnection.commit();
			if(debug_mode) System.out.println("delTree END");
			ret = true;
		} catch (Exception e) {
			ret = false;
			System.out.println(getStackTrace(e));
			Logger.getLogger("log").severe(e.getMessage());

		}
		return ret;
	}

	/**
	 * Returns 1 when a dynamic point has this tagId, 2 when a static point does, and 0 for neither
	 * or on error. Dynamic points are checked first, so a tagId present in both tables gives 1.
	 */
	int measurePointType(String tagid) {

		int ret = 0;
		try {
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT id FROM pointofmeasuredynamic WHERE tagId = '%s'", escapeSql(tagid)));
			if (rs.next())
				ret = 1;
			stmt.close();
			if (ret == 0) {
				stmt = databaseConnection.createStatement();
				rs = stmt.executeQuery(String.format("SELECT id FROM pointofmeasurestatic WHERE tagId = '%s'", escapeSql(tagid)));
				if (rs.next())
					ret = 2;
				stmt.close();
			}
		} catch (Exception e) {
			System.out.println(getStackTrace(e));
			Logger.getLogger("log").severe(e.getMessage());

		}
		return ret;
	}
	
	
	/**
	 * Loads all readings of one point taken strictly after readingtime, given in Unix seconds,
	 * into the readings field, and returns its wave name list. It returns an empty list when the
	 * point is unknown, when the database cannot be opened, or on error.
	 */
	List<WaveUtility> getReading(String tagid, long readingtime) {
		readings = null;
		
		try{
			if (open()) {
				
			    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    // The time is formatted in the JVM's default zone and compared with
			    // readingdatetime as text. This gives the right order only because both sides use
			    // the fixed-width yyyy-MM-dd HH:mm:ss form. Example: 0 in a UTC JVM gives
			    // 1970-01-01 00:00:00.
			    String after = format.format(Date.from(Instant. ofEpochSecond(readingtime)));
			    int ret = measurePointType(tagid);
			    if(ret == 1) {
			    	readings = getDynamicReading(tagid, after);
			    }
			    else if(ret == 2) {
			    	readings = getStaticReading(tagid, after);
			    }
		    
			    if(readings != null) {
			    	return readings.getWavesName();
			    }
				close();
			}
			else {
				Logger.getLogger("log").severe("FAIL to open database " + connectionString);
				System.out.println("FAIL to open database " + connectionString);
			}
				
		}
		catch (Exception e){
			close();
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
	    return new ArrayList<WaveUtility>();
	}
	
	/**
	 * Writes the readings last loaded by getReading as JSON text, replacing the file, with
	 * FileWriter's platform default encoding. Nothing is written when no readings are loaded.
	 */
	public void readingsToJson(String jsonFileName) {
		try{
			if(readings != null) {
				BufferedWriter writer = new BufferedWriter(new FileWriter(jsonFileName));
				writer.write(readings.toJson().toJSONString());
		        writer.close();
			}
		}
		catch(Exception e) {
			close();
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
	}
	
	/**
	 * Reads the value of the dynamic point's mixer calculation constant, as an int. Returns 0
	 * when the row is missing or on any error.
	 */
	int getMixerFrequency(String tagid) {
		// getInt drops any fractional part of the stored constant value.
		int mixer = 0;
		try{
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(String.format("SELECT value, typecalcconstant FROM pointofmeasuredyncalcconstantlist " +
							"WHERE pointofmeasuredynamic=(SELECT id FROM pointofmeasuredynamic where tagId='%s') AND typecalcconstant=%d;", escapeSql(tagid), TreeNode.TypeCalcConstant.tccMixer.getValue()));
			if(rs.next())
				mixer = rs.getInt(1);
			stmt.close();
		}
		catch (Exception e){}
		return mixer;
	}
	
	/**
	 * Reads one row per parameter reading, joined to its dynamic reading, waveform, point, dynamic
	 * point, parameter and sensor. A new dynamic reading entry is started each time column 1, the
	 * dynamic reading id, differs from the previous row's, and every row adds its parameter value
	 * to the current entry. This depends on rows of the same reading arriving next to each other,
	 * because the query has no ORDER BY.
	 */
	Readings getDynamicReading(String tagid, String after) {
			int mixer = getMixerFrequency(tagid);
			String sql = String.format(
				"SELECT rpmdp.readingpointofmeasuredynamic, ra.readingdatetime, pmdp.name, rpmdp.valuedouble, rpmdp.valueint, rpmdp.valuefloat, " +
				"rpmdp.valuetext, wf.info, wf.timelength, wf.samplingrate, wf.bitspersample, rpmd.sensorserialnumber, " +
				"ar.tagid as ar_tagid, pm.tagid as pm_tagid, pmd.tagid as pmd_tagid, pmdp.tagid as pmdp_tagid, " +
				"pmd.name as pmd_name, pmdp.magnitude, pmdp.unit, s.hardid from readingpointofmeasuredynparam rpmdp " +
				"LEFT JOIN readingasset ra ON (ra.id = rpmdp.readingasset)  " +
				"LEFT JOIN readingpointofmeasuredynamic rpmd ON (rpmd.id = rpmdp.readingpointofmeasuredynamic) " +
				"LEFT JOIN readingwaveform wf ON (wf.readingpointofmeasuredynamic = rpmdp.readingpointofmeasuredynamic) "+
				"LEFT JOIN pointofmeasure pm ON (pm.id = rpmdp.pointofmeasure)  " +
				"LEFT JOIN pointofmeasuredynamic pmd ON (pmd.id = rpmdp.pointofmeasuredynamic) "+
				"LEFT JOIN pointofmeasuredynparam pmdp ON (pmdp.id = rpmdp.pointofmeasuredynparam) "+
				"LEFT JOIN assetreadable ar ON (ar.id = pm.assetreadable) " +
				"LEFT JOIN assetsensormodel s ON (s.id = pmd.assetsensormodel) " +
				"WHERE pmd.tagid = '%s' AND ra.readingdatetime > '%s'", escapeSql(tagid), after);
		
				Readings readings = new Readings(true);
				try{
					Statement stmt = databaseConnection.createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					// Starts at 0 so that the first row always opens a new entry, given that
					// stored ids are positive.
					int rdpmdPrev = 0;
					while (rs.next()) {
						// The first row sets the asset, point and dynamic point tag ids (columns
						// 13 to 15) and the sensor hardid (column 20).
						if(!readings.getInitialized())
							readings.Init(rs.getString(13), rs.getString(14), rs.getString(15), rs.getInt(20));
						// Example: rows with dynamic reading ids 5, 5, 7 give two entries, the
						// first holding two parameter values. The constant list is queried again
						// for each new entry.
						if(rdpmdPrev != rs.getInt(1)) {
							rdpmdPrev = rs.getInt(1);
							readings.newReadingDynamicPointOfMeasure(rs.getString(17), rs.getString(8), rs.getInt(9), rs.getInt(10),
									rs.getInt(11), mixer, rs.getString(2), getReadingCalcConstant(tagid));
						}
						// Columns 18 and 19, the parameter's magnitude and unit, are narrowed to
						// short.
						readings.newReadingMeasurementParam(rs.getString(3), rs.getString(16), rs.getInt(12), rs.getDouble(4), rs.getInt(5), 
								rs.getFloat(6), rs.getString(7), rs.getShort(18), rs.getShort(19));
				    }
					stmt.close();
					
				}
		    	catch (Exception e){
		    		Logger.getLogger("log").severe(e.getMessage());
					System.out.println(getStackTrace(e));
		    	}
			return readings;
	}
	
	/**
	 * Reads one row per static reading and adds each one whole, with no grouping. The first row
	 * sets the asset, point and static point tag ids, the sensor hardid, the magnitude and the
	 * unit. Column 14, param1, is passed last as a double.
	 */
	Readings getStaticReading(String tagid, String after) {
		String sql = String.format(
		"SELECT pms.name, ra.readingdatetime, rpms.valuedouble, rpms.valueint, rpms.valuefloat, rpms.valuetext, sensorserialnumber," +
		" ar.tagid as ar_tagid, pm.tagid as pm_tagid, pms.tagid as pms_tagid, pms.magnitude, pms.unit, s.hardid, rpms.param1 from readingpointofmeasurestatic rpms" +
		" LEFT JOIN readingasset ra ON (ra.id = rpms.readingasset) " + 
		"LEFT JOIN pointofmeasure pm ON (pm.id = rpms.pointofmeasure) " +
		"LEFT JOIN pointofmeasurestatic pms ON (pms.id = rpms.pointofmeasurestatic) " +
		"LEFT JOIN assetreadable ar ON (ar.id = pm.assetreadable) " +
		"LEFT JOIN assetsensormodel s ON (s.id = pms.assetsensormodel) " +
		"WHERE pms.tagid = '%s' AND ra.readingdatetime > '%s'", escapeSql(tagid), after);
		
		Readings readings = new Readings(false);
		try{
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				if(!readings.getInitialized())
					readings.InitStaticPoint(rs.getString(8), rs.getString(9), rs.getString(10), rs.getInt(13), rs.getShort(11), rs.getShort(12));
				readings.newReadingStaticPointOfMeasure(rs.getString(1), rs.getInt(7), rs.getDouble(3), rs.getInt(4), rs.getFloat(5), rs.getString(6), rs.getString(2), 
						rs.getShort(11), rs.getShort(12), rs.getDouble(14));
		    }
			stmt.close();
			
		}
    	catch (Exception e){
    		Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
    	}
		return readings;
	}
	
	/**
	 * Accepts only a Plant node: it returns the existing plant with that tagId, or inserts one
	 * through addPlant. Any other type, or a failed insert, appends a message to the caller's
	 * builder, and the method then returns null.
	 */
	TreeNode locateOrcreate(JSONObject json, StringBuilder errorMessage) {

		String type = (String) json.get("typenode");
		TreeNode.JsonNodeType jtype = TreeNode.getJsonNodeType(type);
		TreeNode n = null;
		if (jtype == TreeNode.JsonNodeType.jnPlant) {
			String tagid = (String) json.get("tagId");
			n = getNode(jtype, tagid);
			if (n == null) {
				n = addPlant(json);
				if (n == null) {
					errorMessage.append("Failed to insert plant " + json.get("name"));
				}
			}
		} else {
			errorMessage.append("Update from Plant level only");
		}
		return n;
	}

	/**
	 * Same import as setTree, with no extra steps.
	 */
	String updateTree(JSONArray tree, String userdir) {
		return setTree(tree, userdir);
	}

	/**
	 * The query must return the tagid, the name and the numeric id, in that order. Each row is
	 * added to the list under the given type. Errors stop the loop and are logged.
	 */
	void getTagIdList(TagIdObjectList list, String sql, TreeNode.JsonNodeType json_node_type) {

		try {
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				list.addTagIdObject(rs.getString(1), rs.getString(2), json_node_type, rs.getLong(3));
			}
			stmt.close();
		} catch (Exception e) {
			System.out.println(getStackTrace(e));
			Logger.getLogger("log").severe(e.getMessage());
		}
	}

	/**
	 * Adds to the list the tag ids already in the database under the node with this tagId, one
	 * level down, except for locations. A plant yields its top-level locations. A location yields
	 * every location below it, found recursively, plus the assets placed on it. An asset yields
	 * its sub-assets and points of measure, a point of measure its dynamic and static points, and
	 * a dynamic point its parameters. Static points and parameters add nothing.
	 */
	void getChildsTagId(TreeNode.JsonNodeType type, String tagid, TagIdObjectList list) {

		if (type.getValue() == TreeNode.JsonNodeType.jnPlant.getValue()) {
			String sql_sub_location = String.format("SELECT l.tagId, l.shortname, l.id FROM location as l\r\n"
					+ " 				LEFT JOIN plant p ON (p.id = l.plant)\r\n"
					+ "				WHERE l.plant NOTNULL AND p.tagId='%s'", escapeSql(tagid));
			getTagIdList(list, sql_sub_location, TreeNode.JsonNodeType.jnLocation);
		} else if (type.getValue() == TreeNode.JsonNodeType.jnLocation.getValue()) {
			// recursive Location
			String sql_sub_location = String.format("WITH RECURSIVE locationcte (tagid, name, id, parent)\r\n"
					+ "             AS(\r\n"
					+ "             SELECT tagid, shortname, id, parent FROM location \r\n"
					+ "             WHERE tagid = '%s'\r\n"
					+ "             UNION ALL\r\n"
					+ " 			SELECT l.tagid, l.shortname, l.id, l.parent FROM location l\r\n"
					+ "             INNER JOIN locationcte ON (l.parent = locationcte.id))\r\n"
					+ "				SELECT tagid, name, id FROM locationcte WHERE parent notnull", escapeSql(tagid));
			getTagIdList(list, sql_sub_location, TreeNode.JsonNodeType.jnLocation);

			// The id column here is the assetreadable id, not the asset id.
			sql_sub_location = String.format("SELECT r.tagId, a.name, r.id FROM asset as a\r\n"
					+ " 				LEFT JOIN assetreadable r ON (r.asset = a.id)\r\n"
					+ "				LEFT JOIN location l ON (l.id = r.location)\r\n"
					+ "				WHERE r.location NOTNULL AND l.tagId='%s'", escapeSql(tagid));
			getTagIdList(list, sql_sub_location, TreeNode.JsonNodeType.jnAssetReadable);

		} else if (type.getValue() == TreeNode.JsonNodeType.jnAssetReadable.getValue()) {
			// Sub-assets are matched on asset.parent against the asset behind the given tagId, and
			// again the id returned is the assetreadable id.
			String sql_asset = String.format("SELECT r.tagid, a.name, r.id FROM assetreadable r \r\n"
					+ "           LEFT JOIN asset a ON (a.id = r.asset) \r\n"
					+ "           WHERE a.parent in (SELECT rr.asset FROM assetreadable as rr WHERE rr.tagId='%s');",
					escapeSql(tagid));
			getTagIdList(list, sql_asset, TreeNode.JsonNodeType.jnAssetReadable);

			String sql_pointofmeasure = String.format("SELECT p.tagId, p.name, p.id FROM pointofmeasure as p\r\n"
					+ "				LEFT JOIN assetreadable r ON (p.assetreadable = r.id)\n\r               WHERE r.tagid = '%s';",
					escapeSql(tagid));
			getTagIdList(list, sql_pointofmeasure, TreeNode.JsonNodeType.jnPointOfMeasure);
		} else if (type.getValue() == TreeNode.JsonNodeType.jnPointOfMeasure.getValue()) {
			String sql_pointofmeasuredyn = String.format("SELECT tagId, name, id FROM pointofmeasuredynamic\r\n"
					+ "			WHERE pointofmeasure = (SELECT id FROM pointofmeasure WHERE tagid = '%s');", escapeSql(tagid));
			getTagIdList(list, sql_pointofmeasuredyn, TreeNode.JsonNodeType.jnDynPointOfMeasure);

			String sql_pointofmeasurestat = String.format("SELECT tagId, name, id FROM pointofmeasurestatic\r\n"
					+ "			WHERE pointofmeasure = (SELECT id FROM pointofmeasure WHERE tagid = '%s');", escapeSql(tagid));
			getTagIdList(list, sql_pointofmeasurestat, TreeNode.JsonNodeType.jnStaticPointOfMeasure);
		} else if (type.getValue() == TreeNode.JsonNodeType.jnDynPointOfMeasure.getValue()) {
			String sql_pointofmeasuredynparam = String.format(
					"SELECT tagId, name, id FROM pointofmeasuredynparam\n\r                WHERE pointofmeasuredynamic = (SELECT id FROM pointofmeasuredynamic WHERE tagid = '%s');",
					escapeSql(tagid));
			getTagIdList(list, sql_pointofmeasuredynparam, TreeNode.JsonNodeType.jnParamDynPointOfMeasure);
		}
	}

	/**
	 * Passes the JSON tag ids to dbTagIdList, then takes one comma-separated id list per type and
	 * removes those rows. It goes deepest first: dynamic points, static points, points of measure,
	 * assets, then locations. It stops at the first removal that returns false and returns that
	 * result. Each removal commits on its own, so the steps that ran before a failure stay
	 * committed.
	 */
	Boolean removeUnusedObject(List<String> jsonTagIdList, TagIdObjectList dbTagIdList) {
		Boolean ret = true;
		dbTagIdList.setObjectToRemove(jsonTagIdList);

		String idList = dbTagIdList.getIdToRemove(TreeNode.JsonNodeType.jnDynPointOfMeasure);
		log.addVerbose("Remove Id for DynPointOfMeasure: " + idList, false);
		// An empty list skips that removal, since an empty IN () clause would not be valid SQL.
		if (!idList.isEmpty()) {
			ret = removePointOfMeasureDynamic(idList);
		}
		if (ret) {
			idList = dbTagIdList.getIdToRemove(TreeNode.JsonNodeType.jnStaticPointOfMeasure);
			log.addVerbose("Remove Id for StaticPointOfMeasure: " + idList, false);
			if (!idList.isEmpty()) {
				ret = removePointOfMeasureStatic(idList);
			}
			if (ret) {
				idList = dbTagIdList.getIdToRemove(TreeNode.JsonNodeType.jnPointOfMeasure);
				log.addVerbose("Remove Id for PointOfMeasure: " + idList, false);
				if (!idList.isEmpty()) {
					ret = removePointOfMeasure(idList);
				}

				if (ret) {
					idList = dbTagIdList.getIdToRemove(TreeNode.JsonNodeType.jnAssetReadable);
					log.addVerbose("Removed Id for AssetReadable: " + idList, false);
					if (!idList.isEmpty()) {
						ret = removeAsset(idList);
					}
					if (ret) {
						idList = dbTagIdList.getIdToRemove(TreeNode.JsonNodeType.jnLocation);
						log.addVerbose("Removed Id for Location: " + idList, false);
						if (!idList.isEmpty()) {
							ret = removeLocation(idList);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Looks up the parent row of the node with this tagId and returns it as a TreeNode whose type
	 * comes from column 6. The query writes getValue() into column 6, and this code reads it back
	 * as an index into JsonNodeType.values(), so each getValue() used here must equal its enum
	 * position. Unhandled types, no match and errors all give null.
	 */
	TreeNode getParentNode(TreeNode.JsonNodeType type, String tagid) {
		String sql = "";
		TreeNode node = null;

		try {

			if (type == TreeNode.JsonNodeType.jnLocation) {
				// A location's parent is its plant when location.parent is NULL, or its parent
				// location when location.plant is NULL. The UNION gives whichever one applies.
				sql = String.format(
						"SELECT tagid, id, name, null as parent, 0 as sortorder, %d as parent_type FROM plant p"
								+ " WHERE id = (SELECT plant FROM location WHERE parent isnull AND tagId = '%s')"
								+ " UNION"
								+ " SELECT tagid, id, shortname, parent, sortorder, %d as parent_type FROM location"
								+ " WHERE id = (SELECT parent FROM location WHERE plant isnull AND tagId = '%s');",
						TreeNode.JsonNodeType.jnPlant.getValue(), escapeSql(tagid), TreeNode.JsonNodeType.jnLocation.getValue(),
						escapeSql(tagid));
			} else if (type == TreeNode.JsonNodeType.jnAssetReadable) {
				sql = String.format(
						"SELECT r.tagid, a.id, name, parent, a.sortorder, %d as parent_type FROM asset a"
								+ " LEFT JOIN assetreadable r ON(r.asset = a.id)"
								+ " WHERE location isnull and r.id = (SELECT asset FROM assetreadable WHERE tagId = '%s')"
								+ " UNION"
								+ " SELECT tagid, id, shortname, parent, sortorder, %d as parent_type FROM location"
								+ " WHERE id = (SELECT location FROM assetreadable WHERE tagId = '%s');",
						TreeNode.JsonNodeType.jnAssetReadable.getValue(), escapeSql(tagid),
						TreeNode.JsonNodeType.jnLocation.getValue(), escapeSql(tagid));
			} else if (type == TreeNode.JsonNodeType.jnPointOfMeasure) {
				sql = String.format(
						"SELECT r.tagid, a.id, name, parent, a.sortorder, %d as parent_type FROM asset a"
								+ " LEFT JOIN assetreadable r ON(r.asset = a.id)"
								+ " WHERE r.asset = (SELECT assetreadable FROM pointofmeasure WHERE tagId = '%s');",
						TreeNode.JsonNodeType.jnPointOfMeasure.getValue(), escapeSql(tagid));
			} else if (type == TreeNode.JsonNodeType.jnDynPointOfMeasure) {
				sql = String.format(
						"SELECT tagid, id, name, assetreadable, sortorder, %d as parent_type FROM pointofmeasure WHERE id = (SELECT pointofmeasure FROM pointofmeasuredynamic WHERE  tagId = '%s');",
						TreeNode.JsonNodeType.jnPointOfMeasure.getValue(), escapeSql(tagid));
			} else if (type == TreeNode.JsonNodeType.jnStaticPointOfMeasure) {
				sql = String.format(
						"SELECT tagid, id, name, assetreadable, sortorder, %d as parent_type FROM pointofmeasure WHERE id = (SELECT pointofmeasure FROM pointofmeasurestatic WHERE  tagId = '%s');",
						TreeNode.JsonNodeType.jnPointOfMeasure.getValue(), escapeSql(tagid));
			} else if (type == TreeNode.JsonNodeType.jnParamDynPointOfMeasure) {
				sql = String.format(
						"SELECT tagid, id, name, pointofmeasure, sortorder, %d as parent_type FROM pointofmeasuredynamic WHERE id = (SELECT pointofmeasuredynamic FROM pointofmeasuredynparam WHERE tagId = '%s');",
						TreeNode.JsonNodeType.jnDynPointOfMeasure.getValue(), escapeSql(tagid));
			}

			if (!sql.isEmpty()) {
				Statement stmt = databaseConnection.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				if (rs.next()) {
					TreeNode.JsonNodeType json_type = TreeNode.JsonNodeType.values()[rs.getInt(6)];
					node = new TreeNode(rs.getString(1), rs.getInt(2), rs.getInt(4), rs.getString(3), rs.getInt(5),
							json_type);
				}

				stmt.close();
			}

		} catch (Exception e) {
			System.out.println(getStackTrace(e));
			Logger.getLogger("log").severe(e.getMessage());
			return null;
		}
		if(debug_mode) {
			if (node != null)
				System.out.println(String.format("ParentNode found for %s: %s", tagid, getFullName(node.getName(), node.getTagId())));
			else
				System.out.println("ParentNode not found for " + tagid);
		}
		return node;
	}

	/**
	 * Expands a comma-separated list of asset ids to their descendants by following asset.parent
	 * recursively. It keeps only rows with a non-null parent and joins their ids with
	 * group_concat. Example: for "3", with asset 4 under 3 and asset 9 under 4, it returns "4,9",
	 * plus 3 itself if asset 3 has a parent. With no matching rows, group_concat yields NULL, so
	 * the result is null; an error gives "".
	 */
	private String getSubAssetIds(String idList) {

		String ids = "";
		try {
			String sql = String.format("WITH RECURSIVE assetcte (id, parent)\r\n"
					+ "   AS(\r\n"
					+ "   SELECT id, parent FROM asset\r\n"
					+ "   WHERE id in (%s)\r\n"
					+ "   UNION ALL\r\n"
					+ "   SELECT a.id, a.parent FROM asset a\r\n"
					+ "   INNER JOIN assetcte ON (a.parent = assetcte.id)),\r\n"
					+ "ids AS (SELECT id FROM assetcte WHERE assetcte.parent notnull)\r\n"
					+ "SELECT group_concat(id, ',') FROM ids", idList);
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				ids = rs.getString(1);
			}
			stmt.close();
		} catch (Exception e) {
			Logger.getLogger("log").severe(e.getMessage());
			System.out.println(getStackTrace(e));
		}
		return ids;
	}

	/**
	 * Adds the descendant ids to idList, then deletes, in one transaction, waveforms (after
	 * recording their info), readings, parameters, dynamic and static points, points of measure
	 * and finally the assets. Children go before parents, so no step deletes a row that later
	 * steps still select through. It returns true after the commit, and false if any step throws.
	 */
	private Boolean removeAsset(String idList) {
		try {
			String ids = getSubAssetIds(idList);
			if (ids != null && ids.length() > 0) {
				idList += "," + ids;
			}

			log.addVerbose("remove assets: " + idList, debug_mode);
			Statement stmt = databaseConnection.createStatement();
			databaseConnection.setAutoCommit(false);
			// Wave file
			selectWaveToDelete(String.format("SELECT info FROM readingwaveform WHERE readingpointofmeasuredynamic IN (SELECT id FROM readingpointofmeasuredynamic WHERE assetreadable IN (%s))", idList));
			String sql = String.format("DELETE FROM readingwaveform WHERE readingpointofmeasuredynamic IN (SELECT id FROM readingpointofmeasuredynamic WHERE assetreadable IN (%s))", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeAsset.readingwaveform");

			sql = String.format("DELETE FROM readingpointofmeasuredynparam WHERE assetreadable IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeAsset.readingpointofmeasuredynparam");

			sql = String.format("DELETE FROM readingpointofmeasuredynamic WHERE assetreadable IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeAsset.readingpointofmeasuredynamic");

			sql = String.format("DELETE FROM readingpointofmeasurestatic WHERE assetreadable IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeAsset.readingpointofmeasurestatic");

			sql = String.format(
					"DELETE FROM pointofmeasuredynparam WHERE pointofmeasuredynamic IN \n\r(SELECT id FROM pointofmeasuredynamic  WHERE pointofmeasure IN (SELECT id FROM pointofmeasure WHERE assetreadable IN (%s)))",
					idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeAsset.pointofmeasuredynparam");

			sql = String.format(
					"DELETE FROM pointofmeasuredynamic WHERE pointofmeasure IN (SELECT id FROM pointofmeasure WHERE assetreadable IN (%s))",
					idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeAsset.pointofmeasuredynamic");

			sql = String.format(
					"DELETE FROM pointofmeasurestatic WHERE pointofmeasure IN (SELECT id FROM pointofmeasure WHERE assetreadable IN (%s))",
					idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeAsset.pointofmeasurestatic");

			sql = String.format("DELETE FROM pointofmeasure WHERE assetreadable IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeAsset.pointofmeasure");

			sql = String.format("DELETE FROM asset WHERE id IN (SELECT asset FROM assetreadable WHERE id IN (%s))",
					idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeAsset.asset");
			stmt.close();
			// Counters are realigned before the commit, so reused ids follow the remaining rows.
			reset_sqlite_sequence();
			databaseConnection.commit();
			return true;
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(getStackTrace(e));
		}
		return false;
	}

	/**
	 * Appends column 1 of each result row to waveToDelete and prints it. Errors are ignored, so
	 * the list may stop part way.
	 */
	private void selectWaveToDelete(String sql) {
		try {
			System.out.println("selectWaveToDelete Enter");
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				waveToDelete.add(rs.getString(1));
				System.out.println("  " + rs.getString(1));
			}
			stmt.close();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Same recursive expansion as getSubAssetIds, following location.parent instead: descendants
	 * with a non-null parent, joined by commas, or null when there are none.
	 */
	private String getSubLocationIds(String idList) {
		String ids = "";
		try {
			String sql = String.format("WITH RECURSIVE locationcte (id, parent)\r\n"
					+ "   AS(\r\n"
					+ "   SELECT id, parent FROM location\r\n"
					+ "   WHERE id in (%s)\r\n"
					+ "   UNION ALL\r\n"
					+ "   SELECT l.id, l.parent FROM location l\r\n"
					+ "   INNER JOIN locationcte ON (l.parent = locationcte.id)),\r\n"
					+ "ids AS (SELECT id FROM locationcte WHERE locationcte.parent notnull)\r\n"
					+ "SELECT group_concat(id, ',') FROM ids", idList);
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				ids = rs.getString(1);
			}
			stmt.close();
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(getStackTrace(e));
		}
		return ids;
	}

	/**
	 * Adds the sub-location ids, then deletes, in one transaction, everything under the assets
	 * placed on those locations: waveforms (after recording their info), readings, parameters,
	 * points, points of measure and the assets. The locations themselves are deleted last,
	 * followed by the counter realignment and the commit.
	 */
	private Boolean removeLocation(String idList) {
		String ids = getSubLocationIds(idList);
		if (ids != null && ids.length() > 0) {
			idList += "," + ids;
		}

		log.addVerbose("remove Locations: " + idList, debug_mode);
		try {
			Statement stmt = databaseConnection.createStatement();
			databaseConnection.setAutoCommit(false);
			//Wave
			selectWaveToDelete(String.format("SELECT info FROM readingwaveform WHERE readingpointofmeasuredynamic IN (SELECT id FROM readingpointofmeasuredynamic WHERE assetreadable IN "
					+ "    (SELECT r.id FROM assetreadable r \r\n"
					+ "	  WHERE r.location notnull AND r.location in (%s)));", idList));
			String sql = String.format("DELETE FROM readingwaveform WHERE readingpointofmeasuredynamic IN (SELECT id FROM readingpointofmeasuredynamic WHERE assetreadable IN "
					+ "    (SELECT r.id FROM assetreadable r \r\n"
					+ "	  WHERE r.location notnull AND r.location in (%s)));", idList);
			
			
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeLocation.readingwaveform");

			sql = String.format("DELETE FROM readingpointofmeasuredynparam WHERE assetreadable IN "
					+ " (SELECT r.id FROM assetreadable r \r\n"
					+ "	WHERE r.location notnull AND r.location in (%s))", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeLocation.readingpointofmeasuredynparam");

			sql = String.format("DELETE FROM readingpointofmeasuredynamic WHERE assetreadable IN "
					+ " (SELECT r.id FROM assetreadable r \r\n"
					+ "  WHERE r.location notnull AND r.location in (%s))", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeLocation.readingpointofmeasuredynamic");

			sql = String.format("DELETE FROM readingpointofmeasurestatic WHERE assetreadable IN "
					+ " (SELECT r.id FROM assetreadable r \r\n"
					+ "  WHERE r.location notnull AND r.location in (%s))", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeLocation.readingpointofmeasurestatic");

			sql = String.format("DELETE FROM pointofmeasuredynparam WHERE pointofmeasuredynamic IN \n\r"
					+ "(SELECT id FROM pointofmeasuredynamic  WHERE pointofmeasure IN (SELECT id FROM pointofmeasure WHERE assetreadable IN "
					+ "        (SELECT r.id FROM assetreadable r \r\n"
					+ "         WHERE r.location notnull AND r.location in (%s))))", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeLocation.pointofmeasuredynparam");

			sql = String.format("DELETE FROM pointofmeasuredynamic WHERE pointofmeasure IN (SELECT id FROM pointofmeasure WHERE assetreadable IN "
					+ "    (SELECT r.id FROM assetreadable r \r\n"
					+ "	  WHERE r.location notnull AND r.location in (%s)))", idList);
			stmt.executeUpdate(sql);
			sql = String.format("DELETE FROM pointofmeasurestatic WHERE pointofmeasure IN (SELECT id FROM pointofmeasure WHERE assetreadable IN "
					+ "    (SELECT r.id FROM assetreadable r \r\n"
					+ "	  WHERE r.location notnull AND r.location in (%s)))", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeLocation.pointofmeasurestatic");

			sql = String.format("DELETE FROM pointofmeasure WHERE assetreadable IN "
					+ "    (SELECT r.id FROM assetreadable r \r\n"
					+ "	  WHERE r.location notnull AND r.location in (%s))", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeLocation.pointofmeasure");

			sql = String.format("DELETE FROM asset WHERE id IN (SELECT asset FROM assetreadable WHERE id IN "
					+ "    (SELECT r.id FROM assetreadable r \r\n"
					+ "	  WHERE r.location notnull AND r.location in (%s)))", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeLocation.asset");

			sql = String.format("DELETE FROM location WHERE id in (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removeLocation.location");
			stmt.close();

			reset_sqlite_sequence();
			databaseConnection.commit();
			return true;
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(getStackTrace(e));
		}
		return false;
	}

	/**
	 * Deletes the given points of measure together with their waveforms (after recording their
	 * info), readings, dynamic parameters, dynamic points and static points, children first, in
	 * one transaction. It returns true after the commit, and false on any exception.
	 */
	private Boolean removePointOfMeasure(String idList) {
		try {
			Statement stmt = databaseConnection.createStatement();
			databaseConnection.setAutoCommit(false);
			//Wave
			selectWaveToDelete(String.format("SELECT info FROM readingwaveform WHERE readingpointofmeasuredynamic IN "
					+ "(SELECT id FROM readingpointofmeasuredynamic WHERE pointofmeasure IN (%s))", idList));
			String sql = String.format("DELETE FROM readingwaveform WHERE readingpointofmeasuredynamic IN "
					+ "(SELECT id FROM readingpointofmeasuredynamic WHERE pointofmeasure IN (%s))", idList);
			
			
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasure.readingwaveform");

			sql = String.format("DELETE FROM readingpointofmeasuredynparam WHERE pointofmeasure IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasure.readingpointofmeasuredynparam");

			sql = String.format("DELETE FROM readingpointofmeasuredynamic WHERE pointofmeasure IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasure.readingpointofmeasuredynamic");

			sql = String.format("DELETE FROM readingpointofmeasurestatic WHERE pointofmeasure IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasure.readingpointofmeasurestatic");
			sql = String.format(
					"DELETE FROM pointofmeasuredynparam WHERE pointofmeasuredynamic IN (SELECT id FROM pointofmeasuredynamic WHERE pointofmeasure IN (%s))",
					idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasure.pointofmeasuredynparam");

			sql = String.format("DELETE FROM pointofmeasuredynamic WHERE pointofmeasure IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasure.pointofmeasuredynamic");

			sql = String.format("DELETE FROM pointofmeasurestatic WHERE pointofmeasure IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasure.pointofmeasurestatic");

			sql = String.format("DELETE FROM pointofmeasure WHERE id IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasure.pointofmeasure");
			stmt.close();

			reset_sqlite_sequence();
			databaseConnection.commit();
			return true;
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(getStackTrace(e));
		}
		return false;
	}

	/**
	 * Deletes the given dynamic points together with their waveforms, parameter readings, point
	 * readings and parameters, in one transaction. The parameters are deleted before the points
	 * that they reference.
	 */
	private Boolean removePointOfMeasureDynamic(String idList) {
		try {
			Statement stmt = databaseConnection.createStatement();
			databaseConnection.setAutoCommit(false);
			//Wave
			selectWaveToDelete(String.format("SELECT info FROM readingwaveform WHERE readingpointofmeasuredynamic IN (SELECT id FROM readingpointofmeasuredynamic WHERE pointofmeasuredynamic IN (%s))", idList));
			String sql = String.format("DELETE FROM readingwaveform WHERE readingpointofmeasuredynamic IN (SELECT id FROM readingpointofmeasuredynamic WHERE pointofmeasuredynamic IN (%s))", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasureDynamic.readingwaveform");
			sql = String.format("DELETE FROM readingpointofmeasuredynparam WHERE pointofmeasuredynamic IN (%s)",
					idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasureDynamic.readingpointofmeasuredynparam");

			sql = String.format("DELETE FROM readingpointofmeasuredynamic WHERE pointofmeasuredynamic IN (%s)",
					idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasureDynamic.readingpointofmeasuredynamic");

			sql = String.format("DELETE FROM pointofmeasuredynparam WHERE pointofmeasuredynamic IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasureDynamic.pointofmeasuredynparam");

			sql = String.format("DELETE FROM pointofmeasuredynamic WHERE id IN (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("removePointOfMeasureDynamic.pointofmeasuredynamic");
			stmt.close();
			reset_sqlite_sequence();
			databaseConnection.commit();
			return true;
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(getStackTrace(e));
		}
		return false;
	}

	/**
	 * Deletes the given static points and their readings. Only the pointofmeasurestatic counter is
	 * realigned, through the caller's statement, before the commit.
	 */
	private Boolean removePointOfMeasureStatic(String idList) {
		try {
			Statement stmt = databaseConnection.createStatement();
			databaseConnection.setAutoCommit(false);
			String sql = String.format("DELETE FROM readingpointofmeasurestatic WHERE pointofmeasurestatic in (%s)",
					idList);
			stmt.executeUpdate(sql);
			sql = String.format("DELETE FROM pointofmeasurestatic WHERE id in (%s)", idList);
			stmt.executeUpdate(sql);
			Logger.getLogger("log").info("pointofmeasurestatic");
			reset_sqlite_sequence(stmt, "pointofmeasurestatic");
			stmt.close();
			databaseConnection.commit();
			return true;
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(getStackTrace(e));
		}
		return false;
	}

	/**
	 * Renders printStackTrace into a string, so that the trace can be printed in one call.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		return result.toString();
	}
	
	//*****************
	//
	// Survey section
	//
	//*****************
	
	private long existSurvey(String tagid) {
		// Returns the id of the survey with this tagId, or 0 when there is none or on any error.
		long ret = 0;
		try {
			PreparedStatement stmt = databaseConnection.prepareStatement("SELECT id FROM survey WHERE tagid=?;");
			stmt.setString(1, tagid);
			ResultSet rs = stmt.executeQuery();
			if(rs.next())
				ret = rs.getLong(1);
			stmt.close();
		}
		catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Links a survey to an asset. The tagid column is written only when open() found it in
	 * survey_asset, and a parent of 0 is stored as NULL. Exceptions thrown while the statement is
	 * prepared or bound reach the caller.
	 */
	private boolean insertSurveyAsset(long survey, String assetTagid, long asset, long parent) throws Exception {
		boolean ret = false;
		try {
			PreparedStatement stmt;
			if(survey_asset_tagid_exist) {
				stmt = databaseConnection.prepareStatement("INSERT INTO survey_asset (survey, asset, parent, tagid) values(?,?,?,?)");
				stmt.setString(4, assetTagid);
			}
			else {
				stmt = databaseConnection.prepareStatement("INSERT INTO survey_asset (survey, asset, parent) values(?,?,?)");
			}
			
			stmt.setLong(1, survey);
			stmt.setLong(2, asset);
			if(parent == 0)
				stmt.setNull(3, java.sql.Types.INTEGER);
			else
				stmt.setLong(3, parent);
			
			run_query_database(stmt, false);
			ret = true;
		}
		catch (Exception e) {
			throw e;
		}
		return ret;
	}
	
	/**
	 * Imports surveys. It opens the database, checks the version, requires a survey table, clears
	 * waveToDelete and the log, and passes each survey to addSurvey. The status is NOK when errors
	 * were logged, when the list is empty, or when the table is missing, and the log is saved in
	 * each of those cases. An exception from addSurvey stops the remaining surveys and is returned
	 * as the message.
	 */
	public String setSurvey(JSONArray array, String userdir) {
		JSONObject obj = new JSONObject();
		try {
			if (open()) {
				if(checkVersion()) {
					if(existTable("survey")) {
						waveToDelete.clear();
						log.clear();
						if(array.size() > 0) {
							JSONObject o = (JSONObject)array.get(0);
							TreeNode.JsonNodeType jtype = TreeNode.getJsonNodeType((String) o.get("typenode"));
							// A single SurveyList wrapper is unwrapped, so its childs become the
							// list of surveys to import.
							if(jtype == TreeNode.JsonNodeType.jnSurveyList) 
								array = (JSONArray) o.get("childs");
							
							for (int i = 0; i < array.size(); i++) {
								JSONObject json = (JSONObject) array.get(i);
								addSurvey(json);
							}
							if (log.hasError()) {
								obj.put("status", "NOK");
		
								obj.put("tagid", log.getErrorIds());
								obj.put("message", log.getErrorMessage());
							} else {
								obj.put("status", "OK");
								obj.put("message", "Survey imported");
							}
						}
						else {
							obj.put("status", "NOK");
							obj.put("message", "Survey empty");
						}
					}
					else {
						obj.put("status", "NOK");
						obj.put("message", "Survey not supported");
					}
					log.saveToPath(userdir);
				}
				else {
					Logger.getLogger("log").log(Level.SEVERE, String.format("Invalid database version %d. Expected %d", db_version, last_db_version), false);
					obj.put("status", "NOK");
					obj.put("message", String.format("Invalid database version %d. Expected %d", db_version, last_db_version));
				}
				
			} 
			else {
				Logger.getLogger("log").log(Level.SEVERE, "Failed to open database " + connectionString, false);
				obj.put("status", "NOK");
				obj.put("message", "failed to open database");
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			obj.put("status", "NOK");
			obj.put("message", e.getMessage());
			System.out.print(getStackTrace(e));
		}
		return obj.toJSONString();
	}
	

	/**
	 * Deletes every survey, the readings tied to surveys (survey neither NULL nor 0) and all
	 * survey_asset links, in one transaction, after collecting the info of the waveforms to be
	 * deleted. On an exception it rolls back, logs an error and returns false.
	 */
	boolean delSurveys() throws Exception{

		boolean ret = false;
		try {
			if (open()) {
				
				waveToDelete.clear();
				log.addVerbose("Delete surveys", false);
				Statement stmt = databaseConnection.createStatement();
				databaseConnection.setAutoCommit(false);
				// This filter is the complement of delTree's, so the two methods together cover
				// every reading.
				selectWaveToDelete("SELECT info FROM readingwaveform WHERE survey notnull AND survey <> 0;");
				stmt.executeUpdate(String.format("DELETE FROM readingwaveform WHERE survey notnull AND survey <> 0;"));
				stmt.executeUpdate(String.format("DELETE FROM readingspectrum WHERE survey notnull AND survey <> 0;"));
				stmt.executeUpdate(String.format("DELETE FROM readingpointofmeasurestatic WHERE survey notnull AND survey <> 0;"));
				stmt.executeUpdate(String.format("DELETE FROM readingpointofmeasuredynparam WHERE survey notnull AND survey <> 0;"));
				stmt.executeUpdate(String.format("DELETE FROM readingpointofmeasuredynamic WHERE survey notnull AND survey <> 0;"));
				stmt.executeUpdate(String.format("DELETE FROM readingpointofmeasure WHERE survey notnull AND survey <> 0;"));
				stmt.executeUpdate(String.format("DELETE FROM readingasset WHERE survey notnull AND survey <> 0;"));
				stmt.executeUpdate(String.format("DELETE FROM survey_asset;"));
				stmt.executeUpdate(String.format("DELETE FROM survey;"));
				stmt.close();
				reset_sqlite_sequence();
				databaseConnection.commit();
				ret = true;
			}
			else {
				Logger.getLogger("log").severe("Failed to open database");
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			databaseConnection.rollback();
			log.addError("", e.getMessage());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Deletes one survey's readings, its asset links and its survey row in one transaction, then
	 * realigns the counters and commits. On failure it rolls back, logs the error under the tagId
	 * and rethrows.
	 */
	private void deleteFromSurveyAsset(long survey, String tagid) throws Exception {
		try {
			log.addVerbose("Delete existing survey " + tagid, false);
			Statement stmt = databaseConnection.createStatement();
			databaseConnection.setAutoCommit(false);
			stmt.executeUpdate(String.format("DELETE FROM readingwaveform WHERE survey=%d;", survey));
			stmt.executeUpdate(String.format("DELETE FROM readingspectrum WHERE survey=%d;", survey));
			stmt.executeUpdate(String.format("DELETE FROM readingpointofmeasurestatic WHERE survey=%d;", survey));
			stmt.executeUpdate(String.format("DELETE FROM readingpointofmeasuredynparam WHERE survey=%d;", survey));
			stmt.executeUpdate(String.format("DELETE FROM readingpointofmeasuredynamic WHERE survey=%d;", survey));
			stmt.executeUpdate(String.format("DELETE FROM readingpointofmeasure WHERE survey=%d;", survey));
			stmt.executeUpdate(String.format("DELETE FROM readingasset WHERE survey=%d;", survey));
			stmt.executeUpdate(String.format("DELETE FROM survey_asset WHERE survey=%d;", survey));
			stmt.executeUpdate(String.format("DELETE FROM survey WHERE id=%d;", survey));
			stmt.close();
			reset_sqlite_sequence();
			databaseConnection.commit();
			
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			databaseConnection.rollback();
			log.addError(tagid, e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Stores one survey and then its hierarchy. A new survey is inserted and its generated id
	 * kept. An existing one is wiped, readings and links included, and written again under the
	 * same id. Any node that is not a Survey is logged and thrown, which stops setSurvey.
	 */
	private void addSurvey(JSONObject json) throws Exception{
		try {
			String type = (String) json.get("typenode");
			TreeNode.JsonNodeType jtype = TreeNode.getJsonNodeType(type);
			String name = (String) json.get("name");
			String tagid = (String) json.get("tagId");
			if (debug_mode) {
				System.out.println("Survey type: " + type);
			}
			if (jtype != TreeNode.JsonNodeType.jnSurvey) {
				String message = String.format("%s is not a survey class", getFullName(name, tagid));
				log.addError(tagid, message);
				throw new Exception(message);
			}
			
			PreparedStatement stmt = null;
			// sortOrder must be a JSON integer.
			long sort = (long) json.get("sortOrder");
			long lastid = existSurvey(tagid);
			if(lastid == 0) {
				stmt = databaseConnection.prepareStatement("INSERT INTO survey (name, tagid, sortorder) values(?,?,?);");
				stmt.setString(1, name);
				stmt.setString(2, tagid);
				stmt.setLong(3, sort);
				lastid = run_query_database(stmt, true);
				log.addVerbose("Survey " + getFullName(name, tagid) + " inserted", false);			
			}
			else {
				// deleteFromSurveyAsset removes the survey row too, so it is written again under its id
				deleteFromSurveyAsset(lastid, tagid);
				stmt = databaseConnection.prepareStatement("INSERT INTO survey (name, sortorder, tagid, id) values(?,?,?,?);");
				stmt.setString(1, name);
				stmt.setLong(2, sort);
				stmt.setString(3, tagid);
				stmt.setLong(4, lastid);
				run_query_database(stmt, false);
				log.addVerbose("Survey " + getFullName(name, tagid) + " updated", false);
			}
				
			// From here on each insert of the survey's tree and asset links commits on its own,
			// because auto-commit is turned back on.
			databaseConnection.setAutoCommit(true);
			JSONArray childs = (JSONArray) json.get("childs");
			if (childs != null) {
				parseSurvey(childs, lastid);
			}
		}
		catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * Same Plant-first rule as setTree. Each Plant child is walked with parseSurveyTree, and an
	 * exception is rethrown to addSurvey.
	 */
	void parseSurvey(JSONArray array, long surveyId) throws Exception {
		try {
			if (locateTypeofNode(array, TreeNode.JsonNodeType.jnPlant) != null) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject json = (JSONObject) array.get(i);
					TreeNode.JsonNodeType jtype = TreeNode.getJsonNodeType((String) json.get("typenode"));
					if (jtype == TreeNode.JsonNodeType.jnPlant) {
						parseSurveyTree(null, json, surveyId);
					}
				}
			} else {
				log.addError("", "The survey tree should start with a Plant");
			}
		}
		catch(Exception e) {
			throw e;
		}
	}

	/**
	 * Follows parseTree: it inserts or updates each node of the hierarchy in the same way, so a
	 * survey import also updates the tree. In addition, every stored asset is linked to the
	 * survey. Unlike in parseTree, exceptions propagate to the caller.
	 */
	void parseSurveyTree(TreeNode parent_tree_node, JSONObject json, long surveyId) throws Exception {
		try {
			if (json != null) {
				String type = (String) json.get("typenode");
				String tagid = (String) json.get("tagId");
				String name = (String) json.get("name");
				TreeNode.JsonNodeType jtype = TreeNode.getJsonNodeType(type);
				if (jtype != TreeNode.JsonNodeType.jnPlant) {
					
					if(debug_mode) System.out.println("parseSurveyTree: json " + type + " => " + tagid + " " + name);
					if (parent_tree_node == null) {
						log.addError(tagid, String.format("Could not locate parent for %s", getFullName(name, tagid)));
						return;
					}
				}
		
				if(validSensor(json, jtype, tagid)) {
					TreeNode tree_node = createOraddTreeNode(parent_tree_node, json);
					
					if (tree_node == null && jtype != TreeNode.JsonNodeType.jnPlant) {
						if (tree_node == null) {
							log.addError((String) json.get("tagId"), "parent not exist");
						}
					} else {
						
						// Only AssetReadable nodes are linked into survey_asset; the other node
						// types are only stored.
						if (jtype == TreeNode.JsonNodeType.jnAssetReadable) { 
							addSurveyAsset(surveyId, tagid, name);
						}
						
						JSONArray childs = (JSONArray) json.get("childs");
		
						if (childs != null) {
							for (int i = 0; i < childs.size(); i++) {
		
								parseSurveyTree(tree_node, (JSONObject) childs.get(i), surveyId);
							}
						}
					}
				}
				else {
					String message = "";
					if (json.containsKey("assetSensorModelHardId")) {
						message = String.format("Invalid sensor for %s %s %s sensor id: 0x%02X", name, tagid, jtype.getName(), (long) json.get("assetSensorModelHardId"));
					}
					else {
						message = String.format("Invalid sensor for %s %s %s assetSensorModelHardId tag not found", name, tagid, jtype.getName());
					}
					log.addVerbose(message, debug_mode);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Finds the asset behind the assetreadable tagId and links it to the survey, with its parent
	 * asset. A NULL parent reads as 0 and is stored as NULL again. An unknown tagId logs an error
	 * and inserts nothing.
	 */
	private void addSurveyAsset(long surveyId, String assetTagid, String name) throws Exception {
		try {
			String sql = String.format("		SELECT asset.id, asset.parent FROM asset\r\n"
					+ "		LEFT JOIN assetreadable ON (assetreadable.asset = asset.id)\r\n"
					+ "		WHERE assetreadable.tagid = '%s';", escapeSql(assetTagid));
			Statement stmt = databaseConnection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next()) {	
				if(insertSurveyAsset(surveyId, assetTagid, rs.getInt(1), rs.getInt(2)))
					log.addVerbose("Add survey asset " + name + " " + assetTagid, false);
				else
					log.addError(assetTagid, "Failed to add survey asset " + name + " " + assetTagid);
			}
			else {
				log.addError(assetTagid, "Could not locate survey asset " + name + " " + assetTagid);
				System.out.println("could not to add survey asset " + name + " " + assetTagid);
			}
			stmt.close();
		}
		catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Opens the database and returns the tree JSON built by GetSurvey on the open connection. When
	 * the database cannot be opened, or an exception is thrown, it returns an object with an ERR
	 * key instead.
	 */
	public String getSurvey() {
		JSONObject obj = new JSONObject();
		String ret = "";
		try {
			if(open()) {
				GetSurvey getSurvey = new GetSurvey(databaseConnection);
				ret = getSurvey.getTree();
			}
			else {
				Logger.getLogger("log").severe("Failed to open database");
				obj.put("ERR", "Failed to open database");
				ret = obj.toJSONString();
			}
		}
		catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			obj.clear();
			obj.put("ERR", e.getMessage());
			ret = obj.toJSONString();
		}
		return ret;
	}

}
