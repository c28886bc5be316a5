package com.ge.folders.thinapi.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import folderserver.FolderServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the client against the folder server's stand-in, on a free plain port and on the SSL port.
 */
public class GEFoldersTest {

    @ClassRule
    public static TemporaryFolder store = new TemporaryFolder();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ServerSocket plain;
    private static ServerSocket ssl;

    @BeforeClass
    public static void startServer() throws Exception {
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
        plain.close();
        ssl.close();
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
    public void uploadOfAMissingFileFails() throws Exception {
        File missing = new File(folder.getRoot(), "missing.bin");
        String answer = call(false, upload(missing));
        assertTrue(answer, answer.contains("<RESPONSE_STATUS>FAILURE</RESPONSE_STATUS>") && answer.contains(missing.getPath()));
    }

    @Test
    public void inputChecksAnswerFailure() throws Exception {
        String xml = upload(folder.newFile());
        assertFailure(11114, GEFolders.callAPI("", "jdoe", "1001", "secret"));
        assertFailure(11115, GEFolders.callAPI(xml, "jdoe", "app", "secret"));
        assertFailure(11116, GEFolders.callAPI(xml, "jdoe", "1001", ""));
        assertFailure(11117, GEFolders.callAPI(xml, "jdoe", "1001", "wrong"));
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        GEFoldersUtils.serverSocketPort = closed.getLocalPort();
        try {
            String answer = GEFolders.callAPI(xml, "jdoe", "1001", "secret");
            assertFailure(11111, answer);
            assertTrue(answer, answer.contains("Unable to get the connection to the Server."));
        } finally {
            GEFoldersUtils.serverSocketPort = plain.getLocalPort();
        }
    }

    private void assertRoundTrip(boolean overSSL) throws Exception {
        byte[] data = new byte[3 * FolderServer.PACKET_SIZE + 100];
        new Random(11).nextBytes(data);
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), data);

        String answer = call(overSSL, upload(file));
        assertTrue(answer, answer.contains("<RESPONSE_STATUS>SUCCESS</RESPONSE_STATUS>"));
        String id = answer.substring(answer.indexOf("<RESPONSE_TEXT>") + 15, answer.indexOf("</RESPONSE_TEXT>"));

        File downloads = folder.newFolder();
        answer = call(overSSL, "<REQUEST><OPERATION>4002</OPERATION><FILE_ID>" + id + "</FILE_ID><DOWNLOAD_PATH>" + downloads
                + "</DOWNLOAD_PATH></REQUEST>");
        assertTrue(answer, answer.contains("<RESPONSE_STATUS>SUCCESS</RESPONSE_STATUS>"));
        assertArrayEquals(data, Files.readAllBytes(new File(downloads, "data.bin").toPath()));
    }

    private static String upload(File file) {
        return "<REQUEST><OPERATION>4001</OPERATION><FILE_PATH>" + file + "</FILE_PATH></REQUEST>";
    }

    private static String call(boolean overSSL, String xml) {
        return overSSL ? APISSLClient.callAPI(xml, "jdoe", "1001", "secret") : GEFolders.callAPI(xml, "jdoe", "1001", "secret");
    }

    private static void assertFailure(int errorCode, String answer) {
        assertTrue(answer, answer.contains("<RESPONSE_STATUS>FAILURE</RESPONSE_STATUS>") && answer.contains("<ERROR_CODE>" + errorCode + "</ERROR_CODE>"));
    }
}
