/*
 * Talks to a recording device over SSH with JSch, and can also run in an emulator mode that works
 * on local folders instead. A single Session field is shared by every remote call. testConnection
 * or canConnect must create it through initSshConnection first, and later calls reconnect it if it
 * has dropped. Exec channels run device commands, SFTP channels move recordings, the database and
 * packages, and a separate plain TCP socket on serverport carries one-line JSON commands such as
 * the clock setting. In emulator mode, calls either return success at once or copy files under the
 * paths built by the buildXxxFilePath helpers.
 */
package com.lordalio.device;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DeviceConnection{
	private	String 				deviceIPAddress;
	private	String 				sshUser  					= "root";
	/**
	 * Sent as the password by initSshConnection for the sshUser account.
	 */
	private	String 				sshPass  					= "<SSH_PASSWORD>";
	/**
	 * Reset to false on each canConnect attempt, and stopsdt340app runs its command only while
	 * this is false.
	 */
	private boolean 			sdt340ServerStarted  		= false;
	private	boolean 			debug_mode;
	private	boolean 			deviceemulator;
	private	int 				serverport;
	/**
	 * Created once in the constructor and returned by getConfig. In remote mode getConfig fills it
	 * from the downloaded app info file.
	 */
	private	DeviceConfig 		m_device;
	
	/**
	 * Passed to every SFTP get and put so the transfers report their progress to it.
	 */
	sdt340ProgressMonitor progress;
	/**
	 * Milliseconds that WaitResponse busy-waits for the first byte of a JSON reply.
	 */
	private int 				sdt340serverTimeout;
	/**
	 * Null until initSshConnection runs. Most remote methods then call connect on it directly, so
	 * they need it to be set.
	 */
	Session 					session;
	
	/**
	 * Holds the standard output of the last exec call, reset at the start of each call, so callers
	 * read it right after exec returns.
	 */
	public String exec_message;
	
	/**
	 * Stores the settings only and opens no connection. The emulator flag is copied into the
	 * DeviceConfig too.
	 */
	public DeviceConnection(String ip, int serverport, int serverTimeout, sdt340ProgressMonitor progress, boolean debug, boolean device_emulator){
		deviceIPAddress 	= ip;
		this.serverport 	= serverport;
		this.progress 		= progress;
		this.sdt340serverTimeout = serverTimeout;
		this.debug_mode 	= debug;
		this.deviceemulator = device_emulator;
		this.session 		= null;
		m_device 			= new DeviceConfig();
		m_device.setEmulator(deviceemulator);
	}
	
	public void logInfo() {
		if (!this.deviceemulator) {
			System.out.println("Server: " + deviceIPAddress + ":" + serverport);
			Logger.getLogger("log").log(Level.INFO, "Server: " + deviceIPAddress + ":" + serverport, false);
		} else {
			System.out.println("Device emulator");
			Logger.getLogger("log").log(Level.INFO, "Device emulator");
		}
	}
	
	/**
	 * Makes at most six tries. attempts counts 1 to 6, and the check after the sixth try returns
	 * false. A try that succeeds also runs stopsdt340app without waiting and prints the elapsed
	 * seconds. In emulator mode it returns true without any network activity.
	 */
	public boolean canConnect() {
		if (!this.deviceemulator) {
			long ini = System.currentTimeMillis();
			boolean ret = false;
			int attempts = 0;
			
			while (!ret) {
				attempts++;
				
				try {
					sdt340ServerStarted = false;
					if (testConnection()) {
						System.out.println("sdt340 device detected");
						stopsdt340app(false);
						double diff = (System.currentTimeMillis() - ini);
						diff /= 1000.0;
						System.out.format("canConnect: %f seconds\n", diff);
						return true;
					} else {
						System.out.println("Please connect a sdt340");
					}
				} catch (Exception e) {
					ret = false;
				}
				if (attempts > 5) {
					return ret;
				}
			}
			return ret;
		} else {
			return true;
		}
	}
	
	/**
	 * Swallows connection exceptions and decides only from the session state afterwards, so a
	 * failed connect shows up as false instead of an exception.
	 */
	protected boolean testConnection() {
		try {
			if (deviceemulator)
				return true;
			
			this.initSshConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (session == null || !session.isConnected())
			return false;

		return true;
	}
	
	/**
	 * Disconnects any earlier session before replacing it, so repeated tests do not leave sessions
	 * open. It uses port 22, turns host key checking off so an unknown device key does not abort
	 * the connect, and waits up to 10 seconds.
	 */
	private void initSshConnection() throws JSchException {
		JSch jsch = new JSch();
		if (this.session != null)
			this.session.disconnect();
		this.session 	= jsch.getSession(sshUser, deviceIPAddress, 22);
		Properties config = new Properties();
		config.put("StrictHostKeyChecking", "no");
		session.setConfig(config);
		session.setPassword(sshPass);
		session.connect(10000);
	}
	
	/**
	 * With waitforserver true, it pings at most six times (waitCnt 5 down to 0) with 500 ms
	 * between tries, so about 2.5 s at most. The exec channel then gets another 500 ms before it
	 * is closed. Errors are logged, not thrown.
	 */
	public void stopsdt340app(Boolean waitforserver) {
		if (!this.sdt340ServerStarted) {
			try {
				if (!this.session.isConnected())
					this.session.connect(10000);
				
				Channel channel	= this.session.openChannel("exec");
		        ((ChannelExec)channel).setCommand("/sbin/sdt280stop");
		        channel.setInputStream(null);
	            channel.connect();
	            
	            // Ends as soon as pingServer succeeds or the count runs out. Either way the method
	            // goes on, so a server that never answers is not reported.
	            if (waitforserver) {
		            int waitCnt = 5;
		            // wait until the server accepts connections
		            while(true) {
		            	if (pingServer() || waitCnt <= 0)
		            		break;
		            	--waitCnt;
		            	TimeUnit.MILLISECONDS.sleep(500);
		            }
	            }
	            
	            TimeUnit.MILLISECONDS.sleep(500);
	            channel.disconnect();
			} catch (Exception e) {
				Logger.getLogger("log").severe(e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs /sbin/sdt280start on the device, then waits 1.5 s in total before returning. It returns
	 * false only if an exception occurs, and in emulator mode it does nothing and returns true.
	 */
	public Boolean disconnectFromDevice() {
		try {
			if (!deviceemulator) {
				if (!session.isConnected())
					session.connect(10000);
				
				Channel channel	= session.openChannel("exec");
		        ((ChannelExec)channel).setCommand("/sbin/sdt280start");
		        channel.setInputStream(null);
	            channel.connect();
	            TimeUnit.MILLISECONDS.sleep(500);
	            channel.disconnect();
				
	            TimeUnit.SECONDS.sleep(1);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Counts the server as reachable when a plain TCP connect to serverport succeeds. The socket
	 * is closed at once, and any failure, including name resolution, gives false.
	 */
	private boolean pingServer() {
		boolean ret = false;
		
		try {
			InetAddress inet  = InetAddress.getByName(deviceIPAddress);
			Socket socket = new Socket(inet, serverport);
			
			ret = true;
			socket.close();
		} catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * On Windows the root comes from the PUBLIC environment variable, and elsewhere it is fixed.
	 * For example, "a.wav" on Linux gives "/var/sdt280info/records/a.wav", and "" gives the folder
	 * path with a trailing separator.
	 */
	private String buildRecordsFilePath(String filename) {
		String OS = (System.getProperty("os.name")).toLowerCase();
		if (OS.indexOf("win") >= 0) {
			return (System.getenv("PUBLIC") + File.separator + "sdt280info" + File.separator + "records" + File.separator + filename);
		} else {
			return ("/var/sdt280info/records" + File.separator + filename);
		}
	}
	
	private String buildDatabaseFilePath(String filename) {
		String OS = (System.getProperty("os.name")).toLowerCase();
		if (OS.indexOf("win") >= 0) {
			return (System.getenv("PUBLIC") + File.separator + "sdt280info" + File.separator + filename);
		} else {
			return ("/var/sdt280info" + File.separator + filename);
		}
	}
	
	/**
	 * Temporary download target. Uses PUBLIC on Windows and /tmp elsewhere, so "x.log" on Linux
	 * becomes "/tmp/x.log".
	 */
	private String buildFilePath(String filename) {
		String OS = (System.getProperty("os.name")).toLowerCase();
		if (OS.indexOf("win") >= 0) {
			return (System.getenv("PUBLIC") + File.separator + filename);
		} else {
			return ("/tmp" + File.separator + filename);
		}
	}
	
	public Boolean deleteDeviceWaves() {
		/*
		 * Delete all waves in the device directory  "/mnt/media/card/records";
		 */
		try {
			// The remote branch removes only *.wav files and waits 1 s for rm before closing the
			// channel. The emulator branch removes any regular file whose first nine characters,
			// ignoring case, are "recording", so "Recording01.wav" matches.
			if (!deviceemulator) {
				if (!session.isConnected())
					session.connect(10000);
				
				Channel channel	= session.openChannel("exec");
				((ChannelExec)channel).setCommand("rm /mnt/media/card/records/*.wav");
		        channel.setInputStream(null);
	            channel.connect();
	            TimeUnit.SECONDS.sleep(1);
	            channel.disconnect();
			} else {
				String dir = buildRecordsFilePath("");
				File recordsDir = new File(dir);

		        File[] files = recordsDir.listFiles(new FilenameFilter() { 
		                 public boolean accept(File dir, String name) {
		                     return name.toLowerCase().regionMatches(0, "recording", 0, 9);
		                 }
		        });
		        
		        // listFiles returns null when the folder is missing or unreadable, and the method
		        // then still returns true.
		        if(files != null)
			        for (File f : files) {
			        	if (f.isFile()) {
			        		f.delete();
			        	}
			        }
				
			}
			return true;
		} catch (JSchException e) {
			e.printStackTrace();
        } catch (Exception e) {
			e.printStackTrace();
        }

		
		return false;
	}
	
	/**
	 * Writes one absolute device path per line, such as "/mnt/media/card/records/recording1.wav"
	 * for "recording1.wav". The caller uses the empty string it returns for an empty list or a
	 * write error as a signal to skip the delete.
	 */
	private String getDeleteDeviceWaveFileListName(List<String> list) {
		try {
			if (0 < list.size()) {
				String fileName = buildFilePath("wavelist.txt");
				
				BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
				for (String wave: list) {
					writer.write("/mnt/media/card/records/" + wave + System.getProperty("line.separator"));
				}
	
			    writer.close();
				return fileName;
			}
		} catch (Exception e) {
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
		}
		return "";
	}
	
	public Boolean deleteDeviceWaves(List<String> wave_list) {
		/*
		 * Delete the listed waves from the device directory  "/mnt/media/card/records";
		 */
		try {
			// An empty list returns false, while the remote branch returns true when the list file
			// could not be written.
			if (0 >= wave_list.size())
				return false;
			
			// Reduces each entry to its bare file name, so "/tmp/recording1.wav" deletes
			// "recording1.wav" from the local records folder. Names that are not there are just
			// not matched.
			if (deviceemulator) {
				ArrayList<String> list = new ArrayList<String>();
				for (String f: wave_list) {
					Path path = Paths.get(f);
					list.add(path.getFileName().toString());
					System.out.println("wave to delete: " + path.getFileName().toString());
				}
				String dir = buildRecordsFilePath("");
				File recordsDir = new File(dir);

		        File[] files = recordsDir.listFiles(new FilenameFilter() { 
		        	public boolean accept(File dir, String name) {
		        		return list.contains(name);
		             }
		        });
		        
		        if(files != null) {
			        for (File f : files) {
			        	if (f.isFile()) {
			        		f.delete();
			        		Logger.getLogger("log").info("Delete " + f.getName());
			        	}
			        }
		        }
				
			} else {
				if (!session.isConnected())
					session.connect(10000);
				
				// Uploads the list and lets xargs remove every listed path in one command, which
				// avoids one exec channel per file. The entries are used as they are, so they must
				// be bare file names.
				String waveListfileName = getDeleteDeviceWaveFileListName(wave_list);
				if (0 >= waveListfileName.length()) {
					return true;
				}
				
				if (uploadFile(waveListfileName, "/mnt/media/card/records/wavelist.txt")) {
					Channel channel	= session.openChannel("exec");
			        ((ChannelExec)channel).setCommand("xargs rm -rf < /mnt/media/card/records/wavelist.txt");
			        channel.setInputStream(null);
		            channel.connect();
		            TimeUnit.SECONDS.sleep(1);
		            channel.disconnect();
		            return true;
				}
			}
		} catch (JSchException e) {
			e.printStackTrace();
        } catch (Exception e) {
			e.printStackTrace();
        }

		
		return false;
	}
	
	/**
	 * Returns false on any exception instead of throwing, even though the signature declares
	 * checked exceptions.
	 */
	public Boolean downloadFile(String fileName, String destFilename) throws JSchException, Exception {
		try {
			if (session != null && !session.isConnected())
				session.connect(10000);
			
		    Channel channel		= session.openChannel("sftp");
			channel.connect();
			
			ChannelSftp channelSftp = (ChannelSftp)channel;
			channelSftp.get(fileName, destFilename, progress);
			channelSftp.exit();
			channel.disconnect();
			
			return true;
		} catch (JSchException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Same pattern as downloadFile but for SFTP put. The destination is a full remote path, and
	 * the error message is printed before the stack trace.
	 */
	public Boolean uploadFile(String fileName, String destFilename) throws JSchException, Exception {
		try {
			if (!session.isConnected())
					session.connect(10000);
			
		    Channel channel		= session.openChannel("sftp");
			channel.connect();
			
			ChannelSftp channelSftp = (ChannelSftp)channel;
			channelSftp.put(fileName, destFilename, progress);
			channelSftp.exit();
			channel.disconnect();
			
			return true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Uses one SFTP channel for the whole list. destDir is joined by plain concatenation, so it
	 * needs a trailing separator: "/tmp/w/" plus "r1.wav" gives "/tmp/w/r1.wav". If a transfer
	 * fails partway, earlier entries keep their new paths and the method returns false. The
	 * finally block closes the channel in every case.
	 */
	private Boolean _getWave(List<WaveUtility> wave_list, String destDir) {
		Channel channel = null;
	    try {
			if (!session.isConnected())
				session.connect(10000);
			
	        channel		= session.openChannel("sftp");
			channel.connect();
			
			ChannelSftp channelSftp = (ChannelSftp)channel;
		    for (int i = 0; i < wave_list.size(); i++) {
		    	WaveUtility wu = wave_list.get(i);
			    String fileName = "/mnt/media/card/records/" + wu.waveRecordName;
	        	String destfileName = destDir + wu.waveRecordName;
				channelSftp.get(fileName, destfileName, progress);
				wu.setWavePath(destfileName);
		    }

			channelSftp.exit();

			return true;
	    } catch (JSchException e) {
	    	e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace();
		} finally {
			if (channel != null)
				channel.disconnect();
		}

		return false;
	}
	
	/**
	 * Packs every recording*.wav into a tar on the device first, then fetches that single archive
	 * over SFTP.
	 */
	public Boolean downloadAllWave(String destFileName) throws JSchException, Exception {
	    try {
			if (!session.isConnected())
				session.connect(10000);
			

		    Channel channel		= session.openChannel("sftp");
		    ChannelExec channelExec = (ChannelExec)session.openChannel("exec");
		    ChannelSftp channelSftp = null;
		    
	        channelExec.setCommand("cd /mnt/media/card/records/;tar -c recording*.wav -f sdt340wav.tar");
	        channelExec.connect();
	        // JSch reports -1 until the remote command has ended, so this polls once per second
	        // until tar finishes. Only then is the archive complete enough to download.
	        while (channelExec.getExitStatus() == -1) {
	        	try{
	        		TimeUnit.SECONDS.sleep(1);
	        	} catch (Exception ee) {
	        		System.out.println(ee);
	        	}
	        }
	        channelExec.disconnect();
			channel.connect();
			channelSftp = (ChannelSftp)channel;
			channelSftp.get("/mnt/media/card/records/sdt340wav.tar", destFileName, progress);
	        
			channelSftp.exit();
			channel.disconnect();
			
	        return true;
		} catch (JSchException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	
	/**
	 * Takes the first line of the downloaded log and expects exactly one "#". "pkg#1.2.3" yields
	 * "1.2.3", while "1.2.3" or "a#b#c" fall back to "0.0.0". An empty file also ends in "0.0.0"
	 * through the catch.
	 */
	protected String getUpdatePackageVersion() {
		try {
			String destFilename = buildFilePath("updatePackageVersion.log");
			if (!downloadFile("/var/sdt280info/Log/updatePackageVersion.log", destFilename)) {
				return "0.0.0";
			}
			
			BufferedReader br = new BufferedReader(new FileReader(destFilename));
			String line = br.readLine();
			br.close();

			String[] lines = line.split("#");
			if (lines.length != 2)
				return "0.0.0";
			return lines[1];
		} catch (Exception e) {
			return "0.0.0";
		}
	}
	
	/**
	 * Refreshes the shared DeviceConfig from the device each time in remote mode and returns the
	 * same object. On failure it returns whatever the object held before.
	 */
	public DeviceConfig getConfig() {
		try {
			if (!deviceemulator) {
				getSDT340AppInfo(m_device);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return m_device;	
	}

	
	/**
	 * Formats the instant in UTC as day, month and two-digit year, and as hours, minutes and
	 * seconds. The time 14:07:09 becomes "140709". It waits 3 s before sending, then requires the
	 * reply to carry both keys with the value 1.
	 */
	public Boolean set340DateTime(Date date) {
		try {
			if (this.deviceemulator)
				return true;
			
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat("ddMMyy");
			SimpleDateFormat timeFormatGmt = new SimpleDateFormat("HHmmss");
			dateFormatGmt.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC.getId()));
			timeFormatGmt.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC.getId()));
			
			JSONObject cmd = new JSONObject();
			
			String sdate = dateFormatGmt.format(date);
			String stime = timeFormatGmt.format(date);
			cmd.put("setdate", sdate);
			cmd.put("settime", stime);
			
			Thread.sleep(3000);

			String response = RunCommand(cmd.toString(), 10000);
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject)parser.parse(response);
			
			if (obj.get("setdate") == null || obj.get("settime") == null) {
				System.out.println("Resp: " + response);
				return false;
			}
			
			// json-simple parses JSON integers as Long, which is why the values are cast to long
			// before the compare.
			if (1 == (long)obj.get("settime") && 1 == (long)obj.get("setdate")) {
				Logger.getLogger("log").info("set sdt340 UTC to " + sdate + " " + stime);
				return true;
			}
		} catch (Exception e) {
			System.out.println("Oups: " + e.getMessage());
		}
		
		return false;
	}
	
	
	@SuppressWarnings("unchecked")
	protected String RunCommand(String cmd, int timeout) {
		JSONObject obj = new JSONObject();
		Socket socket = null;
		
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(deviceIPAddress, serverport), timeout);
			if (timeout > 0)
				socket.setSoTimeout(timeout);
			socket.setReceiveBufferSize(16 * 1024);
            OutputStream output = socket.getOutputStream();
            PrintWriter writer = new PrintWriter(output, true);
            writer.println(cmd);
			
            if (WaitResponse(socket)) {
            	byte[] data = Receive(socket);
            	String s = new String(data, "UTF-8");
            	
            	JSONParser parser = new JSONParser();
				try {
					obj = (JSONObject)parser.parse(s);
				} catch (Exception e) {
					obj.put("ERR", "Failed to parse Json response");
				}
            } else {
            	obj.put("ERR", "No Response during "+sdt340serverTimeout+" millisec");
            }
            
            socket.close();
        } catch (SocketException se) {
        	System.out.println("SocketException." + se.getMessage());
        	obj.put("ERR", "SocketException." + se.getMessage());
        } catch (Exception e) {
        	System.out.println(e.getMessage());
        	obj.put("ERR", e.getMessage());
        }
		
		// Closes the socket again for the paths where an exception skipped the earlier close, and
		// ignores any second-close error.
		if (socket != null)
		{
			try { socket.close(); }
			catch(IOException ie) { }	
		}
		
		return obj.toJSONString();
	}

	/**
	 * Reads until the server closes the stream, because read returns -1 only then. The 5 s read
	 * timeout set here replaces the one from RunCommand, so a server that stays silent for 5 s
	 * without closing raises an exception and RunCommand returns an "ERR" object.
	 */
	protected byte[] Receive(Socket socket) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			InputStream input = socket.getInputStream();
			socket.setSoTimeout(5000);
			
			byte[] buffer = new byte[2*1024];
			int n = 0;
			while ((n=input.read(buffer, 0, buffer.length)) > 0) {
				for (int i = 0; i < n; ++i) {
					baos.write(buffer[i]);
				}
			}
		} catch (IOException e) {
			throw e;
		}
		
		return baos.toByteArray();
	}


	/**
	 * Spins on available() without sleeping until a byte arrives or sdt340serverTimeout ms pass.
	 * It returns true only when data is waiting, so a zero timeout checks only once.
	 */
	protected Boolean WaitResponse(Socket socket) {
		long t1 = System.currentTimeMillis();
		
		try {
			while(socket.getInputStream().available() == 0) {
				if ((System.currentTimeMillis() - t1) >= sdt340serverTimeout)
					break;
			}
			
			int n = socket.getInputStream().available();
			if (n > 0)
				return true;
		} catch (IOException e) {
			return false;
		}
			
		return false;
	}
	
	/**
	 * Downloads the app info XML and hands its local path to DeviceConfig.fullParse together with
	 * the package version, which is a second download. Any exception gives false.
	 */
	private boolean getSDT340AppInfo(DeviceConfig dc) {
		try {
			String destFilename = buildFilePath("sdtappInfo.xml");
			if (downloadFile("/var/sdt280info/sdtappInfo.xml", destFilename)) {
				if (this.debug_mode)
					System.out.println("Open "+destFilename);
				return dc.fullParse(destFilename, getUpdatePackageVersion());
			} else {
				if (this.debug_mode)
					System.out.println("Failed to download to"+destFilename);
			}
		} 
		catch (Exception e) {}
		return false;
	}
	
	/**
	 * Polls every 500 ms and collects whatever output is available until the channel closes. It
	 * returns true whenever the command ends, whatever its exit status.
	 */
	public Boolean exec(String command) {
		Boolean ret = false;
		exec_message = "";
		
		try {
			if(!session.isConnected()) {
				session.connect(10000);
			}
			Channel channel = session.openChannel("exec");
			((ChannelExec)channel).setCommand(command);
			channel.setInputStream(null);
			
			InputStream in = channel.getInputStream();
			channel.connect();
			byte[] tmp = new byte[1024];
			while(true){
				while(in.available()>0){
					int i = in.read(tmp, 0, 1024);
					if(i<0)break;
					this.exec_message = this.exec_message.concat(new String(tmp, 0, i));
				}
				if (channel.isClosed()) {
					channel.disconnect();
					ret = true;
					break;
				}
				try{ TimeUnit.MILLISECONDS.sleep(500); }
				catch(Exception ee){}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Uploads to a fixed path, makes it executable, then runs it. The chmod result is ignored and
	 * its output is overwritten in exec_message by the run, so only the package's own output and
	 * completion decide the result.
	 */
	public Boolean uploadAndRunUpdatePackage(String updatePackageFullPath) {
		Boolean ret = false;
		
		try {
			if(debug_mode) {
				System.out.println("uploading package...");
			}
			
			if (uploadFile(updatePackageFullPath, "/home/updatePackage.self")) {
				if (debug_mode) {
					System.out.println("run update package...");
				}
				exec("chmod 777 /home/updatePackage.self");
				ret = exec("/home/updatePackage.self");
				if (this.debug_mode) {
					System.out.println(this.exec_message);
				}
			}
		} catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * In emulator mode it copies the local sdt280.db, replacing any file at destfileName.
	 */
	public Boolean downloadDatabase(String destfileName) {
		Boolean ret = false;
		try {
			if (!deviceemulator) {
				ret = downloadFile("/mnt/media/card/records/sdt280.db", destfileName);
			} else {
				String src	 = buildDatabaseFilePath("sdt280.db");
				Files.copy(Paths.get(src), Paths.get(destfileName), StandardCopyOption.REPLACE_EXISTING);
				ret = true;
			}
		} catch (Exception e) 	{
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			e.printStackTrace();
			ret = false;
		}



		return ret;
	}
	
	/**
	 * Mirror of downloadDatabase. In emulator mode the local sdt280.db is overwritten.
	 */
	public Boolean uploadDatabase(String srcFileName) {
		try {
			if (!deviceemulator) {
				return uploadFile(srcFileName, "/mnt/media/card/records/sdt280.db");
			} else {
				String dest	 = buildDatabaseFilePath("sdt280.db");
				Files.copy(Paths.get(srcFileName), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
				return true;		
			}
		} catch (Exception e) 	{
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * In emulator mode each record is copied from the local records folder to destDir plus its
	 * name, with the same trailing separator need as _getWave. A null name skips the copy but the
	 * wave path is still set, and the first failing copy ends the loop with false.
	 */
	public Boolean getWave(List<WaveUtility> wave_list, String destDir) {
		try {
			if (!deviceemulator) {
				return _getWave(wave_list, destDir);
			} else {
				for (int i = 0; i < wave_list.size(); i++) {
					WaveUtility wu = wave_list.get(i);
					String fileName = buildRecordsFilePath(wu.waveRecordName);
		        	String destfileName = destDir + wu.waveRecordName;
					if (debug_mode) {
						System.out.println(fileName + " => " + destfileName);
					}
					if (null != wu.waveRecordName) {
						Files.copy(Paths.get(fileName), Paths.get(destfileName), StandardCopyOption.REPLACE_EXISTING);						
					}
					wu.setWavePath(destfileName);
				}	
				
				return true;
			}
		} catch (Exception e) 	{
			Logger.getLogger("log").log(Level.SEVERE, e.getMessage(), false);
			e.printStackTrace();
			return false;
		} 
	}

}
