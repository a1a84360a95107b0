/*
 * Runs the controller from the command line or as an Apache Commons Daemon, whose init, start,
 * stop and destroy callbacks it implements. start first checks that nothing answers on the
 * configured port. It then prepares the directories, copies console output to a file, sets up a
 * rotating file log, writes pid and version files and adds a tray icon. After that it blocks in
 * SimpleHttpServer.listen until a stop. The order matters, because prepareDirectory sets
 * userSDTDir and logDir, which the later steps use for their paths. The static shs field is what
 * lets stop reach the running server.
 */
package com.lordalio.run;

import com.lordalio.consoleutils.MultiOutputStream;
import com.lordalio.listener.SimpleHttpServer;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Launcher implements Daemon {
	private static SimpleHttpServer shs = null;
    /**
     * Single instance used by main for both start and stop.
     */
    private static Launcher engineLauncher = new Launcher();
    public static void main(String[] args) throws IOException {

        System.out.println("main");

        // With no arguments the controller starts; "version" only prints, and any other argument
        // runs stop.
        String cmd = "start";


        if (args.length > 0) {
            cmd = args[0];
        }
        if ("version".equals(cmd)) {
        	System.out.println(SimpleHttpServer.ControllerVersion);
        }else if ("start".equals(cmd)) {
            engineLauncher.start();
        } else {
            // stop calls stopListen on the static server and then ends the JVM.
            engineLauncher.stop();
        }
    }


    public void init(DaemonContext dc) throws Exception {
        System.out.println("Daemon init");
    }

    public void start() throws IOException {

    	ResourceBundle r =  ResourceBundle.getBundle("SDTDeviceController");
    	try {
    		// available is true when a connection attempt fails. A missing or non-numeric httpport
    		// throws, which the catch below logs and rethrows.
    		if (available(Integer.valueOf(r.getString("httpport")))) {
    			prepareDirectory();
    	        prepareConsole();
 		        logger(r);
 		        writePID();
 		        writeVersion();
 		        prepareTray();
     		    Logger.getLogger("log").info("Daemon start. userSDTDir: " + SimpleHttpServer.userSDTDir + " " + System.getProperty("user.dir") + File.separator);

    		}
	        else {
	            System.err.println("Port is already in use");
     		    Logger.getLogger("log").warning(String.format("Port %s is already in use",r.getString("httpport")));
     		    // Returns without starting a server, so listen is never reached.
     		    return;
	        }
    	} catch (Exception ex) {
    		Logger.getLogger("log").log(Level.SEVERE, String.format("Port %s is already in use",r.getString("httpport")));
    		// Rethrows so the caller sees the failure; no server is created.
    		throw ex;
    	}
 
        
        shs = new SimpleHttpServer(r);
        // listen blocks this thread until stopped, and only then are the exit lines below reached.
        shs.listen();
        

        System.out.println("Exit");
        Logger.getLogger("log").info("==== SDTDeviceController exit ====");



    }

    public void stop() {
        Logger.getLogger("log").info("Daemon stop");

        System.out.println("Stop service");
        Logger.getLogger("log").info("==== Stop SDTDeviceController service ====");

        shs.stopListen();
        // Exiting ends the JVM, including any Responser threads still running.
        System.exit(0);
    }

    public void destroy() {
        Logger.getLogger("log").info("Daemon destroy");
    }

    /**
     * A successful connection means something already listens, so the port counts as taken. Any
     * IOException, such as a refused connection, counts as free.
     */
    private static boolean available(int port) {
        try (Socket ignored = new Socket("localhost", port)) {
            return false;
        } catch (IOException ignored) {
            return true;
        }
    }
    
    /**
     * A missing key yields an empty string, so the caller can fall back to its default.
     */
    private static String getSetting(ResourceBundle r, String setting) {
    	String s = ""; 
    	try {
    		s = r.getString(setting);
    		
    	} catch (Exception ex) {
    		// do nothing
    	}
    	return s;
    }
    
    private static void logger(ResourceBundle r) {
    	try {

		 Logger logger = Logger.getLogger("log");

		 // Lines read date, time, source in parentheses, level in brackets, message and any thrown
		 // exception.
		 System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT: (%2$s) [%4$s]: %5$s%6$s%n");

		 // FileHandler file name with max size and number of log files limit
		  System.out.println(SimpleHttpServer.logDir + "sdtdevicecontroller.log");
		 LogManager.getLogManager().addLogger(logger);
		 String s1 = getSetting(r, "maxlengthperlogfile");
		 // Defaults are 1 MiB per file and 30 files. A non-numeric setting throws into the catch
		 // below, leaving the logger without a file handler.
		 int maxlength = 1024*1024;
		 if (s1.length()>0)
			 maxlength = Integer.parseInt(s1);
		 
		 s1 = getSetting(r, "maxfilesperlog");
		 int maxfile = 30;
		 if (s1.length()>0)
			 maxfile = Integer.parseInt(s1);

		  // The last argument appends to existing log files instead of truncating them on start.
		  Handler fh = new FileHandler(SimpleHttpServer.logDir + "sdtdevicecontroller.log", maxlength, maxfile, true);
		  fh.setLevel(Level.ALL);
		  fh.setFormatter(new SimpleFormatter());
		 // Stops records from also reaching the root logger's handlers, so they go only to this
		 // file.
		 logger.setUseParentHandlers(false);
		 logger.setLevel(Level.ALL);
		 logger.addHandler(fh);
		} catch (Exception e) {
    		System.err.println("Logger: " + e.getMessage());
    	}
	}
    

    
	private static void prepareDirectory() {
		// working directory and its log subdirectory
		String OS = System.getProperty("os.name").toLowerCase();
		// On Windows the directory is placed under the PUBLIC environment folder; elsewhere it is
		// the working directory. Both end with a separator, so file names are appended directly.
		if (OS.indexOf("win") >= 0) {
			   SimpleHttpServer.userSDTDir =  System.getenv("PUBLIC") + File.separator  + "Documents"+ File.separator  +"SDT" +  File.separator + "DeviceController" + File.separator;
		} else {
			SimpleHttpServer.userSDTDir = System.getProperty("user.dir") + File.separator;
		}
		SimpleHttpServer.logDir =  SimpleHttpServer.userSDTDir + "log" + File.separator;
		File dir = new File(SimpleHttpServer.userSDTDir);
		if (!dir.exists()) {
			// mkdirs also creates missing parents; its result is not checked.
			dir.mkdirs();
		};
		dir = new File(SimpleHttpServer.logDir);
		if (!dir.exists()) {
			dir.mkdirs();
		};


	}
	private static void writePID() {
	    String processName =
	      ManagementFactory.getRuntimeMXBean().getName();
	    // The runtime name takes the form "pid@host"; the part before '@' is parsed as a number. A
	    // non-numeric part throws, is not caught here, and reaches start's catch.
	    String pid = (Long.parseLong(processName.split("@")[0])) +"";
	    System.out.println(("Process pid is " + pid));
	    String fileName = SimpleHttpServer.logDir  +  "sdtdevicecontroller.pid";
		File file = new File(fileName);
		// delete pid file
		file.delete();
		FileOutputStream fout;
		try {
			// false overwrites rather than appends, so the file holds only this run's pid.
			fout = new FileOutputStream(fileName,false);
			// write pid file
			fout.write((pid).getBytes());
		    fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	  }

	private static void writeVersion() {
		// write version file
		writeVersion(SimpleHttpServer.logDir);
		
		// also write into /var/run on non-Windows systems
		String OS = System.getProperty("os.name").toLowerCase();
		if (OS.indexOf("win") < 0) {
			// A failure such as missing write permission is only printed by the overload and does
			// not stop startup.
			writeVersion("/var/run/");
		};
		
	}
	
	/**
	 * The Path argument must end with a separator because the file name is concatenated directly.
	 */
	private static void writeVersion(String Path) {
		String fileName = Path  +  "sdtdevicecontroller.version";
		File file = new File(fileName);
		// delete version file
		file.delete();
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(fileName,false);
			// write version file
			fout.write(SimpleHttpServer.ControllerVersion.getBytes());
		    fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private static void prepareConsole() throws IOException  {
		// Deleting first makes each run's console file start empty. A failure to open it throws
		// out of start.
		String fileName = SimpleHttpServer.logDir  +  "sdtdevicecontrollerconsole.txt";
		File file = new File(fileName);
		// delete console file
		file.delete();
		FileOutputStream fout = new FileOutputStream(fileName);
		
	    // Both wrappers write to the same file stream, so stdout and stderr are interleaved in one
	    // file while still reaching the original console.
	    MultiOutputStream multiOut = new MultiOutputStream(System.out, fout);
	    MultiOutputStream multiErr = new MultiOutputStream(System.err, fout);

        PrintStream stdout = new PrintStream(multiOut);
        PrintStream stderr = new PrintStream(multiErr);

        System.setOut(stdout);
        System.setErr(stderr);
	}
	

	private static void prepareTray() {
		if (SystemTray.isSupported()) {

		    // The icon is loaded relative to the working directory.
		    Image image = Toolkit.getDefaultToolkit().getImage("SDTIcon.png");
            TrayIcon trayIcon = new TrayIcon(image, "SDTDeviceController");
		   
		    SystemTray tray = SystemTray.getSystemTray();
		
            trayIcon.setImageAutoSize(true);
            
            //Create pop up menu
            PopupMenu popup = new PopupMenu();
            MenuItem aboutItem = new MenuItem("About");
            MenuItem versionItem = new MenuItem("Version");
            MenuItem messageItem = new MenuItem("Message");
            // Created only on Windows. The listener below repeats the same OS test, so it is never
            // touched while null.
            MenuItem logItem = null;

            popup.add(aboutItem);
            popup.add(versionItem);
            popup.addSeparator();
            popup.add(messageItem);
            
            if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
	            logItem = new MenuItem("Log");
	            popup.add(logItem);
            }         
            trayIcon.setPopupMenu(popup);

            
            try {
                // If adding fails, only the message is printed, and the listeners below are still
                // attached.
                tray.add(trayIcon);

                System.out.println("TrayIcon added");
                trayIcon.displayMessage("SDTDeviceController", "SDTDeviceController started", TrayIcon.MessageType.INFO);
            } catch (AWTException e) {
                System.out.println(e.getMessage());
            }
			aboutItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
              	 ImageIcon icon = new ImageIcon(image);
              	  String htmlText = "<html><h2>SDT Device Controller</h2><p>Version : " + SimpleHttpServer.ControllerVersion + "</p>";

              	 htmlText = htmlText + "<br><p>Copyright &copy; Acme Controls 2020</p>";
               	 htmlText = htmlText + "<br><p>Service to manage the control of the device through the webservice.</p>";
              	 htmlText +=   "<br><p>ACME CONTROLS</p></html>"; 
              	  JOptionPane.showMessageDialog(null,htmlText, "About SDT Device Controller", JOptionPane.INFORMATION_MESSAGE, icon);
                }
            }); 
			versionItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                	trayIcon.displayMessage("SDTDeviceController", "Version: " + SimpleHttpServer.ControllerVersion + "\rJava: " + System.getProperty("java.version"), TrayIcon.MessageType.INFO);
                	
                }
            });
			messageItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
		
 	    		JSONParser parser = new JSONParser();
 	    		try {
					// A response that cannot be parsed, such as non-JSON text, falls into the
					// catch and shows "No last message".
					JSONObject json = (JSONObject) parser.parse(SimpleHttpServer.lastDeviceManagerResponse);
					// A status other than "OK" or "NOK" shows nothing.
					if(json.containsKey("status") && json.containsKey("message")) {
						if (json.get("status").equals("NOK")) {
		                	trayIcon.displayMessage("SDTDeviceController", "Error: " + json.get("message") , TrayIcon.MessageType.ERROR);

						} else if(json.get("status").equals("OK")) {
		                	trayIcon.displayMessage("SDTDeviceController", "Message: " + json.get("message"), TrayIcon.MessageType.INFO);
						}
					} else
	                	trayIcon.displayMessage("SDTDeviceController", "No last message", TrayIcon.MessageType.INFO);
					
					
				} catch (ParseException e1) {
					trayIcon.displayMessage("SDTDeviceController", "No last message", TrayIcon.MessageType.INFO);
				}
                	
                }
            });
			
			if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
				logItem.addActionListener(new ActionListener() {
	
	                @Override
	                public void actionPerformed(ActionEvent e) {
	                	showLogFile();	
	                }
	            }); 
			}
		} else {
			System.err.println("No system tray!");
		    Logger.getLogger("log").info("No system tray!");
		}

	}
	static void showLogFile() {
		 
		try {
			if (Desktop.isDesktopSupported()) {
			   // Opens userSDTDir/data/importlog.txt in the desktop's default editor only if it
			   // exists. Any error is swallowed.
			   Path path = Paths.get(SimpleHttpServer.userSDTDir, "data", "importlog.txt");
			   if (path.toFile().exists())
			        Desktop.getDesktop().edit(path.toFile());
			}
		} catch (Exception ex) {
		}
	}
}
