/*
 * Turns raw digest bytes into hex text and creates SHA-256 digesters for the checksum streams.
 */
package com.ge.libraries.integrity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumUtils {
	
	public static String proccesRawChecksum(byte [] checksum){
		String chech = "";
		for (int i = 0; i < checksum.length; i ++){
			int ii = checksum[i] & 0xFF;
			String hexNum = Integer.toHexString(ii);
		    // Each byte becomes two lowercase hex digits: 10 gives "0a", and -1 masked to 255
		    // gives "ff". A 32-byte SHA-256 digest therefore yields 64 characters.
		    chech += (hexNum.length() == 1) ? "0"+hexNum : hexNum ;
		}
		
		return chech;
	}
	
	public static MessageDigest createMessageDigestInstance(){
		MessageDigest md = null;
		try {
			// md stays null when the runtime has no SHA-256 implementation.
			md = MessageDigest.getInstance(ChecksumStream.ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			
		}
		return md;
	}

}
