/*
 * Serves one HTTP request per run: the header map read from the input stream by SimpleHttpServer
 * becomes a ServerAction, whose action picks a handler, and the handler's string is written after
 * a JSON response header before the output stream is closed. Most handlers parse JSON from the
 * request's CONTENT parameter and delegate to the server's DeviceManager, returning its string
 * unchanged. Readings bypass the string path and stream file bytes straight to the output. When
 * the device manager's nodevicedebug flag is set, readings, trees and connection checks are
 * answered from local files or fixed strings instead.
 */
package com.lordalio.listener;

import com.lordalio.action.ServerAction;
import com.lordalio.device.DeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Responser implements Runnable {

	/**
	 * Written to and closed by run or by the reading handlers, so it must not be used after one
	 * request is answered.
	 */
	private OutputStream out;
	private InputStream input;
	/**
	 * Filled at the start of run; the keys read here are VERB, URLPATH, GET, POST and CONTENT.
	 */
	private HashMap<String,String> headerFields;
	private SimpleHttpServer simpleHttpServer;
	/**
	 * Every reply in this class, success or error, goes out with status 200; the blank line ends
	 * the headers so the body follows directly.
	 */
	private static final String RESPONSEHEADER = "HTTP/1.1 200 OK\r\n"+
	          "Access-Control-Allow-Origin: *\r\n"+
			  "Content-type:application/json\r\n"
			+ "\r\n";

	
	public Responser (InputStream input, OutputStream outputStream, SimpleHttpServer simpleHttpServer) {
		this.out = outputStream;
		this.input = input;
		this.simpleHttpServer = simpleHttpServer;
	}

	public void run() {
		// The header map must be read before parseHeader, which depends on it.
		this.headerFields = SimpleHttpServer.getHeaderToArray(this.input);
		String httpResponse = "";

		ServerAction request = parseHeader();
		// Nothing is written and the stream is not closed here when the verb is missing or is
		// neither GET nor POST.
		if (request == null)
			return;
		
		String resp = "";
		boolean nodevicedebug = simpleHttpServer.getDeviceManager().isNodevicedebug();
		
		switch (request.getAction()) {
		case CONTROLLER_RUNNING:
			resp = "OK";
			break;
		case GETCONNECTEDDEVICES:
			resp = devicesList();
			break;
		case SENDDOWNLOADURL:
			resp = downloadFirmware(request);
			break;
		case GETDOWNLOADSTATUS:
			resp = "DONE";
			break;
		case GETUPDATESTATUS:
			resp = "DONE";
			break;
		case GETREADING:
			// Readings write their own header and body and close the stream, so the return skips
			// the shared write, the status capture and the log line below.
			if (nodevicedebug)
				getRabens(request,out,true);
			else
				getReading(request,out);
			return;
		case HAVE_DEVICE:
			resp = checkDevice();
			break;
		case CANCONNECT:
			if (nodevicedebug)
				resp = "OK";
			else
				resp = canConnectDevice();
			break;
		case GETCONFIG:
			resp = getConfig();
			break;
		case WRITESTH:
			resp = writeSth(request);
			break;
		case WRITEASSET:
			resp = writeAsset(request);
			break;
		case REMOVEASSET:
			resp = removeAsset(request);
			break;
		case GETTREE:
			// In debug mode the tree comes from tree.json in the working directory; if reading or
			// parsing fails, resp stays empty and the client gets only the header.
			if (nodevicedebug) {
				JSONParser parser = new JSONParser();
				try {
					JSONArray obj = (JSONArray)parser.parse(new FileReader("tree.json"));
					resp = obj.toJSONString();
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			else
				resp = getTree();
			break;
		case GETWAVE:
			resp = getWave();
			break;
		case DELTREE:
			resp = delTree();
			break;
		case SETTREE:
			resp = setTree(request);
			break;
		case UPDATETREE:
			resp = updateTree(request);
			break;
		case DISCONNECTFROMDEVICE:
			resp = disconnectFromDevice();
			break;
		case SETSURVEY:
			resp = setSurvey(request);
			break;
		case CONTROLLER_VERSION:
			resp = getControllerVersion();
			break;
			
		case DELSURVEYS:
			resp = delSurveys();
			break;
			
		case SET340DATETIME:
			resp = setSDT340DateTime(request);
			break;
			
		case GETSURVEY:
			resp = getSurvey();
			break;
			
		case GETHARDWARECODE:
			resp = getHardwareCode();
			break;
			
		case CHECKLICENCE:
			resp = checkLicence(request);
			break;
		}
		
		// Any body containing the text "status" is kept on the server as the last device manager
		// response.
		if (resp.contains("status"))
			simpleHttpServer.setLastDeviceManagerResponse(resp);
		
		httpResponse = RESPONSEHEADER + resp;
		
		//Write the content of the HTTP response.
		try {
			this.out.write(httpResponse.getBytes("UTF-8"));
			out.flush(); //flush output stream buffer
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Math.min keeps substring in range for bodies shorter than 2000 characters.
		System.out.println("Response to "+this.headerFields.get("URLPATH")+": "+resp.substring(0, Math.min(resp.length(), 2000))); //Print responses up to 2000 characters
	}

	/**
	 * Only prints the CONTENT parameter and answers OK; NOK appears only if reading the parameter
	 * throws.
	 */
	private String downloadFirmware(ServerAction request) {
		String ret = "NOK";
		try {
			String url = request.getParamMap().get("CONTENT");
			System.err.println(url);
			ret = "OK";
		} catch (Exception e) {
			ret = "NOK";
			e.printStackTrace();
		}
		
		return ret;
	}

	private void getReading(ServerAction request, OutputStream outStream) {
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        try {
			String tagId = request.getParamMap().get("tagId");
			// This fixed time is only printed; the device manager is asked with 0.
			String readingtime = "1970-01-01 00:00:00";
			System.out.println(tagId + " - " + readingtime);
			String filePath = this.simpleHttpServer.getDeviceManager().getReading(tagId,0);
	        // A path ending in "json" gets the JSON header; anything else, such as a .tar file, is
	        // sent as application/octet-stream.
	        if (filePath.endsWith("json"))
	        	outStream.write(RESPONSEHEADER.getBytes("UTF-8"));
	        else 
	        	outStream.write("HTTP/1.1 200 OK\r\nAccess-Control-Allow-Origin: *\r\nContent-type:application/octet-stream\r\n\r\n".getBytes("UTF-8"));	        
	        FileInputStream inStream = new FileInputStream(new File(filePath));
	        // Copies in 4096-byte chunks until read returns -1, so files of any size are streamed
	        // without loading them whole.
	        while ((bytesRead = inStream.read(buffer)) != -1) {
	            outStream.write(buffer, 0, bytesRead);
	        }
	        inStream.close();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
			try {
				// Closes the field stream, which is the same stream run passed in, so the response
				// ends even when the copy fails partway.
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	
	private void getRabens(ServerAction request, OutputStream outStream, boolean json) {
		String filePath = null;
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        try {
	        if (json) {
	        	outStream.write(RESPONSEHEADER.getBytes("UTF-8"));
	        	filePath = "reading.json";
	        	
	        } else {
	        	outStream.write("HTTP/1.1 200 OK\r\nAccess-Control-Allow-Origin: *\r\nContent-type:application/octet-stream\r\n\r\n".getBytes("UTF-8"));	        
	        	filePath = "reading.tar";
	        }
	        FileInputStream inStream = new FileInputStream(new File(filePath));
	        while ((bytesRead = inStream.read(buffer)) != -1) {
	            outStream.write(buffer, 0, bytesRead);
	        }
	        inStream.close();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}

	private String writeAsset(ServerAction request) {
		JSONObject obj = null;
		JSONParser parser = new JSONParser();
		try {
			// CONTENT must be a JSON object; the parsed object is only printed before ASSETRECVOK
			// is returned.
			obj = (JSONObject)parser.parse(request.getParamMap().get("CONTENT"));
			System.err.println(obj.toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return "ERRORASSETRECV";
		}
		return "ASSETRECVOK";
	}
	
	private String removeAsset(ServerAction request) {
		JSONObject obj = null;
		JSONParser parser = new JSONParser();
		try {
			// Unlike writeAsset, this parses the raw parameter string rather than the CONTENT
			// value.
			obj = (JSONObject)parser.parse(request.getParams());
			System.err.println(obj.toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return "NOK";
		}
		return "OK";
	}

	private String writeSth(ServerAction request) {
		JSONObject ret = null;
		DeviceManager dm = simpleHttpServer.getDeviceManager();
		try {
			// newValue and toFile come from the request parameters; if the device manager throws,
			// the reply is a JSON object whose ERR entry names the target file.
			ret = dm.writeSth(request.getParamMap().get("newValue"), request.getParamMap().get("toFile"));
		} catch (Exception e) {
			if (ret == null)
				ret = new JSONObject();
			ret.put("ERR", "Could not write newValue to file " + request.getParamMap().get("toFile"));
			e.printStackTrace();
		}
		return ret.toJSONString();
	}

	private String checkDevice() {
		return "NOPINGRESPONSE";
	}

	private String canConnectDevice() {
		// Maps the device manager's boolean onto the two reply strings the client checks for.
		return (simpleHttpServer.getDeviceManager().canConnect())?"OK":"NODEVICECONNECTION";
	}
	
	private String disconnectFromDevice() {
		return simpleHttpServer.getDeviceManager().disconnectFromDevice();
	}

	private String getConfig() {
		return simpleHttpServer.getDeviceManager().getConfig();
	}
	
	private String getControllerVersion() {
		JSONObject obj = new JSONObject();
		try {
			// The reply has the form {"controllerVersion": value} using the server's static
			// version.
			obj.put("controllerVersion", SimpleHttpServer.ControllerVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj.toJSONString();
	}

	private String getTree() {
		return simpleHttpServer.getDeviceManager().getTree();
	}

	private String getWave() {
		return simpleHttpServer.getDeviceManager().getAllWave();
	}
	
	private String delTree() {
		return simpleHttpServer.getDeviceManager().delTree();
	}
	
	private String delSurveys() {
		return simpleHttpServer.getDeviceManager().delSurveys();
	}

	private String setTree(ServerAction request) {
		long ini = System.currentTimeMillis();
		JSONArray array = null;
		JSONParser parser = new JSONParser();
		try {
			// CONTENT must be a JSON array; a parse failure answers ERRORASSETRECV without
			// touching the device manager.
			array = (JSONArray)parser.parse(request.getParamMap().get("CONTENT"));
		} catch (ParseException e) {
			e.printStackTrace();
			return "ERRORASSETRECV";
		} 
		String ret = simpleHttpServer.getDeviceManager().setTree(array);
		// Elapsed milliseconds become seconds, so 1500 ms prints as 1.500000.
		double diff = (System.currentTimeMillis() - ini)/1000.0;
		System.out.format("setTree done in %f seconds\n",diff);
		return ret;
	}
	
	private String setSurvey(ServerAction request) {
		long ini = System.currentTimeMillis();
		JSONParser parser = new JSONParser();
		JSONArray array = null;
		try {
			// Same contract as setTree: a JSON array in CONTENT, ERRORASSETRECV on a parse
			// failure, and the time taken is printed.
			array = (JSONArray)parser.parse(request.getParamMap().get("CONTENT"));
		} catch (ParseException e) {
			e.printStackTrace();
			return "ERRORASSETRECV";
		} 
		String ret = simpleHttpServer.getDeviceManager().setSurvey(array);
		double diff = (System.currentTimeMillis() - ini)/1000.0;
		System.out.format("setSurvey done in %f seconds\n",diff);
		return ret;
	}
	
	private String getSurvey() {
		return simpleHttpServer.getDeviceManager().getSurvey();
	}
	
	private String getHardwareCode() {
		return simpleHttpServer.getDeviceManager().getHardwareCode();
	}
	
	private String checkLicence(ServerAction request) {
		try {
			JSONParser parser = new JSONParser();
			parser.parse(request.getParamMap().get("CONTENT"));
			// The parsed CONTENT object is passed to the device manager, whose string is the
			// reply.
			JSONObject json = (JSONObject)parser.parse(request.getParamMap().get("CONTENT"));
			return simpleHttpServer.getDeviceManager().checkLicence(json);
		} catch (ParseException e) {
			e.printStackTrace();
			return "ERRORASSETRECV";
		} 
	}
	
	private String setSDT340DateTime(ServerAction request) {
		Date date = new Date(0);
		String ret = "KO";
		try {
			// The date parameter is epoch milliseconds, so "86400000" gives one day after
			// 1970-01-01 UTC; a missing or non-numeric value throws and answers ERRORASSETRECV.
			date = new Date(Long.valueOf(request.getParamMap().get("date")));
			// OK only when the device manager reports success, otherwise KO.
			if (simpleHttpServer.getDeviceManager().set340DateTime(date))
				ret = "OK";
		} catch (Exception e) {
			e.printStackTrace();
			return "ERRORASSETRECV";
		} 
		return ret;
	}

	
	private String updateTree(ServerAction request) {
		JSONObject obj = null;
		JSONArray array = null;
		JSONParser parser = new JSONParser();
		try {
			// CONTENT must be a JSON object whose "item" entry holds the array sent to the device
			// manager.
			obj = (JSONObject)parser.parse(request.getParamMap().get("CONTENT"));
			array = (JSONArray)obj.get("item");
		} catch (ParseException e) {
			e.printStackTrace();
			return "ERRORASSETRECV";
		} 
		return simpleHttpServer.getDeviceManager().updateTree(array);
	}

	private String devicesList() {
		return simpleHttpServer.getDeviceManager().getDevicesList();
	}

	@SuppressWarnings("unchecked")
	private ServerAction parseHeader() {
		ServerAction ret = null;
		String verb = this.headerFields.get("VERB");
		if (verb == null)
			return null;
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>> Processing "+this.headerFields.get("URLPATH"));
		
		switch (verb) {
		case "GET":
			// For GET the action name is the text before the first "?", for example "/x" from
			// "/x?a=1", while the whole string including the query is passed on for parameters;
			// Pattern.quote is needed because "?" is special in a regex.
			ret = ServerAction.createServerAction(this.headerFields.get("GET").split(Pattern.quote("?"))[0],this.headerFields.get("GET"));
			break;
		case "POST":
			// For POST the path names the action and the request body supplies the parameters.
			ret = ServerAction.createServerAction(this.headerFields.get("POST"),this.headerFields.get("CONTENT"));
			break;

		}
		return ret;
	}

}
