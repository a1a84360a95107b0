/*
 * Turns a request path and its raw parameter string into a ServerAction holding an ACTION value
 * and, for some actions, a parsed parameter map. createServerAction matches the path against the
 * ActionPath constants and picks a constructor; the two-argument constructor stores the params and
 * immediately runs parseParams, which dispatches on the action. Some actions keep the whole string
 * under the key "CONTENT", while others split it on "&" and "=" into named keys. An unmatched path
 * yields null instead of an object.
 */
package com.lordalio.action;

import java.util.HashMap;

public class ServerAction {

	private ACTION action;
	private String params;
	/**
	 * Built once in the constructor and never recomputed; stays null for the one-argument
	 * constructor, for null params, and for actions with no case in parseParams (REMOVEASSET,
	 * DELTREE, DELSURVEYS), which still keep the raw string in params.
	 */
	private HashMap<String, String> paramMap;

	public ServerAction(ACTION action) {
		this.action = action;
	}

	public ServerAction(ACTION action, String params) {
		this.action = action;
		this.params = params;
		// parseParams reads both action and params, so both must be assigned before this call.
		this.paramMap = parseParams();
	}

	/**
	 * Null params return null before the switch, so the helpers below can assume params is
	 * non-null.
	 */
	private HashMap<String, String> parseParams() {

		if (this.params == null) {
			return null;
		}

		switch (action) {

		case SENDDOWNLOADURL:

			return parseParamsUrl();
		case GETREADING:

			return parseParamsReading();

		case WRITESTH:

			return parseParamsWrite();

		case WRITEASSET:

			return parseParamsWriteAsset();

		case SETTREE:

			return parseParamsTree();

		case UPDATETREE:

			return parseParamsTree();

		case DISCONNECTFROMDEVICE:

			return disconnectFromDevice();

		case SETSURVEY:

			return parseParamsTree();
			
			
		case SET340DATETIME:

			return set340DateTime();
			
		case CHECKLICENCE:
			
			return parseParamsCheckLicence();

		default:
			return null;
		}

	}

	/**
	 * Keeps only the text after the first "=" of the first "&"-separated pair, without checking
	 * that pair's key name; "date=X&other=1" gives {date=X}, and "date=a=b" gives {date=a}. A
	 * first pair with no "=" throws ArrayIndexOutOfBoundsException.
	 */
	private HashMap<String, String> set340DateTime() {

		HashMap<String, String> pMap = new HashMap<String, String>();
		
		String[] pars = params.split("&");
		
		String[] dates = pars[0].split("=");
		pMap.put("date", dates[1]);
		
		
		return pMap;

	}

	private HashMap<String, String> disconnectFromDevice() {
		
		HashMap<String, String> pMap = new HashMap<String, String>();
		pMap.put("CONTENT", params);
		return pMap;
	}

	private HashMap<String, String> parseParamsUrl() {
		HashMap<String, String> pMap = new HashMap<String, String>();
		pMap.put("CONTENT", params);
		return pMap;
	}

	/**
	 * Values are taken by position, not by key name: "tagId=7&readingsNumber=3" gives {tagId=7,
	 * readingsNumber=3}, and swapping the pairs would swap the values. Fewer than two pairs, or a
	 * pair without "=", throws ArrayIndexOutOfBoundsException.
	 */
	private HashMap<String, String> parseParamsReading() {
		HashMap<String, String> pMap = new HashMap<String, String>();
		String[] pars = this.params.split("&");
		String[] tagId = pars[0].split("=");
		pMap.put("tagId", tagId[1]);
		String[] readingsNumber = pars[1].split("=");
		pMap.put("readingsNumber", readingsNumber[1]);
		return pMap;
	}

	private HashMap<String, String> parseParamsWriteAsset() {

		HashMap<String, String> pMap = new HashMap<String, String>();
		pMap.put("CONTENT", params);
		return pMap;
	}

	/**
	 * Same positional parsing as parseParamsReading: the first pair's value becomes newValue and
	 * the second's becomes toFile, so "newValue=5&toFile=cfg" gives {newValue=5, toFile=cfg}.
	 */
	private HashMap<String, String> parseParamsWrite() {
		HashMap<String, String> pMap = new HashMap<String, String>();
		String[] pars = this.params.split("&");
		String[] newValueParts = pars[0].split("=");
		pMap.put("newValue", newValueParts[1]);

		String[] toFileParts = pars[1].split("=");
		pMap.put("toFile", toFileParts[1]);
		return pMap;
	}

	/**
	 * Shared by SETTREE, UPDATETREE and SETSURVEY; the string is stored unsplit, so any "&" or "="
	 * inside it is left for the consumer of CONTENT.
	 */
	private HashMap<String, String> parseParamsTree() {
		HashMap<String, String> pMap = new HashMap<String, String>();
		pMap.put("CONTENT", params);
		return pMap;
	}
	
	private HashMap<String, String> parseParamsCheckLicence() {
		
		HashMap<String, String> pMap = new HashMap<String, String>();
		pMap.put("CONTENT", params);
		return pMap;
		
	}

	public ACTION getAction() {
		return action;
	}

	public String getParams() {
		return params;
	}

	public HashMap<String, String> getParamMap() {
		return paramMap;
	}

	/**
	 * Each ActionPath constant has a case here. Only the cases that pass params on keep them; for
	 * the others, any given params are dropped and paramMap stays null. A String switch on a null
	 * action throws NullPointerException, and a path with no case returns null.
	 */
	public static ServerAction createServerAction(String action, String params) {

	
		switch (action) {

		case ActionPath.controllerRunning:
			return new ServerAction(ACTION.CONTROLLER_RUNNING);

		case ActionPath.getConnectedDevices:
			
			return new ServerAction(ACTION.GETCONNECTEDDEVICES);

		case ActionPath.sendDownloadURL:
			return new ServerAction(ACTION.SENDDOWNLOADURL, params);

		case ActionPath.getDownloadStatus:
			return new ServerAction(ACTION.GETDOWNLOADSTATUS);

		case ActionPath.getUpdateStatus:
			return new ServerAction(ACTION.GETUPDATESTATUS);

		case ActionPath.getReading:
			return new ServerAction(ACTION.GETREADING, params);

		case ActionPath.haveDevice:
			return new ServerAction(ACTION.HAVE_DEVICE);

		case ActionPath.canConnect:
			return new ServerAction(ACTION.CANCONNECT);

		case ActionPath.getConfig:
			return new ServerAction(ACTION.GETCONFIG);

		case ActionPath.writeSth:
			return new ServerAction(ACTION.WRITESTH, params);

		case ActionPath.writeAsset:
			return new ServerAction(ACTION.WRITEASSET, params);

		case ActionPath.removeAsset:
			return new ServerAction(ACTION.REMOVEASSET, params);

		case ActionPath.getTree:
			
			return new ServerAction(ACTION.GETTREE);
		case ActionPath.getWave:
			
			
			return new ServerAction(ACTION.GETWAVE);

		case ActionPath.delTree:
			return new ServerAction(ACTION.DELTREE, params);

		case ActionPath.setTree:
			return new ServerAction(ACTION.SETTREE, params);

		case ActionPath.updateTree:
			return new ServerAction(ACTION.UPDATETREE, params);

		case ActionPath.disconnectFromDevice:
			return new ServerAction(ACTION.DISCONNECTFROMDEVICE, params);

		case ActionPath.setSurvey:
			return new ServerAction(ACTION.SETSURVEY, params);
			
		case ActionPath.controllerVersion:
			return new ServerAction(ACTION.CONTROLLER_VERSION);
			
			
		case ActionPath.delSurveys:
			
			return new ServerAction(ACTION.DELSURVEYS,params);
			
		case ActionPath.set340DateTime:
			
			return new ServerAction(ACTION.SET340DATETIME,params);
			
		case ActionPath.getSurvey:
			
			return new ServerAction(ACTION.GETSURVEY);
			
		case  ActionPath.getHardwareCode:
			
			return new ServerAction(ACTION.GETHARDWARECODE);
			
		case ActionPath.checkLicence:
				
			return new ServerAction(ACTION.CHECKLICENCE, params);

		default:
			break;
		}

		return null;
	}

	/**
	 * Each value is used as a case label above, so these must stay compile-time constants.
	 * Matching is exact and case-sensitive, so the caller must pass the path with its leading "/".
	 */
	public static class ActionPath {
		
		public static final String  	controllerRunning		=			"/controllerRunning";
		public static final String		controllerVersion      	=			"/controllerVersion";
		public static final String		getConnectedDevices		=			"/getConnectedDevices";
		public static final String		sendDownloadURL			=			"/sendDownloadURL";
		public static final String		getDownloadStatus		=			"/getDownloadStatus";
		public static final String		getUpdateStatus			=   		"/getUpdateStatus";
		public static final String		getReading				=			"/getReading";
		public static final String		haveDevice				=			"/haveDevice";
		public static final String		canConnect				=   		"/canConnect";
		public static final String		getConfig				=			"/getConfig";
		public static final String		writeSth				=			"/writeSth";
		public static final String		writeAsset				=			"/writeAsset";
		public static final String		removeAsset				=   		"/removeAsset";
		public static final String		getTree					=			"/getTree";
		public static final String		getWave       			=			"/getWave";
		public static final String		setTree					=			"/setTree";
		public static final String		delTree					=			"/delTree";
		public static final String		updateTree				=			"/updateTree";
		public static final String		disconnectFromDevice    =			"/disconnectFromDevice";
		public static final String		setSurvey				=			"/setSurvey";
		public static final String		delSurveys				=	 		"/delSurveys";
		public static final String		set340DateTime			=	 		"/set340DateTime";
		public static final String		getSurvey				=   		"/getSurvey";
		public static final String		getHardwareCode			=	 		"/getHardwareCode" ;
		public static final String      checkLicence			=			"/checkLicence";

	}
	
	public static class ServerActionResponse {

		public static final String OK = "OK";
		public static final String NOPINGRESPONSE = "NOPINGRESPONSE";
		public static final String NODEVICECONNECTION = "NODEVICECONNECTION";
		public static final String ERRORASSETRECV = "ERRORASSETRECV";
		public static final String ASSETRECVOK = "ASSETRECVOK";
		public static final String NOK = "NOK";

	}

	/**
	 * Adding an action needs a value here, a path constant in ActionPath and a case in
	 * createServerAction, plus a case in parseParams if its params should be split into paramMap.
	 */
	public enum ACTION {

		CONTROLLER_RUNNING,
		GETCONNECTEDDEVICES, 
		SENDDOWNLOADURL, 
		GETDOWNLOADSTATUS, 
		GETUPDATESTATUS, 
		GETREADING, 
		HAVE_DEVICE,
		CANCONNECT,
		GETCONFIG, 
		WRITESTH, 
		WRITEASSET, 
		REMOVEASSET, 
		GETTREE,
		GETWAVE, 
		DELTREE,
		SETTREE,
		UPDATETREE,
		DISCONNECTFROMDEVICE, 
		SETSURVEY,
		CONTROLLER_VERSION,
		DELSURVEYS,
		SET340DATETIME,
		GETSURVEY,
		GETHARDWARECODE,
		CHECKLICENCE;

	}
}
