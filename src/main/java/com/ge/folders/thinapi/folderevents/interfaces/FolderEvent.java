/*
 * Defines a serializable event that carries an incoming XML message with the server id, user id
 * and application id and password it arrived with. It also holds the response fields set after
 * handling: a status, response text, an error code and an error message. initializer supplies the
 * five request values in one call, and responseAsXML returns the response as XML text.
 */
package com.ge.folders.thinapi.folderevents.interfaces;

import java.io.Serializable;

public interface FolderEvent extends Serializable {
	public final long serialVersionUID = 1000001L;
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILURE = "FAILURE";
	public static final String WARNING = "WARNING";
	/**
	 * Transfer direction names, paired with the numeric codes uploadFile and downloadFile below.
	 */
	public final static String UPLOAD = "UPLOAD";
	public final static String DOWNLOAD = "DOWNLOAD";
	public final static int uploadFile = 4001;
	public final static int downloadFile = 4002;

	/**
	 * Numeric codes for error, success and warning outcomes, separate from the request and
	 * response codes that follow.
	 */
	public final static int Errorevent = 2240;
	public final static int Successevent = 2241;
	public final static int Warningevent = 2242;
	public final static int Request = 1001;
	public final static int Response = 1002;
	
	
	public void setXmlMessage(String xmlMessage);
	
	public String getXmlMessage();
	
	public void setServerId(int serverId);
	
	public int getServerId();
	
	public void setUserId(String userId);
	
	public String getUserId();
	
	public void setApplicationId(String applicationId);
	
	public String getApplicationId();
	
	public void setApplicationPassword(String applicationPassword);
	
	public String getApplicationPassword();
	
	
	/**
	 * This method allows you set the response's status.
	 * You can use the predefined values SUCCESS, FAILURE, WARNING
	 * or any other string.
	 *
	 * @param status String
	 */
	public void setResponseStatus(String status);
	
	
	/**
	 * This method allows you to get the response's status.
	 *
	 * @return String
	 */
	public String getResponseStatus();
	
	public void setResponseText(String responseText);
	
	public String getResponseText();
	
	public void setErrorCode(int errorCode);
	
	public int getErrorCode();
	
	public void setErrorMessage(String errorMessage);
	
	public String getErrorMessage();
	
	/**
	 * Takes the same five request values as the matching setters, in one call.
	 */
	public void initializer(String xmlMessage,int serverId,String userId,
						    String applicationId,String applicationPassword);
	
	public String responseAsXML();

}
