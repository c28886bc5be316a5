package com.ge.folders.thinapi.folderevents;

import com.ge.folders.thinapi.folderevents.interfaces.FolderEvent;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.Transform;

/**
 * FolderEvent_Impl implements the FolderEvent interface, a common interface
 * for all events used by other classes. The Methods in this class are to
 * Set the response type of the folder operation, namely Success / Failure.
 * Set an error message
 * Set the error code so that the caller can deal into it.
 */
public class FolderEvent_Impl implements FolderEvent{

   //SUID
   public static final long serialVersionUID=1000001L;

   /**
    * Being static, the logger is not written out with the event when it is sent through an object
    * stream.
    */
   static Logger logger = Logger.getLogger(FolderEvent_Impl.class);

   //	------ PROTECTED PROPERTIES -----------------------------

   protected String xmlMessage;

   protected int serverId;

   protected String userId;

   protected String applicationId;

   protected String applicationPassword;

   protected String responseStatus;

   protected String responseText;

   /**
    * Zero is the default and is reported by responseAsXML as no code at all.
    */
   protected int errorCode;

   protected String errorMessage;

   protected String ExtendedResponse;

   /**
    * Sets only the request fields. The response status, texts and error code keep whatever values
    * they already hold.
    */
   public void initializer(String xmlMessage, int serverId, String userId,
         String applicationId, String applicationPassword) {
      this.xmlMessage = xmlMessage;
      this.serverId = serverId;
      this.userId = userId;
      this.applicationId = applicationId;
      this.applicationPassword = applicationPassword;
   }

   /**
    * @return Returns the xmlMessage.
    */
   public String getXmlMessage() {
      return xmlMessage;
   }

   /**
    * @param xmlMessage
    *           The xmlMessage to set.
    */
   public void setXmlMessage(String xmlMessage) {
      this.xmlMessage = xmlMessage;
   }

   /**
    * @return Returns the serverId.
    */
   public int getServerId() {
      return serverId;
   }

   /**
    * @param serverId
    *           The serverId to set.
    */
   public void setServerId(int serverId) {
      this.serverId = serverId;
   }

   /**
    * @return Returns the userId.
    */
   public String getUserId() {
      return userId;
   }

   /**
    * @param userId
    *           The userId to set.
    */
   public void setUserId(String userId) {
      this.userId = userId;
   }

   /**
    * @return Returns the applicationId.
    */
   public String getApplicationId() {
      return applicationId;
   }

   /**
    * @param applicationId
    *           The applicationId to set.
    */
   public void setApplicationId(String applicationId) {
      this.applicationId = applicationId;
   }

   /**
    * @return Returns the applicationPassword.
    */
   public String getApplicationPassword() {
      return applicationPassword;
   }

   /**
    * @param applicationPassword
    *           The applicationPassword to set.
    */
   public void setApplicationPassword(String applicationPassword) {
      this.applicationPassword = applicationPassword;
   }

   /**
    *sets the Response status, this can be Success / Failure
    *@param responseStatus The Status of the transaction
    */
   public void setResponseStatus(String responseStatus) {
      this.responseStatus = responseStatus;
   }

   /**
    *gets the response status, this can be Success / Failure
    */
   public String getResponseStatus() {
      return (responseStatus);
   }

   /**
    *set the response text corresponding to the response generated
    */
   public void setResponseText(String responseText) {
      this.responseText = responseText;
   }

   /**
    *get the response text corresponding to the response generated
    */
   public String getResponseText() {
      return (responseText);
   }

   /**
    *set the error code last generated
    */
   public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
   }

   /**
    *get the error code last generated
    */
   public int getErrorCode() {
      return (errorCode);
   }

   /**
    *set the error message. For a corresponding error code.
    */
   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   /**
    *get the error message.
    */
   public String getErrorMessage() {
      return (errorMessage);
   }

   /**
    * get Extended Response string
    * @return responseString The response String
    */
   public String getExtendedResponse() {
      return ExtendedResponse;
   }

   /**
    * set Extended Response string
    * @param extendedResponse The Extended response of the transaction
    */
   public void setExtendedResponse(String extendedResponse) {
      ExtendedResponse = extendedResponse;
   }

   /**
    * Builds the XML result, with the texts escaped; UPLOAD and DOWNLOAD statuses are returned as is.
    */
   public String responseAsXML() {
      StringBuffer xml = null;
      // An UPLOAD or DOWNLOAD status, matched in any case, is returned alone, as stored, instead
      // of an XML document. Callers of this method therefore receive either a bare word or a full
      // document.
      if (responseStatus != null && (responseStatus.equalsIgnoreCase("UPLOAD")
            || responseStatus.equalsIgnoreCase("DOWNLOAD"))) {
         return responseStatus;
      }
      xml = new StringBuffer();
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      xml.append("<RESULT>");

      xml.append("<RESPONSE_STATUS>");
      // The status is written unescaped. The text fields below go through escapeTags, so markup
      // characters in them stay inside their elements.
      xml.append((responseStatus != null ? responseStatus : ""));
      xml.append("</RESPONSE_STATUS>");

      xml.append("<RESPONSE_TEXT>");
      xml.append((responseText != null ? Transform.escapeTags(responseText) : ""));
      xml.append("</RESPONSE_TEXT>");

      xml.append("<EXTENDED_RESPONSE>");
      xml.append((ExtendedResponse != null ? Transform.escapeTags(ExtendedResponse)
            : ""));
      xml.append("</EXTENDED_RESPONSE>");

      xml.append("<ERROR_CODE>");
      // A code of 0 gives an empty element, so 0 and a code never set look the same. A code of 12
      // gives <ERROR_CODE>12</ERROR_CODE>.
      xml.append((errorCode != 0 ? String.valueOf(errorCode)
            : ""));
      xml.append("</ERROR_CODE>");

      xml.append("<ERROR_MESSAGE>");
      xml.append((errorMessage != null ? Transform.escapeTags(errorMessage) : ""));
      xml.append("</ERROR_MESSAGE>");

      xml.append("</RESULT>");
      return (xml.toString());
   }
}
