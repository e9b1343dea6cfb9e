/*
 * Builds a tar archive in memory with four entries, each holding its own name as content. Two
 * entries stay inside the destination and two climb out of it: "../out-evil/x.txt" directly and
 * "css/../../up.txt" after normalizing. The archive is unpacked into "out" under a temporary
 * folder. The test checks that only the two inside entries are written and that nothing appears
 * beside "out".
 */
package com.galvenor.appgratis.core.ressources;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnarchiverTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void entriesLeavingTheDestinationAreSkipped() throws Exception {
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
			for (String name : new String[] { "./index.html", "css/app.css", "../out-evil/x.txt", "css/../../up.txt" }) {
				TarArchiveEntry entry = new TarArchiveEntry(name);
				// The declared size must equal the bytes written; the names are ASCII, so their
				// length equals their UTF-8 byte count.
				entry.setSize(name.length());
				out.putArchiveEntry(entry);
				out.write(name.getBytes("UTF-8"));
				out.closeArchiveEntry();
			}
		}
		Unarchiver.unarchive(tar.toByteArray(), "tar", new File(temp.getRoot(), "out"));
		// A root holding only "out" shows that neither escaping entry created a file or folder
		// outside it.
		assertArrayEquals(new String[] { "out" }, temp.getRoot().list());
		assertArrayEquals(new String[] { "app.css" }, new File(temp.getRoot(), "out/css").list());
		// The "./" prefix resolves to out/index.html, and the content is written unchanged.
		assertArrayEquals("./index.html".getBytes("UTF-8"), Files.readAllBytes(new File(temp.getRoot(), "out/index.html").toPath()));
	}
}
