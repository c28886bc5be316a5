package com.ge.folders.thinapi.client;

import com.ge.folders.thinapi.folderevents.interfaces.FolderEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Base64;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * GEFoldersUtils provides an implementation for methods used by other
 * components of the Thin API and is used by other classes. GEFolders is used by
 * the Thin API client.
 */
public class GEFoldersUtils {

	private GEFoldersUtils() {
	}

	static Logger objLogger = null;

	public static String strFoldersApi = "LibFoldersAPI";
	public static String strConfigFile = "LibAPIConfig.ini";
	public static String strAPIConfigFilepath = null;
	public static String strKey = "CHANGE_ME_16BYTE"; // 128 bit key
	public static String strEncDecStandard = "AES";

	public static int socketRCVBufSize = 1048576;
	public static int socketSNDBufSize = 1048576;

	private static GEFoldersUtils instance = null;

	public static GEFoldersUtils getInstance() {
		if (instance == null) {
			instance = new GEFoldersUtils();
		}
		return instance;
	}

	// Port Number where the GEFolders API server will be running
	public static int serverSocketPort = 7727;
	// Socket Timeout Default value
	public static int socketTimeOut = 0;

	static {
		// The logger is set before any lookup because getConfigFilePath logs a missing bundle or
		// key through it. This block also relies on strFoldersApi being initialized above it.
		objLogger = Logger.getLogger(GEFoldersUtils.class);
		String log4jlocation = getConfigFilePath("log4jLocation");
		// Configure the logger only if the property is configured
		if (log4jlocation != null) {
			PropertyConfigurator.configure(log4jlocation);
		}
		strAPIConfigFilepath = getConfigFilePath("apiconfigfilelocation");
	}

	/**
	 * Get the Config File location
	 * 
	 * @return configfilepath
	 */
	public static String getConfigFilePath(String envVariable) {
		String configfilepath = null;
		ResourceBundle rb = null;
		try {
			rb = ResourceBundle.getBundle(strFoldersApi);
			configfilepath = rb.getString(envVariable.trim());
		} catch (MissingResourceException mre) {
			configfilepath = null;
			objLogger.error(mre);
		} finally {
			rb = null;
		}
		return configfilepath;
	}

	/**
	 * Set the socket time out
	 */
	public static void setSocketTimeout() {
		try {
			// A missing property passes null to parseInt, which throws NumberFormatException. A
			// missing or malformed value therefore gives 0, meaning no read timeout.
			socketTimeOut = Integer.parseInt(getConfigFilePath("socketTimeout"));
		} catch (NumberFormatException ne) {
			socketTimeOut = 0;
			objLogger.error(ne);
		}
	}

	/**
	 * 
	 * Check the existence of config data for the appid and password provided.
	 * appidparam is the Application ID passwdparam is the Application Password
	 * stringvalues[0] is the Application ID stringvalues[1] is the Application
	 * Password stringvalues[2] is the Server URL stringvalues[3] is the Server
	 * ID
	 */
	public static String[] readConfigFile(String appidparam, String passwdparam) {
		// The result holds seven values; indexes 4 to 6 are the section name, mount id and
		// description, blank when defaults are used. The result is null when nothing matches or
		// the file cannot be read.
		objLogger.debug("Starting execution of readConfigFile method");
		BufferedReader confbufferead = null;
		File configfile = null;
		String[] stringvalues = null;
		String strDefaultServerURL = null;
		String strDefaultServerID = null;
		try {
			objLogger.debug("strAPIConfigFilepath-->" + strAPIConfigFilepath);
			configfile = new File(strAPIConfigFilepath, strConfigFile);
			confbufferead = new BufferedReader(new FileReader(configfile));
			String confString = null;
			// Reading from the configuration file
			while ((confString = confbufferead.readLine()) != null) {
				if (confString.trim().equals("")) {
					continue;
				}
				// A header must start with "[" and end with "]" with no surrounding spaces.
				// readAppEntry reads the section's lines from this same reader up to the next
				// blank line, so only lines outside sections are checked for defaults.
				if (confString.startsWith("[") && confString.endsWith("]")) {
					stringvalues = readAppEntry(confbufferead, confString,
							appidparam, passwdparam);
					// readAppEntry returns either null or a seven-element array, so any non-null
					// result is a match and the search stops at the first matching section.
					if (stringvalues != null && stringvalues.length > 4) {
						// API Server details found
						break;
					}
				} else if (confString.toLowerCase().startsWith(
						"defaultserverurl")) {
					// Keys match by case-insensitive prefix, and the value is everything after the
					// first "=", untrimmed. "DefaultServerURL= host" gives " host", and a line
					// with no "=" gives the whole line.
					strDefaultServerURL = confString.substring(confString
							.indexOf("=") + 1);
				} else if (confString.toLowerCase()
						.startsWith("defaultserverid")) {
					strDefaultServerID = confString.substring(confString
							.indexOf("=") + 1);
				}
			}

			// The defaults apply only when no section matched and both values are non-blank.
			if (stringvalues == null
					&& (strDefaultServerURL != null && strDefaultServerID != null)
					&& (strDefaultServerURL.trim().length() > 0 && strDefaultServerID
							.trim().length() > 0)) {
				stringvalues = new String[7];
				// Assign the Thin API User's parameters
				stringvalues[0] = appidparam;
				stringvalues[1] = passwdparam;
				stringvalues[2] = strDefaultServerURL;
				stringvalues[3] = strDefaultServerID;
				// blanking other details
				stringvalues[4] = "";
				stringvalues[5] = "";
				stringvalues[6] = "";
				objLogger.debug("Login using default api server parameters @@@@@");
			}

		} catch (FileNotFoundException fne) {
			objLogger.error(fne);
			stringvalues = null;
		} catch (Exception ioe) {
			objLogger.error(ioe);
			stringvalues = null;
		} finally {
			// Closing the Buffered Reader.
			try {
				if (confbufferead != null) {
					confbufferead.close();
					confbufferead = null;
				}
				configfile = null;
			} catch (IOException ioexception) {
				confbufferead = null;
				configfile = null;
			}
		}
		objLogger.debug("Ending execution of readConfigFile method");
		// stringvalues[0] is the Application Id
		// stringvalues[1] is the Application Password
		// stringvalues[2] is the Server URL
		// stringvalues[3] is the Server Id
		return stringvalues;
	}

	/**
	 * 
	 * readAppEntry method reads the Configuration file and returns the API
	 * Server parameters as an array all the encrypted values are decrypted
	 * here.
	 */
	public static String[] readAppEntry(BufferedReader br, String appName,
			String appidparam, String passwdparam) {
		String[] stringvalues = new String[7];
		try {
			String strLine = null;
			stringvalues[4] = appName.substring(appName.indexOf("[") + 1,
					appName.indexOf("]"));
			// Reading stops at the first blank line or at end of file, and a repeated key
			// overwrites the earlier value.
			while ((strLine = br.readLine()) != null) {
				if (strLine == null || strLine.trim().equals("")) {
					break;
				} else if (strLine.toLowerCase().startsWith("applicationid")) {
					stringvalues[0] = decrypt(strLine.substring(strLine
							.indexOf("=") + 1));
				} else if (strLine.toLowerCase().startsWith("apppasswd")) {
					stringvalues[1] = decrypt(strLine.substring(strLine
							.indexOf("=") + 1));
				} else if (strLine.toLowerCase().startsWith("serverurl")) {
					stringvalues[2] = strLine.substring(strLine.indexOf("=") + 1);
				} else if (strLine.toLowerCase().startsWith("serverid")) {
					stringvalues[3] = strLine.substring(strLine.indexOf("=") + 1);
				} else if (strLine.toLowerCase().startsWith("mountid")) {
					stringvalues[5] = strLine.substring(strLine.indexOf("=") + 1);
				} else if (strLine.toLowerCase()
						.startsWith("appdescription")) {
					stringvalues[6] = strLine.substring(strLine.indexOf("=") + 1);
				}
			}
			// If applicationid is absent or fails to decrypt, index 0 is null, and the
			// NullPointerException is caught below as no match. A match also needs serverurl and
			// serverid.
			if (stringvalues[0].equals(appidparam)
					&& stringvalues[1].equals(passwdparam)) {
				if (stringvalues[2] != null && stringvalues[3] != null) {
					objLogger.debug("Login Successful @@@@@@@@@@");
				} else {
					stringvalues = null;
				}
			} else {
				stringvalues = null;
			}
		} catch (FileNotFoundException fne) {
			objLogger.error(fne);
			stringvalues = null;
		} catch (Exception ioe) {
			objLogger.error(ioe);
			stringvalues = null;
		}
		return stringvalues;
	}

	/**
	 * Encrypt the configuration details so that they are not visible as simple
	 * text.
	 */

	public static String encrypt(String enctext) {
		String returnString = null;
		byte[] raw = null;
		SecretKeySpec skeySpec = null;
		Cipher cipher = null;
		Base64.Encoder b64encode = Base64.getEncoder();
		try {
			// The key bytes use the platform default charset and must number 16, 24 or 32 for AES.
			// Any other length makes init fail, and null is returned.
			raw = strKey.getBytes();
			skeySpec = new SecretKeySpec(raw, strEncDecStandard);
			cipher = Cipher.getInstance(strEncDecStandard + "/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			returnString = b64encode.encodeToString(cipher.doFinal(enctext.getBytes()));
		} catch (Exception ee) {
			objLogger.error(ee);
		} finally {
			b64encode = null;
			raw = null;
			skeySpec = null;
			cipher = null;
		}
		return returnString;
	}

	/**
	 * Decrypts the encrypted simple strings.
	 */

	public static String decrypt(String dectext) {
		String returnString = null;
		byte[] raw = null;
		SecretKeySpec skeySpec = null;
		Cipher cipher = null;
		// The MIME decoder accepts line-wrapped input and skips characters outside the Base64
		// alphabet, and it still decodes the unwrapped output of encrypt.
		Base64.Decoder b64decode = Base64.getMimeDecoder();
		try {
			raw = strKey.getBytes();
			skeySpec = new SecretKeySpec(raw, strEncDecStandard);
			cipher = Cipher.getInstance(strEncDecStandard + "/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			returnString = new String(cipher.doFinal(b64decode
 .decode(dectext)));
		} catch (Exception ee) {
			objLogger.error(ee);
		} finally {
			b64decode = null;
			raw = null;
			skeySpec = null;
			cipher = null;
		}
		return returnString;
	}

	/**
	 * getConnection method returns an array of Objects. obj[0] is
	 * "SUCCESS/FAILURE" obj[1] is either ObjectInputStream if SUCCESS is the
	 * value or an error message is returned if the obj[0] is FAILURE obj[2] is
	 * either ObjectOutputStream if SUCCESS is the value or the exception text
	 * is returned if the obj[0] is FAILURE
	 */
	public static Object[] getConnection(String serveraddress) {
		objLogger.debug("Starting execution of getConnection method");
		Socket socket = null;
		ObjectOutputStream Objout = null;
		ObjectInputStream Objin = null;
		Object[] obj = new Object[3];
		SocketAddress inetAddress = null;

		try {
			socket = new Socket();
			// Buffer sizes are set before connect, since a receive buffer above 64 KB only affects
			// TCP window scaling when set before connecting.
			socket.setSendBufferSize(socketSNDBufSize);
			socket.setReceiveBufferSize(socketRCVBufSize);
			inetAddress = new InetSocketAddress(serveraddress, serverSocketPort);
			socket.connect(inetAddress);
			// The timeout is re-read on every connection and is given in seconds, so 30 becomes
			// 30000 ms.
			setSocketTimeout();
			if (socketTimeOut > 0) {
				int timeOutMillis = socketTimeOut * 1000;
				objLogger.debug("socketTimeOut-->" + timeOutMillis);
				socket.setSoTimeout(timeOutMillis);
			}
			// The output stream is created first because the ObjectInputStream constructor blocks
			// until it reads the peer's stream header. If both ends opened input first, each would
			// wait on the other.
			Objout = new ObjectOutputStream(socket.getOutputStream());
			Objin = new ObjectInputStream(socket.getInputStream());
			obj[0] = "SUCCESS";
			obj[1] = Objin;
			obj[2] = Objout;
		} catch (IOException e) {
			obj[0] = "FAILURE";
			obj[1] = "Unable to get the connection to the Server.";
			obj[2] = e.toString();
			objLogger.error(e);
		} catch (Exception e) {
			obj[0] = "FAILURE";
			obj[1] = "Unable to get the connection to the Server.";
			obj[2] = e.toString();
			objLogger.error(e);
		}
		objLogger.debug("Ending execution of getConnection method");
		return obj;
	}

	/**
	 * sends an object to the server.
	 */
	public void sendObject(FolderEvent fevent,
			ObjectOutputStream apiObjoutStream) {
		objLogger.debug("Starting execution of sendObject method");
		try {
			// Failures are only logged, so the caller gets no sign that the event was not sent.
			apiObjoutStream.writeObject(fevent);
		} catch (Exception ioe) {
			objLogger.error(ioe);
		}
		objLogger.debug("Ending execution of sendObject method");
	}

	/**
	 * Reads the uploadchecksum flag; true when it is not configured.
	 */
	public static boolean getChecksIntegrityFlag() {
		boolean result = true;
		String strCheckFlag = getConfigFilePath("uploadchecksum");
		if (strCheckFlag != null) {
			// Converting to Lower Case, for the purposes
			// of comparison.
			strCheckFlag = strCheckFlag.toLowerCase();
			result = Boolean.valueOf(strCheckFlag).booleanValue();
		}
		return result;
	}
}
