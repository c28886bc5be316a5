package com.ge.libraries.integrity;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Buffered stream that feeds every byte written to it into the digest; the mirror of
 * ChecksumBufferedInputStream for writing.
 */
public class ChecksumBufferedOutputStream extends BufferedOutputStream implements ChecksumStream {
	
	private String checksum = "";
	private MessageDigest digester;
	private boolean complete = false;
	
	public ChecksumBufferedOutputStream (OutputStream output, int bufferSize, MessageDigest md){
		super(output,bufferSize);
		this.digester = md;
	}
	
	public ChecksumBufferedOutputStream (OutputStream output, MessageDigest md){
		super(output);
		this.digester = md;
	}
	
	/**
	 * The digest is finalised only after the underlying stream has closed.
	 */
	public void close() throws IOException {
		// If closing the stream throws, the checksum is left unset. If it succeeds, every byte is
		// already in the digest, because each write updated it.
		super.close();
		this.calculateChecksum();
	}
	
	public void write(int b) throws IOException {
		super.write(b);
		// The digest is updated only after the buffered write returns, so a write that throws adds
		// nothing to the checksum.
		this.digester.update((byte)b);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		super.write(b, off, len);
		this.digester.update(b, off, len);
	}
	
	/**
	 * MessageDigest.digest() resets the digester, so the result is cached.
	 */
	public String calculateChecksum(){
		// The first call fixes the checksum. Calling this before close leaves out bytes written
		// afterwards, and close then returns the cached value.
		if (!this.complete){
			this.checksum = ChecksumUtils.proccesRawChecksum(this.digester.digest());
			this.complete = true;
		}
		return this.checksum;
	}
}
