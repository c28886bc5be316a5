/*
 * Buffers an input stream and feeds each byte returned to the caller into a message digest, so the
 * digest covers exactly what was read. close finalizes the digest through calculateChecksum, which
 * turns it into hex text and caches it. main copies a file through this stream and a matching
 * output stream, then prints both checksums.
 */
package com.ge.libraries.integrity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class ChecksumBufferedInputStream extends BufferedInputStream implements ChecksumStream {
	
	private String checksum = "";
	private MessageDigest digester;
	private byte checksumB[];
	/**
	 * MessageDigest.digest resets the digester, so without this flag a second call would return
	 * the hash of no bytes.
	 */
	private boolean complete = false;
	
	public ChecksumBufferedInputStream (InputStream input, int bufferSize, MessageDigest md){
    	super(input,bufferSize);
    	this.digester = md;
    }
	
	public ChecksumBufferedInputStream (InputStream input, MessageDigest md){
    	super(input);
    	this.digester = md;
    }
	
	
	public void close() throws IOException {
		super.close();
		this.calculateChecksum();
	}
	
	public  int read() throws IOException {
		int byteReaded = super.read();
		// -1 marks end of stream and must not be hashed; any other value is a byte in 0..255,
		// narrowed to a signed byte.
		if (byteReaded != -1){
			this.digester.update((byte)byteReaded);
		}
		return byteReaded;
	}
	
	public int read (  byte[] b,  int off,  int len) throws IOException {
		int bytesReaded =  super.read (b, off, len);
		// Only the bytesReaded bytes filled from off are hashed, not the whole requested len.
		if (bytesReaded != -1){
			digester.update(b, off, bytesReaded);
		}
		return bytesReaded; 
	}
	
	public int read (byte[] b) throws IOException {
		// Goes through the three-argument read so each byte is hashed once.
		return this.read(b,0,b.length);
	}
	
	
	public String calculateChecksum(){
		if (!this.complete){
			this.checksumB = this.digester.digest();
			this.checksum = ChecksumUtils.proccesRawChecksum(this.checksumB);
			this.complete = true;
		}
		return this.checksum;
	}
	
	
	
	
	
	public static void main(String [] args)throws Exception{
		String f = "C:\\Documents and Settings\\jdoe\\My Documents\\basura\\deleteme\\xorg-x11-fscl-6.8.99.901-1.tar.bz2.tmp";
		File  file = new File(f);
		MessageDigest digester = ChecksumUtils.createMessageDigestInstance();
		MessageDigest digesterOut = ChecksumUtils.createMessageDigestInstance();
		ChecksumBufferedInputStream is2 = new ChecksumBufferedInputStream(new FileInputStream(file),digester);
		ChecksumBufferedOutputStream os2 = new ChecksumBufferedOutputStream( new FileOutputStream(File.createTempFile("123","456")),digesterOut);
		
		
		int buffsize = 123;
		int numberOFpakckets = (int)file.length() / buffsize;
		// For a 500-byte file this gives 4 packets of 123 bytes (492) and a last packet of 8.
		int lastPacketSize = (int)file.length() - (numberOFpakckets * buffsize);
		
		System.out.println(numberOFpakckets);
		System.out.println(lastPacketSize);
		System.out.println((int)file.length());
		System.out.println(lastPacketSize + (numberOFpakckets * buffsize));
		
		
		
		byte [] in = new byte [buffsize];
		
		for (int i = 0; i < numberOFpakckets; i++){
			is2.read(in,0,in.length);
			os2.write(in,0,in.length);
		}
		System.out.println(is2.available());
		// The remainder is read into the tail of the buffer, starting at 123 minus lastPacketSize,
		// and written from the same range.
		int readed = is2.read(in,in.length-lastPacketSize,lastPacketSize);
		os2.write(in,in.length-lastPacketSize,lastPacketSize);
		
		System.out.println(readed);
		System.out.println(is2.available());
		
		
		is2.close();
		os2.close();
		
		System.out.println(is2.calculateChecksum());
		System.out.println(os2.calculateChecksum());
	}

}
