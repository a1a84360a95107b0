/*
 * Accepts HTTP connections on a configured port, hands each socket to a Responser on its own
 * thread, and parses raw requests into a map of header fields. listen binds the socket through
 * initServer, creates the DeviceManager, then loops on accept with a one-second timeout, so the
 * volatile stopped flag set by stopListen is checked at least once a second. The static parsers
 * read one character at a time up to the blank line that ends the header. They store the request
 * line under its verb and add URLPATH, VERB and, for a complete request, CONTENT. The static
 * fields hold the version, the working directories and the last device-manager response, which the
 * launcher also reads.
 */
package com.lordalio.listener;

import com.lordalio.device.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class SimpleHttpServer {
      public static String ControllerVersion = "1.1.11";
      public static int ControllerMajorVersion = 1;
      public static int ControllerMinorVersion = 11;
	  public static String logDir;
      public static String userSDTDir ;
      /**
       * Static, so it is shared by every instance and thread. It is written through
       * setLastDeviceManagerResponse and read as JSON by the tray's Message item. It stays empty
       * until first set.
       */
      public static  String lastDeviceManagerResponse = "";
      private ResourceBundle resourceBundle;
      private ServerSocket server;
      private DeviceManager deviceManager;
      private int httpPort;
      /**
       * Volatile so that a stopListen call from another thread is seen by the accept loop.
       */
      private volatile boolean stopped = false;
  	 
      
    public SimpleHttpServer(ResourceBundle resourceBundle) {

    	 this.resourceBundle = resourceBundle;
    	
    	 // Throws if the key is missing or not an integer, so construction fails before any socket
    	 // is opened.
    	 httpPort = Integer.valueOf(resourceBundle.getString("httpport"));
    
}

	public void listen() {
		
		
		// If the port cannot be bound, initServer sets stopped, and the loop below never runs.
		initServer();
        this.deviceManager = new DeviceManager(this.resourceBundle);
		while(!stopped) {
	         try {
	            try {
					// accept waits at most one second because of the timeout set in initServer.
					// The timeout is swallowed below, so control returns to the stopped check.
					Socket socket = this.server.accept();
					// The Responser gets both streams and this server, through which it can reach
					// getDeviceManager and setLastDeviceManagerResponse.
					Responser responser = new Responser(socket.getInputStream(),socket.getOutputStream(),this);
					Thread th = new Thread(responser);
					th.start();
				
	            }catch(SocketTimeoutException e){}
	         } catch (Exception e) {
	            e.printStackTrace();
	            // Other failures, such as accept on a socket closed by stopListen, rebuild the
	            // server socket only while no stop has been requested.
	            if (!stopped)
	               initServer();
	         }
		}
             
   }
	public void stopListen() {
		try {
			stopped = true;
			// The flag is set before closing, so the exception thrown in the loop is not followed
			// by a rebind.
			this.server.close();
			// Pauses as long as one accept timeout, giving the loop time to see the flag and
			// leave.
			Thread.sleep(1000);
		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
		}
	}
   /**
    * Closes any previous socket before binding a new one on the same port; a failed close is only
    * printed.
    */
   private void initServer() {
      if(this.server != null) {
         try {
            this.server.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      try {
         this.server = new ServerSocket(this.httpPort);
         this.server.setSoTimeout(1000);
         System.out.println("Listening for connection on port " + this.httpPort + " ....");
         Logger.getLogger("log").info(String.format("====> Start SDTDeviceController %s. Listening for connection on port %d ....", ControllerVersion,this.httpPort));
      } catch (IOException e) {
         e.printStackTrace();
         // the port cannot be had: listen ends
         stopped = true;
      }
   }

   public DeviceManager getDeviceManager() {
      return this.deviceManager;
   }

   public ResourceBundle getResourceBundle() {
      return this.resourceBundle;
   }

   /**
    * Decodes with the platform default charset. The whole request builds up in headerTempData and
    * the current line in lastLine, and the method returns as soon as the collected body length
    * equals Content-Length.
    */
   public static HashMap<String,String> getHeaderToArrayOld(InputStream inputStream) {
      String headerTempData = "";
      Reader reader = new InputStreamReader(inputStream);
      String lastLine = "";
      HashMap<String,String> headerFields = new HashMap<>();

      try {
         	String content = "";
            int contentLength = 0;
            int c;
            while ((c = reader.read()) != -1) {

               headerTempData = headerTempData + (char) c;
               lastLine = lastLine + (char) c;
               if (lastLine.contains("\r\n")) {
				   String[] pieces;
				  try {

					  // the request line comes first and is split at its spaces
					  if (lastLine.contains(":") && !headerFields.isEmpty()) {
						  // Splits only at the first colon, so "Host: a:80" gives field "Host" and
						  // value "a:80".
						  pieces = lastLine.split(":", 2);
					  } else {
						  // "POST /cmd HTTP/1.1" splits into "POST", "/cmd", …, so "/cmd" is
						  // stored under the key "POST" and later copied to URLPATH.
						  pieces = lastLine.split(" ");
					  }

					  String field = pieces[0].trim();
					  String value = "";

					  try {
						  value = pieces[1].trim();
					  } catch (Exception e) {
					  }

					  headerFields.put(field, value);
					  if (field.equalsIgnoreCase("Content-Length")) {
						  // A non-numeric value throws here and is swallowed below, leaving the
						  // earlier length in place.
						  contentLength = Integer.valueOf(value);
					  }
				  }catch(Exception e){}
            
		            lastLine = "";
		         }
		// header read
		         if (headerTempData.contains("\r\n\r\n")) {
		            // the terminator's last \n is not content
		            if (content.length() > 0 || !headerTempData.endsWith("\r\n\r\n")) {
		            	content = content + (char)c;
		            	
		            }
		            // With no Content-Length header the length stays 0, which matches the empty
		            // content as soon as the blank line arrives.
		            if (contentLength == content.length()) {
		            
		            	 String verb = "";
		               // Searches the whole header text, not only the request line, for the verb.
		               if (headerTempData.contains("POST")) {
		                  verb = "POST";
		                  headerFields.put("URLPATH", headerFields.get("POST"));
		               } else if (headerTempData.contains("GET")) {
		                  verb = "GET";
		                  headerFields.put("URLPATH", headerFields.get("GET"));
		               }

		               headerFields.put("VERB", verb);
		               headerFields.put("CONTENT", content);
		            break;
		         }
		      }
		   }
		}catch (IOException ex) {
		   System.err.println(ex.getMessage());
		}
		// If the stream ends first, the map has header fields but no VERB, URLPATH or CONTENT.
		return headerFields;
	  }
	 
     /**
      * Reads the header up to the blank line, then, only for POST, reads Content-Length more
      * characters and decodes them as UTF-8 into CONTENT.
      */
     public static HashMap<String,String> getHeaderToArray(InputStream inputStream) {
    	 String headerTempData = "";
    	 String verb = "";

         // one char per byte, so the body's bytes and Content-Length stay exact
         Reader reader = new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1);
         String lastLine = "";
         HashMap<String,String> headerFields = new HashMap<>();
         int contentLength = 0;
    	 // Start time for the timing message printed after the body is read.
    	 long ini = System.currentTimeMillis();
    	 int c;
       // header read
        try {
            do {
            	if ((c = reader.read()) != -1) {
            	headerTempData = headerTempData + (char) c;
                lastLine = lastLine + (char)c;
	               if(lastLine.contains("\r\n")) {
	                  String[] pieces;
					   try {
		                  // the request line comes first and is split at its spaces
		                  if(lastLine.contains(":") && !headerFields.isEmpty()) {
		                     pieces= lastLine.split(":", 2);
		                  } else {
		                     pieces= lastLine.split(" ");
		                  }
		
		                  String field = pieces[0].trim();
		                  String value = "";
		
		                  try {
		                     value = pieces[1].trim();
		                  } catch(Exception e) {
		                  }

		                  headerFields.put(field, value);
		                  if (field.equalsIgnoreCase("Content-Length")) {
		                	  // A negative value is clamped to zero by Math.max before the body
		                	  // loop.
		                	  contentLength = Integer.valueOf( value);
		                   }
	                  }catch(Exception e){}
                      lastLine = "";
               }
            	} else
            		// stream ended before the header was complete
            		return headerFields;
                  
            		
            } while (!headerTempData.contains("\r\n\r\n"));
			  
            if (headerTempData.contains("POST")) {
               verb = "POST";
               headerFields.put("URLPATH",  headerFields.get("POST"));
            } else if(headerTempData.contains("GET")) {
               verb = "GET";
               headerFields.put("URLPATH", headerFields.get("GET"));
            }
            headerFields.put("VERB", verb);
         } catch (IOException ex) {
            System.err.println(ex.getMessage());
         }
         	
         // A GET request gets no CONTENT entry. An IOException during the header leaves verb
         // empty, so the body is skipped.
         if (verb.equals("POST")) {
           		            	
            	// For example, Content-Length 5 reads up to five characters, and an earlier end of
            	// stream stops the loop short.
            	int total = Math.max(0, contentLength);
            	ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
	            for (int i = 0; i < total; i++) {
					try {
						// Each character read is one byte value from 0 to 255, so writing it back
						// rebuilds the original bytes. Decoding them as UTF-8 below then restores
						// multi-byte characters.
						int b = reader.read();
						if (b == -1) {
							break;
						}
						bodyBytes.write(b);
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
	            }
	            byte[] stringBytes = bodyBytes.toByteArray();
	            String content;
				try {
					content = new String(stringBytes,"UTF-8");
			        headerFields.put("CONTENT", content);
			        double diff =(System.currentTimeMillis() - ini) / 60000.0;
					System.out.format("POST DATA received in %f milliseconds\n",diff);
			        
			        
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
         }
         return headerFields;

   }
   /**
    * Writes the static field, so the value is visible to every instance and to the tray menu.
    */
   public void setLastDeviceManagerResponse(String deviceManagerResponse) {
	   lastDeviceManagerResponse = deviceManagerResponse;
   }
   
}
