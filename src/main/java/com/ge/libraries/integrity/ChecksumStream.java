package com.ge.libraries.integrity;

public interface ChecksumStream {
	
	/**
	 * Algorithm name used by ChecksumUtils to create every digester.
	 */
	public static final String ALGORITHM = "SHA-256";
	
	/*
	This method Calculate the checksum, it must be called when is safety cache all the bytes of the stream.
	After of this call, any update in the stream will be ignored.
	@return String that contains the cheksum
	*/
	
	public String calculateChecksum();
}
