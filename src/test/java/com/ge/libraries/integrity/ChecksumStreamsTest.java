/*
 * Copies 1000 seeded random bytes from a checksum input stream to a checksum output stream in
 * 123-byte packets and expects both checksums to be the lowercase hex SHA-256 of the data and the
 * copy to match.
 */
package com.ge.libraries.integrity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

public class ChecksumStreamsTest {

	@Test
	public void bothStreamsGiveTheSha256OfThePackets() throws Exception {
		byte[] data = new byte[1000];
		new Random(7).nextBytes(data);
		ChecksumBufferedInputStream in = new ChecksumBufferedInputStream(new ByteArrayInputStream(data), ChecksumUtils.createMessageDigestInstance());
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		ChecksumBufferedOutputStream out = new ChecksumBufferedOutputStream(copy, ChecksumUtils.createMessageDigestInstance());

		byte[] packet = new byte[123];
		for (int i = 0; i < data.length / packet.length; i++) {
			in.read(packet, 0, packet.length);
			out.write(packet, 0, packet.length);
		}
		// 1000 bytes make eight full packets of 123, 984 bytes, so last is 16.
		int last = data.length % packet.length;
		in.read(packet, 0, last);
		out.write(packet, 0, last);
		in.close();
		out.close();

		// Signum 1 reads the digest as unsigned and %064x keeps leading zeros, giving 64 hex
		// digits.
		String expected = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
		assertEquals(expected, in.calculateChecksum());
		assertEquals(expected, out.calculateChecksum());
		assertArrayEquals(data, copy.toByteArray());
	}
}
