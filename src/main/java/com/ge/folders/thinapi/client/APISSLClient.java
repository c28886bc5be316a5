/*
 * Sends a caller's XML request to the server over TLS on every call, whatever the secureConnection
 * setting says. callAPI builds a fresh instance and runs the inherited callAPIDelegate, which
 * validates input and then calls the overridden setConnection. That goes straight to
 * getSSLConnection, which gets an unconnected socket from createSSLSocket, connects it to the
 * configured host on a fixed port and wraps it in object streams. The socket factory is a static
 * field of this class, separate from the one GEFolders keeps, and is built from the configured JKS
 * trust store the first time a socket is needed.
 */
package com.ge.folders.thinapi.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * Client class to validate all necessary user inputs and calling the server.
 */
public final class APISSLClient extends GEFolders {

    /**
     * This is the Logger object
     */
    Logger logger = Logger.getLogger(APISSLClient.class);

    private static APISSLClient instance;

    /**
     * Shared by every instance of this class and distinct from the protected field of the same
     * name in GEFolders. It stays null until initializeSocketFactory succeeds, so a failed load is
     * tried again on the next socket request.
     */
    private static SSLSocketFactory socketFactory;

    private int serverSSLPort;

    /**
     * Read timeout in seconds; getSSLConnection multiplies it by 1000, and a value of 0 or less
     * leaves the socket without a read timeout.
     */
    private int socketTimeOut = 300;

    static {
        Security.addProvider(Security.getProvider("SunJSSE"));
        instance = new APISSLClient();
    }

    /**
     * Sets the SSL port and reads the socket timeout from the configuration.
     */
    protected APISSLClient() {
        serverSSLPort = 7729;
        try {
            // Integer.parseInt throws NumberFormatException for both a missing (null) and a
            // non-numeric value, so either case keeps the default of 300 seconds.
            socketTimeOut = Integer.parseInt(GEFoldersUtils.getConfigFilePath("socketTimeout"));
        } catch (NumberFormatException nfe) {}
    }

    /**
     * Sends the XML request to the server over SSL and returns the XML response.
     */
    public static String callAPI(String xml, String userId, String applicationId, String applicationPassword) {
        // A new instance per call keeps the per-call fields (application id, password, server URL)
        // apart between callers, while the static socket factory is reused.
        return new APISSLClient().callAPIDelegate(xml, userId, applicationId, applicationPassword);
    }

    @Override
    protected Object[] setConnection() {
        logger.debug("Starting execution of setConnection method");
        // Unlike the parent's version, useSSLConnection is not consulted here.
        Object[] objstreams = getSSLConnection(strServerurl);
        logger.debug("Ending execution of setConnection method");
        return objstreams;
    }

    @Override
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

            // If the factory could not be built, createSSLSocket returns null and the next line
            // throws NullPointerException, which the generic catch below reports as FAILURE.
            socket = createSSLSocket();

            socket.setSendBufferSize(GEFoldersUtils.socketSNDBufSize);
            socket.setReceiveBufferSize(GEFoldersUtils.socketRCVBufSize);

            inetAddress = new InetSocketAddress(serveraddress, serverSSLPort);
            // connect has no timeout of its own; socketTimeOut only limits later reads.
            socket.connect(inetAddress);

            if (socketTimeOut > 0) {
                // For example, the default of 300 seconds gives a read timeout of 300000 ms.
                int timeOutMillis = socketTimeOut * 1000; // in milliseconds
                logger.debug("socketTimeOut-->" + timeOutMillis);
                socket.setSoTimeout(timeOutMillis);
            }

            // Creates a ObjectOutputStream to send data to socket
            Objout = new ObjectOutputStream(socket.getOutputStream());
            // Creates a ObjectInputStream to receive data from Socket
            Objin = new ObjectInputStream(socket.getInputStream());
            // callAPIDelegate compares slot 0 with SUCCESS and casts slot 1 to the input stream
            // and slot 2 to the output stream, so this order must stay.
            obj[0] = "SUCCESS";
            obj[1] = Objin;
            obj[2] = Objout;

        } catch (IOException e) {
            // On failure callAPIDelegate joins slot 1 and slot 2 with " -> " into the
            // ERROR_MESSAGE of its reply.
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

    @Override
    Socket createSSLSocket() {

        SSLSocket socket = null;
        try {
            if (socketFactory == null) {
                initializeSocketFactory();
            }
            // The socket comes back unconnected; getSSLConnection sets buffer sizes before
            // connecting it.
            socket = (SSLSocket) socketFactory.createSocket();
            identifyEndpoint(socket);
        } catch (Exception e) {
            logger.error("Error while creating SSL connection " + e.getMessage(), e);
        }
        return socket;
    }

    private void initializeSocketFactory() {
        try {
            // Loading the keystore
            KeyStore trustStore = KeyStore.getInstance("JKS");
            // The trust store path comes from the "trusted" key, and its password from the
            // "trustedPass" key after it is passed through GEFoldersUtils.decrypt.
            trustStore.load(new FileInputStream(GEFoldersUtils.getConfigFilePath("trusted")),
                    GEFoldersUtils.decrypt(GEFoldersUtils.getConfigFilePath("trustedPass")).toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(trustStore);
            // Creating SSL context
            SSLContext sslCo = SSLContext.getInstance("TLS");
            // No key managers are given, so the client presents no certificate of its own; only
            // the loaded trust store decides which server certificates are accepted.
            sslCo.init(null, tmf.getTrustManagers(), null);
            socketFactory = sslCo.getSocketFactory();
        } catch (Exception e) {
            logger.error("Error while initializing SSL context" + e.getMessage(), e);
            logger.error("Can't start SSL API client");
        }
    }

}
