import com.ge.folders.thinapi.client.APISSLClient;
import com.ge.folders.thinapi.client.GEFolders;

/**
 * A calling program: java CallAPI.java [--ssl] <xml> <user id> <application id> <password>
 * prints the XML answer of GEFolders.callAPI, or of APISSLClient.callAPI with --ssl.
 */
public class CallAPI {

    public static void main(String[] args) {
        // With --ssl the four arguments shift by one; too few arguments end in
        // ArrayIndexOutOfBoundsException.
        if (args.length > 0 && args[0].equals("--ssl")) {
            System.out.println(APISSLClient.callAPI(args[1], args[2], args[3], args[4]));
        } else {
            System.out.println(GEFolders.callAPI(args[0], args[1], args[2], args[3]));
        }
    }
}
