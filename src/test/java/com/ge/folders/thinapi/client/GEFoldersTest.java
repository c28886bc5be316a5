/*
 * Runs GEFolders.callAPI and APISSLClient.callAPI against FolderServer threads in this JVM, one on
 * a plain socket at an OS-chosen port and one on a TLS listener at FolderServer.SSL_PORT, both
 * storing into one class-wide folder. Tests aim the client through the static GEFoldersUtils
 * fields serverSocketPort and strAPIConfigFilepath, which restoreConfig resets after each test, so
 * the tests must run one at a time. Answers are checked by substring or by the text of one parsed
 * element.
 */
package com.ge.folders.thinapi.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.folders.thinapi.folderevents.interfaces.FolderEvent;

import folderserver.FolderServer;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.helpers.Transform;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * Drives the client against the folder server's stand-in, on a free plain port and on the SSL port.
 */
public class GEFoldersTest {

    /**
     * Created before startServer runs and deleted only after the last test, since both servers
     * write uploads into it for the whole class.
     */
    @ClassRule
    public static TemporaryFolder store = new TemporaryFolder();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ServerSocket plain;
    private static ServerSocket ssl;

    private final String configPath = GEFoldersUtils.strAPIConfigFilepath;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the SSL listener instead binds the fixed
        // SSL_PORT, so the class cannot start if that port is taken.
        plain = new ServerSocket(0);
        ssl = FolderServer.sslListener("stubs/folderserver/keystore.jks", "changeit", FolderServer.SSL_PORT);
        for (ServerSocket listener : new ServerSocket[] { plain, ssl }) {
            Thread thread = new Thread(new FolderServer(store.getRoot(), listener));
            thread.setDaemon(true);
            thread.start();
        }
        GEFoldersUtils.serverSocketPort = plain.getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Closing makes the blocked accept throw, and the server loop, seeing its listener closed,
        // ends without printing.
        plain.close();
        ssl.close();
    }

    @After
    public void restoreConfig() {
        GEFoldersUtils.strAPIConfigFilepath = configPath;
        GEFoldersUtils.serverSocketPort = plain.getLocalPort();
    }

    @Test
    public void uploadThenDownloadGivesTheFileBack() throws Exception {
        assertRoundTrip(false);
    }

    @Test
    public void uploadThenDownloadOverSSLGivesTheFileBack() throws Exception {
        assertRoundTrip(true);
    }

    @Test
    public void sslRefusesAServerThatTheCertificateDoesNotName() throws Exception {
        useDefaultServer("127.0.0.1"); // the certificate names localhost only
        // The handshake failure is expected as an answer with code 11111, the code
        // inputChecksAnswerFailure also expects for a closed port, not as an exception.
        assertFailure(11111, call(true, upload(folder.newFile())));
    }

    @Test
    public void concurrentCallsSendTheirOwnApplication() throws Exception {
        // Writes a config naming localhost, so both calls reach this machine.
        useDefaultServer("localhost");
        // A bare socket plays the server so the test decides when each call may go on.
        ServerSocket server = new ServerSocket(0);
        // accept waits at most ten seconds, so a call that never connects fails the test instead
        // of hanging it.
        server.setSoTimeout(10000);
        GEFoldersUtils.serverSocketPort = server.getLocalPort();
        String xml = upload(folder.newFile());
        Thread first = new Thread(() -> GEFolders.callAPI(xml, "jdoe", "1001", "secret"));
        first.start();
        // the first call has read its application and waits for the server's stream header
        try (Socket firstSocket = server.accept()) {
            Thread second = new Thread(() -> GEFolders.callAPI(xml, "jdoe", "2002", "other"));
            second.start();
            try (Socket secondSocket = server.accept()) {
                // Sends only the stream header, which lets the first call's ObjectInputStream open
                // and the call send its event.
                new ObjectOutputStream(firstSocket.getOutputStream()).flush();
                FolderEvent event = (FolderEvent) new ObjectInputStream(firstSocket.getInputStream()).readObject();
                // The second call, with application 2002, started in between; the event must still
                // carry the first call's application.
                assertEquals("1001", event.getApplicationId());
            }
            second.join();
        }
        first.join();
        server.close();
    }

    @Test
    public void uploadOfAMissingFileFails() throws Exception {
        File missing = new File(folder.getRoot(), "missing.bin");
        String answer = call(false, upload(missing));
        assertTrue(answer, answer.contains("<RESPONSE_STATUS>FAILURE</RESPONSE_STATUS>") && answer.contains(missing.getPath()));
    }

    @Test
    public void inputChecksAnswerFailure() throws Exception {
        String xml = upload(folder.newFile());
        // An empty request, the application id app, an empty password and a wrong password each
        // expect their own code.
        assertFailure(11114, GEFolders.callAPI("", "jdoe", "1001", "secret"));
        assertFailure(11115, GEFolders.callAPI(xml, "jdoe", "app", "secret"));
        assertFailure(11116, GEFolders.callAPI(xml, "jdoe", "1001", ""));
        assertFailure(11117, GEFolders.callAPI(xml, "jdoe", "1001", "wrong"));
        // Binding then closing gives a port number with no listener, so the call cannot connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        GEFoldersUtils.serverSocketPort = closed.getLocalPort(); // restoreConfig sets it back
        String answer = GEFolders.callAPI(xml, "jdoe", "1001", "secret");
        assertFailure(11111, answer);
        assertTrue(answer, answer.contains("Unable to get the connection to the Server."));
    }

    private void assertRoundTrip(boolean overSSL) throws Exception {
        // With PACKET_SIZE 4096 this is 12388 bytes: three full packets and a last one of 100.
        byte[] data = new byte[3 * FolderServer.PACKET_SIZE + 100];
        new Random(11).nextBytes(data);
        // The & in the name makes the escaping in the upload and download requests matter for
        // well-formed XML.
        File file = folder.newFile("R&D.bin");
        Files.write(file.toPath(), data);

        String answer = call(overSSL, upload(file));
        assertTrue(answer, answer.contains("<RESPONSE_STATUS>SUCCESS</RESPONSE_STATUS>"));
        // The upload answer's RESPONSE_TEXT holds the id that the download request sends as
        // FILE_ID.
        String id = element(answer, "RESPONSE_TEXT");

        File downloads = new File(folder.getRoot(), "R&D");
        String download = "<REQUEST><OPERATION>4002</OPERATION><FILE_ID>" + id + "</FILE_ID><DOWNLOAD_PATH>" + Transform.escapeTags(downloads.getPath())
                + "</DOWNLOAD_PATH></REQUEST>";
        assertEquals("99999", element(call(overSSL, download), "ERROR_CODE")); // the folder does not exist yet
        downloads.mkdir();
        answer = call(overSSL, download);
        assertTrue(answer, answer.contains("<RESPONSE_STATUS>SUCCESS</RESPONSE_STATUS>"));
        assertEquals(file.getName(), element(answer, "RESPONSE_TEXT"));
        assertArrayEquals(data, Files.readAllBytes(new File(downloads, file.getName()).toPath()));
    }

    private void useDefaultServer(String serverUrl) throws IOException {
        File dir = folder.newFolder();
        // A config with only the default server keys and no application section.
        Files.write(new File(dir, GEFoldersUtils.strConfigFile).toPath(), ("defaultserverurl=" + serverUrl + "\ndefaultserverid=1\n").getBytes());
        GEFoldersUtils.strAPIConfigFilepath = dir.getPath();
    }

    private static String upload(File file) {
        return "<REQUEST><OPERATION>4001</OPERATION><FILE_PATH>" + Transform.escapeTags(file.getPath()) + "</FILE_PATH></REQUEST>";
    }

    private static String element(String answer, String name) throws Exception {
        // item(0) is null when the element is absent, so the call throws and fails the test.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(answer)))
                .getElementsByTagName(name).item(0).getTextContent();
    }

    private static String call(boolean overSSL, String xml) {
        return overSSL ? APISSLClient.callAPI(xml, "jdoe", "1001", "secret") : GEFolders.callAPI(xml, "jdoe", "1001", "secret");
    }

    private static void assertFailure(int errorCode, String answer) {
        assertTrue(answer, answer.contains("<RESPONSE_STATUS>FAILURE</RESPONSE_STATUS>") && answer.contains("<ERROR_CODE>" + errorCode + "</ERROR_CODE>"));
    }
}
