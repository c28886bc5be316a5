/*
 * Checks GEFoldersUtils.encrypt and decrypt against one fixed pair, and that readConfigFile falls
 * back to the default server keys when no section matches the application. The config path is a
 * static field, so it is swapped in and restored in finally.
 */
package com.ge.folders.thinapi.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GEFoldersUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void encryptGivesTheShippedValueAndDecryptReadsItBack() {
		assertEquals("/3s1YbAXH5wtIwLckIwsXD==", GEFoldersUtils.encrypt("secret"));
		assertEquals("secret", GEFoldersUtils.decrypt("/3s1YbAXH5wtIwLckIwsXD=="));
	}

	@Test
	public void defaultServerIsUsedWhenNoEntryMatches() throws Exception {
		File dir = folder.newFolder();
		String ini = "[OtherApp]\napplicationid=" + GEFoldersUtils.encrypt("2002") + "\napppasswd=" + GEFoldersUtils.encrypt("other")
				+ "\nserverurl=elsewhere\nserverid=9\n\ndefaultserverurl=fallback\ndefaultserverid=7\n";
		Files.write(new File(dir, GEFoldersUtils.strConfigFile).toPath(), ini.getBytes());
		String path = GEFoldersUtils.strAPIConfigFilepath;
		GEFoldersUtils.strAPIConfigFilepath = dir.getPath();
		try {
			String[] values = GEFoldersUtils.readConfigFile("1001", "secret");
			// Only the first four values are compared: application id, password, server url and
			// server id.
			assertArrayEquals(new String[] { "1001", "secret", "fallback", "7" }, java.util.Arrays.copyOf(values, 4));
		} finally {
			GEFoldersUtils.strAPIConfigFilepath = path;
		}
	}
}
