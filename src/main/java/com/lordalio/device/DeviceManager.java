/*
 * Coordinates a remote device reached through a DeviceConnection, and returns every result to its
 * caller as a JSON string. Most edit operations follow one cycle: downloadDatabase copies the
 * device's sdt280.db into dataDir, DatabaseManager changes the local copy, uploadDatabase pushes
 * it back, and the waves listed in database.waveToDelete are then deleted on the device. The
 * shared flag database.downloaded decides whether the next cycle re-fetches the file. It is
 * cleared after each upload and on most failures, so a stale copy is not reused. The constructor
 * must run first, because it sets dataDir and empties it.
 */
package com.lordalio.device;

import com.lordalio.listener.SimpleHttpServer;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.sdt.license.LicenseEncrypt;
import com.sdt.license.LicenseLogic;
import com.sdt.update.DeviceInfo;
import com.sdt.update.DeviceUpdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DeviceManager {

	/**
	 * Compared against DeviceConfig.firmwareNo. For example, 14959 is refused and 14960 or above
	 * passes.
	 */
	private int min_firmware_version = 14960;
	private DeviceConnection server;
	private String deviceIPAddress;
	private int serverport;
	private int sdt340serverTimeout;
	/**
	 * Created once and handed to DeviceConnection. This class never reads it again.
	 */
	sdt340ProgressMonitor progress;
	/**
	 * Set to false in the constructor and never changed here; isNodevicedebug is its only reader.
	 */
	private boolean nodevicedebug;
	private boolean deviceemulator;
	private boolean debug_mode;
	/**
	 * Borrowed from server.session by writeSth rather than opened separately.
	 */
	private Session session;
	private DatabaseManager database = null;
	/**
	 * Ends with a separator, so file names such as "sdt280.db" are appended directly.
	 */
	private String dataDir;
	/**
	 * Null until getConfig or getDevicesList succeeds. While null, checkFirmwareVersion passes and
	 * checkDeviceUpdate returns false.
	 */
	private DeviceConfig m_device;

	/**
	 * deviceipaddress, serverport and servertimeout are required: a missing key or a non-numeric
	 * port or timeout makes the constructor throw. The two flags are optional.
	 */
	public DeviceManager(ResourceBundle resourceBundle) {
		this.deviceIPAddress = resourceBundle.getString("deviceipaddress");
		this.serverport = Integer.parseInt(resourceBundle
				.getString("serverport"));
		this.sdt340serverTimeout = Integer.parseInt(resourceBundle
				.getString("servertimeout"));
		this.session = null;
		this.progress = new sdt340ProgressMonitor();
		this.nodevicedebug = false;
		try {
			// Only the exact lowercase string "true" enables the emulator. A missing key throws
			// inside getString and falls back to false.
			this.deviceemulator = resourceBundle.getString("deviceemulator")
					.equals("true");
		} catch (Exception e) {
			this.deviceemulator = false;
		}
		try {
			this.debug_mode = resourceBundle.getString("debug_mode").equals(
					"true");
		} catch (Exception e) {
			this.debug_mode = false;
		}
		// Must precede building the connection and database, since later downloads write into
		// dataDir.
		prepareDirectory();
		this.server = new DeviceConnection(this.deviceIPAddress, this.serverport,
				this.sdt340serverTimeout, this.progress, this.debug_mode,
				this.deviceemulator);
		this.database = new DatabaseManager(this.debug_mode);
		this.m_device = null;
		server.logInfo();
		if (this.debug_mode) {
			System.out.println("Debug mode");
			Logger.getLogger("log").log(Level.INFO, "Debug mode");
		}
	}

	/**
	 * Uses mkdir rather than mkdirs, so the parent userSDTDir is created first or the data folder
	 * could not be made.
	 */
	private void prepareDirectory() {
		this.dataDir = SimpleHttpServer.userSDTDir + File.separator + "data"
				+ File.separator;
		File dir = new File(SimpleHttpServer.userSDTDir);
		if (dir.exists() == false) {
			dir.mkdir();
		}
		dir = new File(this.dataDir);
		if (dir.exists() == false) {
			dir.mkdir();
		} else {
			// A data folder that already exists is emptied, so files left from an earlier run are
			// not picked up by the next download.
			emptyDir(dir);
		}
	}

	/**
	 * Deletes only the direct entries. File.delete fails on a non-empty subfolder such as the
	 * extracted sdt340wav, so that folder survives. All errors are ignored.
	 */
	private void emptyDir(File dir) {
		try {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
		} catch (Exception e) {
		}
	}

	public boolean canConnect() {
		if (this.server.canConnect()) {
			return true;
		}
		return false;
	}

	protected boolean testConnection() {
		return this.server.testConnection();
	}

	/**
	 * On success the reply carries status OK and the message "restarting device". Any exception
	 * yields only an ERR key holding its message.
	 */
	public String disconnectFromDevice() {
		JSONObject obj = new JSONObject();
		try {
			this.server.disconnectFromDevice();
			obj.put("status", "OK");
			obj.put("message", "restarting device");
		} catch (Exception e) {
			System.out.println(e.getMessage());
			obj.put("ERR", e.getMessage());
		}
		return obj.toJSONString();
	}

	public Boolean set340DateTime(Date date) {
		return this.server.set340DateTime(date);
	}

	/**
	 * Runs one remote shell command that writes newValue into the file toFile, using the
	 * connection's existing session. The reply is RESP OK once the command has finished, or ERR
	 * with the exception message.
	 */
	public JSONObject writeSth(String newValue,String toFile){
		JSONObject obj = new JSONObject();
		try{
			InputStream in;
			this.session = this.server.session;
			if (!this.session.isConnected()) {
				// Reconnects with a 10-second timeout if the shared session has dropped.
				this.session.connect(10000);
			}
			// single-quote the arguments so the remote shell does not interpret them
			String command = "echo '" + String.valueOf(newValue).replace("'", "'\\''") + "'"
					+ " > '" + String.valueOf(toFile).replace("'", "'\\''") + "'";
			Channel channel = this.session.openChannel("exec");
			((ChannelExec) channel).setCommand(command);
			// A null input stream means the remote command receives no stdin.
			channel.setInputStream(null);
			((ChannelExec) channel).setErrStream(System.err);
			in = channel.getInputStream();
			// Connecting the channel starts the command. Output is read only after this point.
			channel.connect();
			byte[] tmp = new byte[1024];
			// Polls the channel: drains whatever stdout is available to the console, then checks
			// whether it has closed. Waiting 1 s between rounds means the reply comes at most
			// about a second after the command ends.
			while (true) {
				while (in.available() > 0) {
					int i = in.read(tmp, 0, 1024);
					// A negative count means the end of the stream, so draining stops.
					if (i < 0) {
						break;
					}
					System.out.print(new String(tmp, 0, i));
				}
				// The exit status is only printed. RESP is OK for any exit status.
				if (channel.isClosed()) {
					System.out.println("exit-status: "
							+ channel.getExitStatus());
					channel.disconnect();
					obj.put("RESP", "OK");
					return obj;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception ee) {
				}
			}
		}catch (Exception e){
			System.out.println(e.getMessage());
			obj.put("ERR", e.getMessage());
		}
		return obj;
	}

	/**
	 * Caches the fetched config in m_device, which later firmware checks depend on. On failure the
	 * reply holds only ERR.
	 */
	public String getConfig() {
		JSONObject obj = new JSONObject();

		try {
			this.m_device = this.server.getConfig();
			obj = this.m_device.ToJson();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			obj.clear();
			obj.put("ERR", e.getMessage());
		}
		return obj.toString();
	}

	/**
	 * A missing config counts as acceptable. For example, firmwareNo 15000 gives true, and 14000
	 * gives false once a config is cached.
	 */
	private Boolean checkFirmwareVersion() {
		if (this.m_device != null) {
			if (this.m_device.firmwareNo >= this.min_firmware_version) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Copies the cached device identity into DeviceInfo and asks DeviceUpdate for a newer package.
	 * Returns true only when an update exists and its download succeeded. A null m_device, no
	 * update, a failed download or an exception all give false.
	 */
	public Boolean checkDeviceUpdate() {
		try {
			if (this.m_device != null) {
				DeviceInfo di = new DeviceInfo();
				di.kernel = this.m_device.kernel;
				di.fpga = this.m_device.fpga;
				di.uboot = this.m_device.uboot;
				di.pcb_issue = this.m_device.pcb_issue;
				di.pcb_SerialID = this.m_device.pcb_SerialID;
				di.eq_num = this.m_device.eq_num;
				di.pcb_num = this.m_device.pcb_num;
				di.pcbId = this.m_device.pcbId;
				di.firmwareNo = this.m_device.firmwareNo;
				di.updatePackageNo = this.m_device.updatePackageNo;
				DeviceUpdate du = new DeviceUpdate(di);
				du.updateRequest();
				if (du.sdt340_update_available == true) {
					if (du.downloadUpdatePackage() == true) {
						System.out.println("updatePackage download to "
								+ du.localupdatePackageFilePath.toString());
						Logger.getLogger("log").log(Level.INFO,
								"updatePackage download to "
										+ du.localupdatePackageFilePath
												.toString(), false);
						return true;
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
		}
		return false;
	}

	/**
	 * Clears downloaded first, so the next database operation re-fetches the file. Then it
	 * refreshes m_device and returns a one-element JSON array of the config.
	 */
	public String getDevicesList() {
		String data = "";
		JSONObject obj = new JSONObject();
		try {
			this.database.downloaded = false;
			// Get config
			this.m_device = this.server.getConfig();
			System.out.println(String.format(
					"device_package_version = %s. firmwareVersion: %d %s",
					this.m_device.updatepackage_version,
					this.m_device.firmwareNo, this.m_device.firmware));
			try {
				obj = this.m_device.ToJson();
				// This uses DeviceConfig's own check. An old firmware only sets a warning message;
				// the list is still returned.
				if (this.m_device
						.checkFirmwareVersion(this.min_firmware_version) == false) {
					obj.put("message",
							"sdt340 version is not to valid with this device controller. Please upgrade your sdt340 device");
				}else{
					obj.put("message", "");
				}
				JSONArray a = new JSONArray();
				a.add(obj);
				data = a.toJSONString();
			} catch (Exception e) {
				// Reached when ToJson or the check throws. The reply is a plain object, not an
				// array.
				obj.put("ERR", "Device config");
				data = obj.toJSONString();
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			obj.put("ERR", e.getMessage());
			data = obj.toJSONString();
		}
		return data;
	}

	/**
	 * Read-only: nothing is uploaded and downloaded is left as it is, so repeated reads can reuse
	 * the local copy.
	 */
	public String getTree() {
		JSONObject obj = new JSONObject();
		String ret = "";
		try {
			if (downloadDatabase() == true) {
				ret = this.database.getTree();
			} else {
				Logger.getLogger("log").log(Level.SEVERE,
						"Failed to get database from sdt340", false);
				System.out.println("Failed to get database from sdt340");
				obj.put("ERR", "Failed to get database from sdt340");
				ret = obj.toJSONString();
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			obj.clear();
			obj.put("ERR", e.getMessage());
			ret = obj.toJSONString();
		}
		return ret;
	}

	/**
	 * Refused before any download when a cached config reports firmware below the minimum.
	 * Otherwise it follows the download, edit, upload, delete-waves cycle.
	 */
	@SuppressWarnings("unchecked")
	public String setTree(JSONArray array) {
		JSONObject obj = new JSONObject();
		if (this.checkFirmwareVersion() == true) {
			try {
				if (downloadDatabase() == true) {
					String ret = this.database.setTree(array, this.dataDir);
					JSONParser parser = new JSONParser(); 
					// DatabaseManager answers with a JSON string. A missing status key makes
					// equals throw, which lands in the catch as NOK.
					JSONObject o = (JSONObject) parser.parse(ret);
					if(o.get("status").equals("OK")==false){
						this.database.downloaded = false;
						obj.put("status",o.get("status"));
						obj.put("message",o.get("message"));
					}else{
						// Wave files are removed only after the edited database has reached the
						// device; a failed upload leaves them in place. On success the raw answer
						// from database.setTree is returned.
						if (uploadDatabase() == true) {
							this.server.deleteDeviceWaves(this.database.waveToDelete);
							return ret;
						} else {
							this.database.downloaded = false;
							Logger.getLogger("log").log(Level.SEVERE,
								"Failed to send database to sdt340", false);
							obj.put("status", "NOK");
							obj.put("message", "Failed to copy database to sdt340");
						}
					}
				} else {
					this.database.downloaded = false;
					Logger.getLogger("log").log(Level.SEVERE,
							"Failed to get database from sdt340", false);
					System.out.println("Failed to get database from sdt340");
					obj.put("status", "NOK");
					obj.put("message", "Failed to get database from sdt340");
				}
			} catch (Exception e) {
				this.database.downloaded = false;
				obj.clear();
				obj.put("status", "NOK");
				obj.put("message", e.getMessage());
				e.printStackTrace();
			}
		} else {
			Logger.getLogger("log").log(Level.SEVERE,
					"Firmware version to old", false);
			obj.put("status", "NOK");
			obj.put("message", "Firmware version to old");
		}
		return obj.toString();
	}

	/**
	 * Empties the whole database under the same firmware gate. It then calls the argument-less
	 * deleteDeviceWaves rather than passing waveToDelete.
	 */
	@SuppressWarnings("unchecked")
	public String delTree() {
		JSONObject obj = new JSONObject();
		if (this.checkFirmwareVersion() == true) {
			try {
				if (downloadDatabase() == true) {
					if (this.database.delAll() == true) {
						if (uploadDatabase() == true) {
							this.server.deleteDeviceWaves();
							this.database.downloaded = false;
							obj.put("status", "OK");
						} else {
							this.database.downloaded = false;
							Logger.getLogger("log").log(Level.SEVERE,
									"Failed to send database to sdt340", false);
							obj.put("status", "NOK");
							obj.put("message",
									"Failed to copy database to sdt340");
						}
					} else {
						this.database.downloaded = false;
						Logger.getLogger("log").log(Level.SEVERE,
								"Failed to delete from database", false);
						obj.put("status", "NOK");
						obj.put("message", "Failed to empty database");
					}
				} else {
					this.database.downloaded = false;
					Logger.getLogger("log").log(Level.SEVERE,
							"Failed to get database from sdt340", false);
					System.out.println("Failed to get database from sdt340");
					obj.put("status", "NOK");
					obj.put("message", "Failed to get database from sdt340");
				}
			} catch (Exception e) {
				Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
				System.out.println(e.getMessage());
				obj.clear();
				obj.put("ERR", e.getMessage());
			}
		} else {
			Logger.getLogger("log").log(Level.SEVERE,
					"Firmware version to old", false);
			obj.put("status", "NOK");
			obj.put("message", "Firmware version to old");
		}
		return obj.toString();
	}

	@SuppressWarnings("unchecked")
	public String updateTree(JSONArray array) {
		JSONObject obj = new JSONObject();
		try {
			if (downloadDatabase() == true) {
				String ret = this.database.updateTree(array,this.dataDir);
				JSONParser parser = new JSONParser(); 
				JSONObject o = (JSONObject) parser.parse(ret);
				if(o.get("status").equals("OK")==false){
					this.database.downloaded = false;
					obj.put("status",o.get("status"));
					obj.put("message",o.get("message"));
				}else{
					if (uploadDatabase() == true) {
						this.server.deleteDeviceWaves(this.database.waveToDelete);
						this.database.downloaded = false;
						return ret;
					} else {
						this.database.downloaded = false;
						Logger.getLogger("log").log(Level.SEVERE,"Failed to send database to sdt340", false);
						System.out.println("Failed to copy database to sdt340");
						obj.put("status","NOK");
						obj.put("message","Failed to copy database to sdt340");
					}
				}
			} else {
				this.database.downloaded = false;
				Logger.getLogger("log").log(Level.SEVERE,"Failed to get database from sdt340", false);
				System.out.println("Failed to get database from sdt340");
				obj.put("status", "NOK");
				obj.put("message", "Failed to get database from sdt340");
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			this.database.downloaded = false;
			System.out.println("ERR: " + e.getMessage());
			obj.clear();
			obj.put("status", "NOK");
			obj.put("message", e.getMessage());
		}
		return obj.toString();
	}

	/**
	 * Returns a file path, not JSON. On success it is dataDir + "reading.tar", bundling
	 * reading.json and the wave files. On any failure the initial bare name "reading.json" is
	 * returned and the built error object is discarded.
	 */
	public String getReading(String tagId, long readingtime) {
		String ret = "reading.json";
		JSONObject obj = new JSONObject();
		try {
			if (downloadDatabase() == true) {
				String jsonFileName = this.dataDir + "reading.json";
				List<WaveUtility> wave_names = this.database.getReading(tagId,
						readingtime);
				String tarFilename = this.dataDir + "reading.tar";
				// Waves are fetched into dataDir before the JSON is written, and the tar is built
				// only when both exist.
				if (getWave(wave_names, this.dataDir) == true) {
					this.database.readingsToJson(jsonFileName);
					if (CompressUtility.createReadingToTar(tarFilename,
							jsonFileName, wave_names) == true) {
						ret = tarFilename;
					} else {
						Logger.getLogger("log").log(Level.SEVERE,
								"Failed to add reading to TAR file", false);
						System.out.println("Failed to add reading to TAR file");
						obj.put("status", "NOK");
						obj.put("message", "Failed to add reading to TAR file");
					}
				} else {
					Logger.getLogger("log").log(Level.SEVERE,
							"Failed to get waves from sdt340", false);
					System.out.println("Failed to get waves from sdt340");
					obj.put("status", "NOK");
					obj.put("message", "Failed to get waves from sdt340");
				}
			} else {
				Logger.getLogger("log").log(Level.SEVERE,
						"Failed to get database from sdt340", false);
				System.out.println("Failed to get database from sdt340");
				obj.put("status", "NOK");
				obj.put("message", "Failed to get database from sdt340");
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	public String setSurvey(JSONArray array) {
		JSONObject obj = new JSONObject();
		try {
			if (downloadDatabase() == true) {
				String ret = this.database.setSurvey(array, this.dataDir);
				JSONParser parser = new JSONParser(); 
				JSONObject o = (JSONObject) parser.parse(ret);
				if(o.get("status").equals("OK")==false){
					this.database.downloaded = false;
					obj.put("status",o.get("status"));
					obj.put("message",o.get("message"));
				}else{
					if (uploadDatabase() == true) {
						this.server.deleteDeviceWaves(this.database.waveToDelete);
						this.database.downloaded = false;
						return ret;
					} else {
						this.database.downloaded = false;
						Logger.getLogger("log").log(Level.SEVERE,
							"Failed to send database to sdt340", false);
						obj.put("status", "NOK");
						obj.put("message", "Failed to copy database to sdt340");
					}
				}
			} else {
				this.database.downloaded = false;
				Logger.getLogger("log").log(Level.SEVERE,
						"Failed to get database from sdt340", false);
				System.out.println("Failed to get database from sdt340");
				obj.put("status", "NOK");
				obj.put("message", "Failed to get database from sdt340");
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			this.database.downloaded = false;
			obj.clear();
			obj.put("status", "NOK");
			obj.put("message", e.getMessage());
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * Closes the open database handle on every call, even when the local copy is reused. The
	 * device file is fetched only while downloaded is false. setPath points DatabaseManager at the
	 * new file only after a successful transfer.
	 */
	protected Boolean downloadDatabase() {
		Boolean ret = false;
		try {
			this.database.close();
			if (this.database.downloaded == false) {
				String fileName = this.dataDir + "sdt280.db";
				if (this.server.downloadDatabase(fileName) == true) {
					this.database.setPath(fileName);
					ret = true;
				}
			} else {
				ret = true;
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * A successful upload clears downloaded, so the next operation reads the device's copy again.
	 * A false result or an exception returns false.
	 */
	protected Boolean uploadDatabase() {
		try {
			if (this.server.uploadDatabase(this.dataDir + "sdt280.db") == true) {
				this.database.downloaded = false;
				return true;
			}
			return false;
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies the device database to any path without touching DatabaseManager or the downloaded
	 * flag. Despite the throws clause, every exception is turned into false.
	 */
	@SuppressWarnings("unused")
	protected Boolean downloadDatabase(String destFileName) throws JSchException,Exception{
		try {
			return this.server.downloadDatabase(destFileName);
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	public boolean isNodevicedebug() {
		return this.nodevicedebug;
	}

	/**
	 * Delegates to the connection, turning any exception into false after logging it.
	 */
	public Boolean getWave(List<WaveUtility> wave_list, String destDir) {
		try {
			return this.server.getWave(wave_list, destDir);
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Downloads all waves as sdt340wav.tar and extracts them into dataDir/sdt340wav. The status
	 * reflects only the download; the extraction result and the extracted name are ignored.
	 */
	public String getAllWave() {
		JSONObject obj = new JSONObject();
		try {
			String fileName = this.dataDir + "sdt340wav.tar";
			String decompressFolder = this.dataDir + "sdt340wav";
			if (this.debug_mode) {
				System.out.println(fileName);
			}
			if (this.server.downloadAllWave(fileName)) {
				StringBuilder outputfile = new StringBuilder();
				decompressFile(fileName, decompressFolder, outputfile);
				obj.put("status", "OK");
			} else {
				obj.put("status", "NOK");
			}
		} catch (JSchException e) {
			obj.put("ERR", e.getMessage());
		} catch (Exception e) {
			obj.put("ERR", e.getMessage());
		}
		return obj.toString();
	}

	/**
	 * Gunzips, then untars into decompressFolder. outputFile receives only the first extracted
	 * name. The result is false when nothing was extracted or an IOException occurred.
	 */
	private boolean decompressFile(String fileName, String decompressFolder,
			StringBuilder outputFile) {
		boolean ret = false;
		File input = new File(fileName);
		// Names the intermediate tar that deCompressGZipFile writes inside decompressFolder.
		String outputFileName = CompressUtility.buildFileName(input,
				decompressFolder);
		try {
			List<String> files = new ArrayList<String>();
			File tarFile = CompressUtility.deCompressGZipFile(input,
					new File(outputFileName));
			CompressUtility.unTarFile(tarFile, new File(decompressFolder),
					files);
			// An archive with no entries leaves outputFile untouched and returns false.
			if (files.size() > 0) {
				outputFile.append(files.get(0));
				ret = true;
			}
		} catch (IOException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Same cycle for removing all surveys: the waves in waveToDelete are deleted on the device
	 * only after a successful upload.
	 */
	public String delSurveys() {
		JSONObject obj = new JSONObject();
		try {
			if (downloadDatabase() == true) {
				if (this.database.delSurveys() == true) {
					if (uploadDatabase() == true) {
						this.server.deleteDeviceWaves(this.database.waveToDelete);
						this.database.downloaded = false;
						obj.put("status", "OK");
					} else {
						this.database.downloaded = false;
						Logger.getLogger("log").log(Level.SEVERE,
								"Failed to send database to sdt340", false);
						obj.put("status", "NOK");
						obj.put("message",
								"Failed to copy database to sdt340");
					}
				} else {
					this.database.downloaded = false;
					Logger.getLogger("log").log(Level.SEVERE,
							"Failed to delete surveys", false);
					obj.put("status", "NOK");
					obj.put("message", "Failed to delete surveys");
				}
			} else {
				this.database.downloaded = false;
				Logger.getLogger("log").log(Level.SEVERE,
						"Failed to get database from sdt340", false);
				System.out.println("Failed to get database from sdt340");
				obj.put("status", "NOK");
				obj.put("message", "Failed to get database from sdt340");
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			obj.clear();
			obj.put("ERR", e.getMessage());
		}
		return obj.toString();
	}

	/**
	 * Read-only like getTree. The reply is DatabaseManager's JSON, or an ERR object.
	 */
	public String getSurvey() {
		JSONObject obj = new JSONObject();
		String ret = "";
		try {
			if (downloadDatabase() == true) {
				ret = this.database.getSurvey();
			} else {
				Logger.getLogger("log").log(Level.SEVERE,
						"Failed to get database from sdt340", false);
				System.out.println("Failed to get database from sdt340");
				obj.put("ERR", "Failed to get database from sdt340");
				ret = obj.toJSONString();
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			obj.clear();
			obj.put("ERR", e.getMessage());
			ret = obj.toJSONString();
		}
		return ret;
	}

	/**
	 * Returns the hardwareCode produced by LicenseEncrypt, or ERR if generation throws.
	 */
	@SuppressWarnings("unchecked")
	public String getHardwareCode() {
		JSONObject json = new JSONObject();
		try {
			LicenseEncrypt le = new LicenseEncrypt();
			json.put("hardwareCode", le.GenerateHardwareCode());
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			json.clear();
			json.put("ERR", e.getMessage());
		}
		return json.toJSONString();
	}

	/**
	 * Expects serialNr, hardwareCode and licenceNr as numeric strings. A missing, non-numeric or
	 * non-string value throws and is reported under ERR instead of a licence verdict.
	 */
	@SuppressWarnings("unchecked")
	public String checkLicence(JSONObject json) {
		JSONObject obj = new JSONObject();
		try {
			int serialNr = Integer.valueOf((String) json.get("serialNr"));
			int hardwareCode = Integer.valueOf((String) json.get("hardwareCode"));
			long licenceNr = Long.valueOf((String) json.get("licenceNr"));
			LicenseLogic ll = new LicenseLogic();
			if (ll.VerifyLicenceCode(serialNr, hardwareCode, licenceNr)) {
				obj.put("licence", "OK");
			} else {
				obj.put("licence", "NOK");
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			obj.clear();
			obj.put("ERR", e.getMessage());
		}
		return obj.toJSONString();
	}

}
