/*
 * Validates a caller's application id, password and XML request, looks up the server settings for
 * that application, and sends the request to the server as a serialized FolderEvent over a plain
 * or TLS socket. The server's first String reply is either the final XML result or the keyword
 * UPLOAD or DOWNLOAD. With one of those keywords, a file transfer runs on the same object streams
 * before the final reply is read. Any failure comes back to the caller as an XML RESULT document
 * with status FAILURE and a numeric error code, not as an exception. When TLS is enabled, the
 * constructor builds a static socket factory once, and later instances share it.
 */
package com.ge.folders.thinapi.client;

import com.ge.folders.thinapi.folderevents.FolderEvent_Impl;
import com.ge.folders.thinapi.folderevents.interfaces.FolderEvent;
import com.ge.libraries.integrity.ChecksumBufferedInputStream;
import com.ge.libraries.integrity.ChecksumUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.MissingResourceException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.Transform;

/**
 * 
 * Client class to validate all necessary user inputs and calling the server.
 */
public class GEFolders {

    /* Application ID */
    protected String strAppId;

    /** Password for thin application */
    protected String strAppPasswd;

    /* Server address */
    protected String strServerurl;

    /* Server ID */
    protected String strServerid;

    /**
     * When true, uploads send a file checksum and may be repeated at the server's request.
     */
    protected boolean checkIntegrity;

    /**
     * Chosen once in the constructor; setConnection uses it to pick between the TLS path and
     * GEFoldersUtils.getConnection.
     */
    protected boolean useSSLConnection;

    /**
     * Set by initializeSocketFactory. It stays false unless the trust store loaded fully, and
     * createSSLSocket then turns any socket creation error into a FileNotFoundException.
     */
    private static boolean fileFound;

    /**
     * Built at most once, by the first instance created with TLS enabled; it stays null when TLS
     * is off or initialization failed.
     */
    protected static SSLSocketFactory socketFactory;

    /**
     * Assigned only when TLS is enabled; the plain connection path does not use it.
     */
    protected int serverSSLPort;

    private int socketTimeOut = 300;

    /**
     * Sent during upload when the file exists and integrity checking is on, telling the server a
     * checksum will follow the bytes.
     */
    public static final String FILE_CHECK = "FILE CHECK";

    public static final String FILE_OK = "FILE OK";

    public static final String FILE_DOES_NOT_EXIST = "FILE DOES NOT EXIST";

    /**
     * Upload retries continue while the attempt number sent by the server is at most this value.
     */
    public static final int MAX_ATTEMPS = 3;

    /** This is the Logger object */
    static Logger logger = Logger.getLogger(GEFolders.class);

    private static GEFolders instance;

    static {
        // The "networkaddress.cache.ttl" security property of 0 stops the JVM from caching
        // successful host lookups, so every connection resolves the server name again. Being in
        // the static block, it is set before this class does any lookup.
        Security.setProperty("networkaddress.cache.ttl", "0");
        instance = new GEFolders();
    }

    /**
     * Reads the integrity and SSL settings from the configuration.
     */
    protected GEFolders() {
        checkIntegrity = GEFoldersUtils.getChecksIntegrityFlag();
        String secureConn = GEFoldersUtils.getConfigFilePath("secureConnection");
        if (secureConn != null) {
            try {
                // new Boolean(String) never throws; it gives true only for "true" in any letter
                // case and false for anything else.
                useSSLConnection = new Boolean(secureConn);
            } catch (Exception e) {
                /*
                 * default value = false
                 */
            }
        } else {
            useSSLConnection = false;
        }
        logger.debug("Use SSL connection? " + useSSLConnection);
        if (useSSLConnection) {
            logger.debug("Using SSL connection");
            Security.addProvider(Security.getProvider("SunJSSE"));
            serverSSLPort = 7729;
            try {
                // A missing or non-numeric value makes parseInt throw NumberFormatException, which
                // keeps the 300-second default.
                socketTimeOut = Integer.parseInt(GEFoldersUtils.getConfigFilePath("socketTimeout"));
            } catch (NumberFormatException nfe) {}
            // Only the first TLS-enabled instance builds the shared factory; later instances reuse
            // it.
            if (socketFactory == null) {
                initializeSocketFactory();
            }
        }
    }

    public static String callAPI(String xml, String userId, String applicationId, String applicationPassword) {
        // A fresh instance per call keeps the application id, password and server fields of
        // concurrent calls apart.
        return new GEFolders().callAPIDelegate(xml, userId, applicationId, applicationPassword);
    }

    /**
     * Runs validation, then the settings lookup, connection, event send and reply read in that
     * order. Each early check returns an error document at once. Error codes run 11114 to 11117
     * for bad input, 11111 for a failed connection and 99999 for configuration or Java exceptions.
     */
    protected String callAPIDelegate(String xml, String userId, String applicationId, String applicationPassword) {

        String xmlResponse = null;

        // Declaration of socket IO stream objects
        ObjectInputStream apiObjInStream = null;
        ObjectOutputStream apiObjoutStream = null;

        // Object stores connection objects and msg for connection
        Object[] objstreams = null;

        try {
            if (GEFoldersUtils.strAPIConfigFilepath == null) {
                // A null path means the configuration file was not found, so no settings can be
                // looked up.
                return getErrResponse(99999, "Please configure LibFoldersAPI.properties file properly and put it in classpath.");
            }
            logger.debug("Starting execution of callAPI method");

            // validate the XML input string
            if (xml == null || xml.equals("")) {
                return getErrResponse(11114, "XML input string is required.");
            }

            // validate the Application ID
            if (!checkAppID(applicationId)) {
                return getErrResponse(11115, "Application Id should be positive number.");
            }

            // validate the Application Password
            if (!checkAppPWD(applicationPassword)) {
                return getErrResponse(11116, "Application password is required.");
            }

            // This fills strServerurl and strServerid, which setConnection and the event
            // initializer below need, so it must run before connecting.
            if (!SetApplicationValues(applicationId, applicationPassword)) {
                return getErrResponse(11117, "Invalid Application Id or password.");
            }

            // A blank user id or the literal text "null" in any case is sent on as a real null;
            // for example " NULL " becomes null.
            userId = (userId == null || userId.trim().equals("") || userId.trim().equalsIgnoreCase("null")) ? null : userId;

            // setConnection
            objstreams = setConnection();
            String strisconnected = (String) objstreams[0];

            if (!strisconnected.equalsIgnoreCase("SUCCESS")) {
                // Unlike getErrResponse, this reply keeps the connection's own status from slot 0
                // and always uses code 11111.
                xmlResponse = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("<RESULT><RESPONSE_STATUS>").append(objstreams[0])
                        .append("</RESPONSE_STATUS>").append("<RESPONSE_TEXT></RESPONSE_TEXT>").append("<ERROR_CODE>11111</ERROR_CODE>")
                        .append("<ERROR_MESSAGE>").append(objstreams[1]).append(" -> ").append(objstreams[2]).append("</ERROR_MESSAGE>")
                        .append("</RESULT>").toString();

                logger.error("xmlResponse-->\n" + xmlResponse);
                return xmlResponse;
            }

            // Retrieving the streams from the connection
            apiObjInStream = (ObjectInputStream) objstreams[1];
            apiObjoutStream = (ObjectOutputStream) objstreams[2];

            // Creates the FolderEvent object
            FolderEvent eventObject = new FolderEvent_Impl();

            // initialize FolderEvent object
            eventObject.initializer(xml.trim(), Integer.parseInt(strServerid), userId, strAppId, strAppPasswd);

            // The server id was parsed as an int just above; a non-numeric value throws
            // NumberFormatException, which the generic catch turns into code 99999.
            logger.debug("Sending the event");

            apiObjoutStream.writeObject(eventObject);

            // This first reply is either the final XML result or one of the keywords UPLOAD or
            // DOWNLOAD.
            xmlResponse = (String) apiObjInStream.readObject();

            logger.debug("Response got from server");

            // After either transfer, the server sends the final XML result as one more String on
            // the same stream.
            if (xmlResponse.equalsIgnoreCase("UPLOAD")) {
                uploadBytes(apiObjInStream, apiObjoutStream);
                xmlResponse = (String) apiObjInStream.readObject();
                logger.debug("Response got from server");
            } else if (xmlResponse.equalsIgnoreCase("DOWNLOAD")) {
                downloadBytes(apiObjInStream, apiObjoutStream);
                xmlResponse = (String) apiObjInStream.readObject();
                logger.debug("Response got from server");
            }

        } catch (SocketException socket) {
            // Every exception, including a null reply reaching equalsIgnoreCase, becomes code
            // 99999 with the exception text; the finally block still closes the streams.
            return getErrResponse(99999, "Java exception:" + socket);
        } catch (MissingResourceException missingre) {
            return getErrResponse(99999, "Java exception:" + missingre);
        } catch (IOException io) {
            return getErrResponse(99999, "Java exception:" + io);
        } catch (ClassNotFoundException cnfe) {
            return getErrResponse(99999, "Java exception:" + cnfe);
        } catch (Exception e) {
            return getErrResponse(99999, "Java exception:" + e);
        } finally {
            try {
                // Closing a stream taken from a Socket also closes that socket, so this ends the
                // connection.
                if (apiObjInStream != null) {
                    apiObjInStream.close();
                    apiObjInStream = null;
                }
                if (apiObjoutStream != null) {
                    apiObjoutStream.close();
                    apiObjoutStream = null;
                }
                objstreams = null;

                // logs
                if (xmlResponse != null) {
                    // Only replies whose status text does not end in SUCCESS are logged; for
                    // example "<RESPONSE_STATUS>FAILURE</RESPONSE_STATUS>" is logged, and a reply
                    // with no status tag is not.
                    int index = xmlResponse.indexOf("</RESPONSE_STATUS>");
                    if (index != -1 && !xmlResponse.substring(0, index).endsWith("SUCCESS"))
                        logger.debug("xmlResponse-->\n" + xmlResponse);
                }
            } catch (IOException ioe) {
                logger.error("IOException in callAPI finally-->" + ioe);
            }
        }

        logger.debug("ending.execution.of callAPI method");
        return xmlResponse;
    }

    /**
     * An id passes only if it is non-blank and parses as a nonzero long: "12" passes, while "abc",
     * "0" and " 12" (parseLong rejects the space) fail.
     */
    protected boolean checkAppID(String appId) {
        boolean flg = true;
        if (appId == null || appId.trim().equals("")) {
            flg = false;
        } else { // applicationId should be a numeric value
            if (chkLong(appId) == 0) {
                flg = false;
            }
        }
        return flg;
    }

    /**
     * Returns 0 both for "0" and for any text that does not parse, so callers cannot tell the two
     * apart.
     */
    protected long chkLong(String val) {
        long lngVal = 0;
        try {
            lngVal = Long.parseLong(val);
        } catch (Exception ex) {
            lngVal = 0;
        }
        return lngVal;
    }

    protected boolean checkAppPWD(String appPwd) {
        boolean flg = true;
        // A password of spaces only is treated as missing.
        if (appPwd == null || appPwd.trim().equals("")) {
            flg = false;
        }
        return flg;
    }

    /**
     * Builds the FAILURE document used for every validation and exception error. escapeTags
     * replaces markup characters in the message so exception text cannot break the XML; for
     * example errCode 11114 becomes <ERROR_CODE>11114</ERROR_CODE>.
     */
    protected String getErrResponse(int errCode, Object errMsg) {
        String xmlResponse = new StringBuffer().append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<RESULT><RESPONSE_STATUS>").append("FAILURE").append("</RESPONSE_STATUS>")
                .append("<RESPONSE_TEXT></RESPONSE_TEXT>").append("<ERROR_CODE>").append(errCode).append("</ERROR_CODE>")
                .append("<ERROR_MESSAGE>").append(Transform.escapeTags(String.valueOf(errMsg))).append("</ERROR_MESSAGE>").append("</RESULT>").toString();
        logger.error("ErrResponse-->\n" + xmlResponse);
        return xmlResponse;
    }

    /**
     * Runs the client side of an upload. For each round: read the file path from the server,
     * answer FILE_CHECK, FILE_OK or FILE_DOES_NOT_EXIST, send the length as a Long, then read
     * packet size, packet count and remainder size and send that many raw bytes. With integrity
     * on, the checksum follows and a WARNING reply may start another round. For example, packet
     * size 1000, 2 packets and a remainder of 500 send a 2500-byte file as 1000, 1000 and 500
     * bytes.
     */
    protected void uploadBytes(ObjectInputStream apiObjInStream, ObjectOutputStream apiObjoutStream) throws Exception {
        logger.debug("Starting execution of uploadBytes method");

        File file_to_upload;
        BufferedInputStream buffin = null;
        Long fileSize = null;
        String statusMsg = null;
        try {
            String serverResponse;
            boolean keep;
            do {
                keep = false;
                // Each round starts by reading the path again, so a retry may name a different
                // file.
                String filepickupPath = (String) apiObjInStream.readObject();
                logger.debug("Pick up file path recive from server: " + filepickupPath);

                file_to_upload = new File(filepickupPath);
                if (file_to_upload.exists() && checkIntegrity) {
                    logger.debug("calculating checksum for file " + file_to_upload);
                    apiObjoutStream.writeObject(FILE_CHECK);
                } else if (!file_to_upload.exists()) {
                    apiObjoutStream.writeObject(FILE_DOES_NOT_EXIST);
                    // Ends the upload with no size or bytes sent; callAPIDelegate then reads the
                    // server's final reply.
                    return;
                } else {
                    apiObjoutStream.writeObject(FILE_OK);
                }

                fileSize = new Long(file_to_upload.length());
                apiObjoutStream.writeObject(fileSize);

                // receiving the File Packet Size
                int filePacketSize = ((Integer) apiObjInStream.readObject()).intValue();

                if (checkIntegrity) {
                    MessageDigest digester = ChecksumUtils.createMessageDigestInstance();
                    if (digester == null) {
                        throw new InstantiationException("can't obtain MessageDigester for checking file integrity: ");
                    }
                    // The digester goes into the stream so the checksum covers exactly the bytes
                    // read from the file for sending.
                    buffin = new ChecksumBufferedInputStream(new FileInputStream(file_to_upload), filePacketSize, digester);
                } else {
                    buffin = new BufferedInputStream(new FileInputStream(file_to_upload), filePacketSize);
                }

                int maxPackets = ((Integer) apiObjInStream.readObject()).intValue();
                int lastBytes = ((Integer) apiObjInStream.readObject()).intValue();

                byte buffer[] = new byte[filePacketSize];
                int bytesRead = 0;
                for (int currentPacket = 0; currentPacket < maxPackets; currentPacket++) {
                    bytesRead = buffin.read(buffer, 0, buffer.length);
                    // Each packet writes the full buffer length; the packet count and remainder
                    // sent by the server decide the total number of bytes that go out.
                    apiObjoutStream.write(buffer, 0, buffer.length);
                }
                buffer = null;

                buffer = new byte[lastBytes];
                bytesRead = buffin.read(buffer, 0, buffer.length);
                apiObjoutStream.write(buffer, 0, buffer.length);
                // Flushes the raw bytes before waiting for the server's key code, which the server
                // can send only after it has received every byte.
                apiObjoutStream.flush();

                buffin.close();

                // Last bytes
                Integer keyCode = (Integer) apiObjInStream.readObject();
                logger.debug("Last bytes read from the file: " + keyCode);
                if (checkIntegrity) {
                    // The cast holds because the same checkIntegrity flag chose
                    // ChecksumBufferedInputStream above; the checksum is taken after the stream
                    // was closed.
                    String checksum = ((ChecksumBufferedInputStream) buffin).calculateChecksum();
                    // Cleared so the finally block does not close it again.
                    buffin = null;
                    apiObjoutStream.writeObject(checksum);
                    serverResponse = (String) apiObjInStream.readObject();
                    if (serverResponse.equals("WARNING")) {
                        logger.debug("the checksum doesn't match trying again");
                        Integer attemp = (Integer) apiObjInStream.readObject();
                        // For example, attempt 3 starts another round, while attempt 4 ends the
                        // loop with no further retry.
                        if (attemp.intValue() <= MAX_ATTEMPS) {
                            keep = true;
                        }
                    }
                }
            } while (keep);
        } catch (SocketException se) {
            logger.error("SocketException in uploadBytes-->" + se);
            // Each handler logs and rethrows, so callAPIDelegate turns the failure into error
            // 99999.
            throw se;
        } catch (IOException ie) {
            logger.error("IOException in uploadBytes-->" + ie);
            throw ie;
        } catch (ClassNotFoundException cne) {
            logger.error("ClassNotFoundException in uploadBytes-->" + cne);
            throw cne;
        } catch (Exception e) {
            logger.error("Exception in uploadBytes-->" + e);
            throw e;
        } finally {
            try {
                if (buffin != null) {
                    buffin.close();
                    buffin = null;
                }
            } catch (IOException ioe) {
                logger.error("IOException uploadBytes method finally-->" + ioe);
            }
        }

        logger.debug("Ending execution of uploadBytes method");
    }

    /**
     * Runs the client side of a download. Reads file name, target directory, file id, packet size,
     * packet count and remainder size, writes the received bytes to directory/name, and sends back
     * the remainder size as an Integer key code. For example, a remainder of 500 makes the client
     * answer 500. The file id is only logged.
     */
    protected void downloadBytes(ObjectInputStream apiObjInStream, ObjectOutputStream apiObjoutStream) throws Exception {
        logger.debug("Starting execution  of downloadBytes method");
        byte buffer[] = null;
        int bytesRead = 0;
        BufferedOutputStream buffout = null;
        File downloaddestfile = null;

        try {
            String fileNameFromServer = (String) apiObjInStream.readObject();
            logger.debug("File name from server: " + fileNameFromServer);

            String downloadPath = (String) apiObjInStream.readObject();
            logger.debug("Download Path from server: " + downloadPath);

            String fileId = (String) apiObjInStream.readObject();
            logger.debug("fileId from server: " + fileId);

            int filePacketSize = ((Integer) apiObjInStream.readObject()).intValue();
            int maxPackets = ((Integer) apiObjInStream.readObject()).intValue();
            int lastBytes = ((Integer) apiObjInStream.readObject()).intValue();

            logger.debug("Last bytes: " + lastBytes);

            downloaddestfile = new File(downloadPath, fileNameFromServer);

            // FileOutputStream replaces any existing file of that name; the buffer matches the
            // packet size.
            buffout = new BufferedOutputStream(new FileOutputStream(downloaddestfile), filePacketSize);

            logger.debug("Download destination file: " + downloaddestfile.toString());
            bytesRead = 0;
            buffer = new byte[filePacketSize];

            for (int currentpacket = 0; currentpacket < maxPackets; currentpacket++) {
                // readFully blocks until the whole packet arrives, or throws EOFException if the
                // stream ends first.
                apiObjInStream.readFully(buffer, 0, buffer.length);
                buffout.write(buffer, 0, buffer.length);
                buffout.flush();
            }
            buffer = null;

            buffer = new byte[lastBytes];
            apiObjInStream.readFully(buffer, 0, buffer.length);
            buffout.write(buffer, 0, buffer.length);
            buffout.flush();

            buffout.close();
            // the file is ready
            bytesRead = buffer.length;

            logger.debug("FILE SIZE: " + downloaddestfile.length());

            Integer key_code = new Integer(bytesRead);
            apiObjoutStream.writeObject(key_code);

            buffer = null;
            key_code = null;
        } catch (SocketException se) {
            logger.error("SocketException in downloadBytes-->" + se);
            throw se;
        } catch (OptionalDataException ode) {
            logger.error("OptionalDataException in downloadBytes-->" + ode);
            throw ode;
        } catch (ClassNotFoundException cnfe) {
            logger.error("ClassNotFoundException in downloadBytes-->" + cnfe);
            throw cnfe;
        } catch (IOException e) {
            logger.error("IOException in downloadBytes-->" + e);
            throw e;
        } catch (Exception e) {
            logger.error("Exception in downloadBytes-->" + e);
            throw e;
        } finally {
            try {
                if (buffout != null) {
                    buffout.close();
                    buffout = null;
                }
            } catch (IOException ioe) {
                logger.error("IOException in downloadBytes finally-->" + ioe);
            }
        }

        logger.debug("Ending execution of downloadBytes method");
    }

    /**
     * readConfigFile returns null when no configured application matches the id and password.
     * Otherwise slot 0 is the app id, 1 the password, 2 the server address and 3 the server id.
     */
    protected boolean SetApplicationValues(String appidparam, String passwdparam) {
        logger.debug("Starting execution of SetApplicationValues method");

        String[] configvalues = GEFoldersUtils.readConfigFile(appidparam, passwdparam);

        // Setting the private variable values to the retrieved values from
        // the above method
        if (configvalues != null) {
            this.strAppId = configvalues[0];
            // The password is kept in encrypted form, and that form goes into the FolderEvent.
            this.strAppPasswd = GEFoldersUtils.encrypt(configvalues[1]);
            this.strServerurl = configvalues[2];
            this.strServerid = configvalues[3];
        } else {
            logger.debug("Ending execution of SetApplicationValues method");
            return false;
        }

        logger.debug("Ending.execution.of SetApplicationValues method");
        return true;
    }

    protected Object[] setConnection() {
        logger.debug("Starting execution of setConnection method");
        // Both paths must return the same three-slot array: status text, then input and output
        // streams, or message and error text on failure.
        Object[] objstreams = useSSLConnection ? getSSLConnection(strServerurl) : GEFoldersUtils.getConnection(strServerurl);
        logger.debug("Ending execution of setConnection method");
        return objstreams;
    }

    Object[] getSSLConnection(String serveraddress) {

        logger.debug("Starting execution of getConnection method");

        // Creates the Client Socket Object
        Socket socket = null;

        // Declaration of socket IO stream objects
        ObjectOutputStream Objout = null;
        ObjectInputStream Objin = null;

        // Object that stores the connection objects and the msg for return
        Object[] obj = new Object[3];

        SocketAddress inetAddress = null;

        try {

            // A FileNotFoundException from here is an IOException, so it lands in the first catch
            // and is reported as FAILURE.
            socket = createSSLSocket();

            socket.setSendBufferSize(GEFoldersUtils.socketSNDBufSize);
            socket.setReceiveBufferSize(GEFoldersUtils.socketRCVBufSize);

            inetAddress = new InetSocketAddress(serveraddress, serverSSLPort);
            socket.connect(inetAddress);

            if (socketTimeOut > 0) {
                int timeOutMillis = socketTimeOut * 1000; // in milliseconds
                logger.debug("socketTimeOut-->" + timeOutMillis);
                socket.setSoTimeout(timeOutMillis);
            }

            // Creates a ObjectOutputStream to send data to socket
            Objout = new ObjectOutputStream(socket.getOutputStream());
            // Creates a ObjectInputStream to receive data from Socket
            Objin = new ObjectInputStream(socket.getInputStream());
            // Reached only after both object streams exist. The output stream is built first
            // because the ObjectInputStream constructor waits for the peer's stream header; with
            // TLS, writing that header also runs the handshake.
            obj[0] = "SUCCESS";
            obj[1] = Objin;
            obj[2] = Objout;

        } catch (IOException e) {
            obj[0] = "FAILURE";
            obj[1] = "Unable to get the connection to the Server.";
            obj[2] = e.toString();
            logger.error(e, e);
        } catch (Exception e) {
            obj[0] = "FAILURE";
            obj[1] = "Unable to get the connection to the Server.";
            obj[2] = e.toString();
            logger.error(e);
        }

        logger.debug("Ending execution of getConnection method");

        return obj;
    }

    /**
     * Unlike the subclass, this never builds the factory itself and relies on the constructor
     * having done so. When initialization failed, the factory is null, fileFound is false and the
     * resulting error becomes FileNotFoundException; when fileFound is true, an error returns null
     * instead.
     */
    Socket createSSLSocket() throws FileNotFoundException {

        SSLSocket socket = null;
        try {
            socket = (SSLSocket) socketFactory.createSocket();
            identifyEndpoint(socket);
        } catch (Exception e) {
            logger.error("Error while creating SSL connection " + e.getMessage(), e);
            if (!fileFound) {
                throw new FileNotFoundException("Can't load trust store file, please set property trusted=/path/to/file");
            }
        }
        return socket;
    }

    /**
     * Makes the socket accept only a server certificate that names the host connected to.
     */
    static void identifyEndpoint(SSLSocket socket) {
        SSLParameters sslParams = socket.getSSLParameters();
        // The "HTTPS" algorithm makes the handshake check the certificate against the host name
        // given to InetSocketAddress. A mismatch surfaces as an IOException when the object
        // streams are first created, which getSSLConnection reports as FAILURE.
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(sslParams);
    }

    private void initializeSocketFactory() {
        try {
            // Loading the keystore
            KeyStore trustStore = KeyStore.getInstance("JKS");
            // A missing "trusted" key gives a null path, which FileInputStream rejects with
            // NullPointerException. That is caught by the generic branch, leaving fileFound false.
            trustStore.load(new FileInputStream(GEFoldersUtils.getConfigFilePath("trusted")), GEFoldersUtils.decrypt(GEFoldersUtils.getConfigFilePath("trustedPass")).toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(trustStore);
            // Creating SSL context
            SSLContext sslCo = SSLContext.getInstance("TLS");
            sslCo.init(null, tmf.getTrustManagers(), null);
            socketFactory = sslCo.getSocketFactory();
            // Set only after every step succeeded, so createSSLSocket can tell a built factory
            // from a failed one.
            fileFound = true;
        } catch (FileNotFoundException fnfe) {
            logger.error("Can't load trust store file, please set property \"trusted=/path/to/file\"", fnfe);
            fileFound = false;
        } catch (Exception e) {
            logger.error("Error while initializing SSL context" + e.getMessage(), e);
            logger.error("Can't start SSL API client");
        }
    }

}
