/*
 * Part of the stand-in for the app's HTTP backend (see BackendServer). Lists the files of a
 * package folder and builds, with commons-compress, the plain ustar archives that the stand-in
 * serves as resource packages.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * An uncompressed ustar archive of the regular files under one folder.
 * <p>
 * Entries are named by their path relative to the folder ({@code index.html},
 * {@code img/logo.png}), with no entry for the folder itself, so the files land at the root of
 * wherever the archive is unpacked. A name ending in the extra extension {@value #STORED_SUFFIX}
 * (how the app keeps bundled assets uncompressed) loses it. Entries come in name order with a
 * fixed date, so the bytes depend only on the names and contents of the files.
 */
final class TarArchive {

	/**
	 * The extension appended to bundled assets so that they are stored uncompressed.
	 */
	static final String STORED_SUFFIX = ".acc";

	private TarArchive() {
	}

	/**
	 * Lists the files that an archive of a folder holds.
	 * 
	 * @param folder
	 *            The folder
	 * @return The entry names, in archive order, each mapped to its file; empty when the folder
	 *         holds no file
	 */
	static Map<String, File> entries(File folder) {
		List<String> paths = new ArrayList<String>();
		collect(folder, "", paths);
		Collections.sort(paths);
		Map<String, File> entries = new LinkedHashMap<String, File>();
		for (String path : paths) {
			String name = entryName(path);
			// "a.html" sorts before "a.html.acc": a plain file wins over its stored twin.
			if (!entries.containsKey(name)) {
				entries.put(name, new File(folder, path));
			}
		}
		return entries;
	}

	/**
	 * Builds the archive of a folder.
	 * 
	 * @param folder
	 *            The folder
	 * @return The archive bytes
	 * @throws IOException
	 *             A file cannot be read
	 */
	static byte[] build(File folder) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			for (Map.Entry<String, File> entry : entries(folder).entrySet()) {
				TarArchiveEntry header = new TarArchiveEntry(entry.getKey());
				header.setSize(entry.getValue().length());
				// A fixed date and no owner name, so that the bytes, and so the MD5, stay the same.
				header.setModTime(0);
				header.setUserName("");
				tar.putArchiveEntry(header);
				Files.copy(entry.getValue().toPath(), tar);
				tar.closeArchiveEntry();
			}
		}
		return out.toByteArray();
	}

	/**
	 * Collects the relative paths of the regular files under a folder; hidden files and folders
	 * (name starting with a dot) are left out.
	 */
	private static void collect(File folder, String prefix, List<String> paths) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.getName().startsWith(".")) {
				continue;
			}
			if (child.isDirectory()) {
				collect(child, prefix + child.getName() + "/", paths);
			} else if (child.isFile()) {
				paths.add(prefix + child.getName());
			}
		}
	}

	private static String entryName(String path) {
		if (path.endsWith(STORED_SUFFIX) && path.length() > STORED_SUFFIX.length()) {
			return path.substring(0, path.length() - STORED_SUFFIX.length());
		}
		return path;
	}
}
