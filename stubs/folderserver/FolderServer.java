/*
 * Stand-in for the folder server, which can't be had here. It is not the real server: it keeps
 * uploaded files in a folder, one sub-folder per file id, and speaks the client's side of the
 * protocol in reverse (see GEFolders.callAPIDelegate, uploadBytes and downloadBytes).
 *
 * java folderserver.FolderServer <store folder> [port, default 7727] [<key store> <password>]
 * With a key store it also listens with SSL on 7729, the port that the SSL clients use.
 */
package folderserver;

import com.ge.folders.thinapi.client.GEFolders;
import com.ge.folders.thinapi.folderevents.interfaces.FolderEvent;
import com.ge.libraries.integrity.ChecksumBufferedOutputStream;
import com.ge.libraries.integrity.ChecksumUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FolderServer implements Runnable {

    public static final int PORT = 7727;
    public static final int SSL_PORT = 7729;
    public static final int PACKET_SIZE = 4096;

    public static final int FILE_NOT_FOUND = 30001;
    public static final int FILE_NOT_STORED = 30002;
    public static final int CHECKSUM_MISMATCH = 30003;
    public static final int UNKNOWN_OPERATION = 30004;
    public static final int BAD_REQUEST = 30005;

    private static int lastId = 0;

    private final File store;
    private final ServerSocket listener;

    public FolderServer(File store, ServerSocket listener) {
        this.store = store;
        this.listener = listener;
    }

    public static void main(String[] args) throws Exception {
        File store = new File(args[0]);
        store.mkdirs();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new Thread(new FolderServer(store, new ServerSocket(port))).start();
        System.out.println("Folder server stand-in on port " + port + ", storing in " + store);
        if (args.length > 3) {
            new Thread(new FolderServer(store, sslListener(args[2], args[3], SSL_PORT))).start();
            System.out.println("SSL listener on port " + SSL_PORT);
        }
    }

    public static ServerSocket sslListener(String keyStore, String password, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(new FileInputStream(keyStore), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(port);
    }

    public void run() {
        while (!listener.isClosed()) {
            try (Socket socket = listener.accept()) {
                handle(socket);
            } catch (Exception e) {
                if (!listener.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handle(Socket socket) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        FolderEvent event = (FolderEvent) in.readObject();
        try {
            Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(event.getXmlMessage()))).getDocumentElement();
            int operation = Integer.parseInt(text(request, "OPERATION"));
            if (operation == FolderEvent.uploadFile) {
                upload(text(request, "FILE_PATH"), event, in, out);
            } else if (operation == FolderEvent.downloadFile) {
                download(text(request, "FILE_ID"), text(request, "DOWNLOAD_PATH"), event, in, out);
            } else {
                answer(event, out, FolderEvent.FAILURE, null, UNKNOWN_OPERATION, "Unknown operation: " + operation);
            }
        } catch (SAXException | IllegalArgumentException e) {
            // the request did not parse, or an element is missing; nothing has been exchanged yet
            answer(event, out, FolderEvent.FAILURE, null, BAD_REQUEST, "Invalid request XML: " + e.getMessage());
        }
    }

    private void upload(String path, FolderEvent event, ObjectInputStream in, ObjectOutputStream out) throws Exception {
        answer(event, out, FolderEvent.UPLOAD, null, 0, null);
        File folder = newFileFolder(store);
        File stored = new File(folder, new File(path).getName());
        int attempt = 1;
        while (true) {
            out.writeObject(path);
            out.flush();
            String check = (String) in.readObject();
            if (check.equals(GEFolders.FILE_DOES_NOT_EXIST)) {
                folder.delete();
                answer(event, out, FolderEvent.FAILURE, null, FILE_NOT_FOUND, "File not found on the client: " + path);
                return;
            }
            long size = ((Long) in.readObject()).longValue();
            sendPacketCounts(out, size);
            out.flush();
            ChecksumBufferedOutputStream file = new ChecksumBufferedOutputStream(new FileOutputStream(stored),
                    PACKET_SIZE, ChecksumUtils.createMessageDigestInstance());
            byte[] buffer = new byte[PACKET_SIZE];
            for (long left = size; left > 0; left -= buffer.length) {
                int length = (int) Math.min(left, buffer.length);
                in.readFully(buffer, 0, length);
                file.write(buffer, 0, length);
            }
            file.close();
            out.writeObject(Integer.valueOf((int) (size % PACKET_SIZE)));
            out.flush();
            if (check.equals(GEFolders.FILE_CHECK)) {
                if (((String) in.readObject()).equals(file.calculateChecksum())) {
                    out.writeObject(FolderEvent.SUCCESS);
                } else {
                    out.writeObject(FolderEvent.WARNING);
                    out.writeObject(Integer.valueOf(++attempt));
                    if (attempt <= GEFolders.MAX_ATTEMPS) {
                        continue;
                    }
                    answer(event, out, FolderEvent.FAILURE, null, CHECKSUM_MISMATCH, "Checksum mismatch for " + path);
                    return;
                }
            }
            answer(event, out, FolderEvent.SUCCESS, folder.getName(), 0, null);
            return;
        }
    }

    private void download(String fileId, String downloadPath, FolderEvent event, ObjectInputStream in, ObjectOutputStream out) throws Exception {
        File[] files = new File(store, fileId).listFiles();
        if (files == null || files.length != 1) {
            answer(event, out, FolderEvent.FAILURE, null, FILE_NOT_STORED, "No file is stored with id " + fileId);
            return;
        }
        long size = files[0].length();
        answer(event, out, FolderEvent.DOWNLOAD, null, 0, null);
        out.writeObject(files[0].getName());
        out.writeObject(downloadPath);
        out.writeObject(fileId);
        sendPacketCounts(out, size);
        Files.copy(files[0].toPath(), out);
        out.flush();
        in.readObject();
        answer(event, out, FolderEvent.SUCCESS, files[0].getName(), 0, null);
    }

    /** The packet size, the count of full packets and the count of last bytes, as the client reads them. */
    private static void sendPacketCounts(ObjectOutputStream out, long size) throws IOException {
        out.writeObject(Integer.valueOf(PACKET_SIZE));
        out.writeObject(Integer.valueOf((int) (size / PACKET_SIZE)));
        out.writeObject(Integer.valueOf((int) (size % PACKET_SIZE)));
    }

    private static synchronized File newFileFolder(File store) {
        File folder;
        do {
            folder = new File(store, String.valueOf(++lastId));
        } while (folder.exists());
        folder.mkdirs();
        return folder;
    }

    private static String text(Element request, String name) {
        NodeList nodes = request.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            throw new IllegalArgumentException(name + " is missing");
        }
        return nodes.item(0).getTextContent().trim();
    }

    private static void answer(FolderEvent event, ObjectOutputStream out, String status, String text, int errorCode,
            String errorMessage) throws IOException {
        event.setResponseStatus(status);
        event.setResponseText(text);
        event.setErrorCode(errorCode);
        event.setErrorMessage(errorMessage);
        out.writeObject(event.responseAsXML());
        out.flush();
    }
}
