/*
 * Part of the stand-in for the app's HTTP backend (see BackendServer). Builds the plain ustar
 * archives that the stand-in serves as resource packages.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

	private static final int BLOCK = 512;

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
	 *             A file cannot be read, or a name does not fit in a ustar header
	 */
	static byte[] build(File folder) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, File> entry : entries(folder).entrySet()) {
			byte[] content = Files.readAllBytes(entry.getValue().toPath());
			out.write(header(entry.getKey(), content.length));
			out.write(content);
			out.write(new byte[(BLOCK - content.length % BLOCK) % BLOCK]);
		}
		// Two empty blocks end the archive.
		out.write(new byte[2 * BLOCK]);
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

	/**
	 * The 512-byte ustar header of a regular file (mode 0644, owner 0, date 0).
	 */
	private static byte[] header(String name, long size) throws IOException {
		byte[] header = new byte[BLOCK];
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		byte[] prefixBytes = new byte[0];
		if (nameBytes.length > 100) {
			// ustar splits a long path at a '/' into prefix (155 bytes) and name (100 bytes).
			int split = name.lastIndexOf('/');
			while (split > 0) {
				prefixBytes = name.substring(0, split).getBytes(StandardCharsets.UTF_8);
				nameBytes = name.substring(split + 1).getBytes(StandardCharsets.UTF_8);
				if (prefixBytes.length <= 155 && nameBytes.length <= 100) {
					break;
				}
				split = name.lastIndexOf('/', split - 1);
			}
			if (split <= 0) {
				throw new IOException("Name too long for a ustar header: " + name);
			}
		}
		put(header, 0, nameBytes);
		putOctal(header, 100, 8, 0644);
		putOctal(header, 108, 8, 0);
		putOctal(header, 116, 8, 0);
		putOctal(header, 124, 12, size);
		putOctal(header, 136, 12, 0);
		header[156] = '0';
		put(header, 257, "ustar\0".getBytes(StandardCharsets.US_ASCII));
		put(header, 263, "00".getBytes(StandardCharsets.US_ASCII));
		put(header, 345, prefixBytes);

		// The checksum is the byte sum of the header with its own field read as spaces.
		for (int i = 148; i < 156; i++) {
			header[i] = ' ';
		}
		long checksum = 0;
		for (byte b : header) {
			checksum += b & 0xff;
		}
		byte[] digits = String.format("%06o", checksum).getBytes(StandardCharsets.US_ASCII);
		put(header, 148, digits);
		header[154] = 0;
		header[155] = ' ';
		return header;
	}

	private static void put(byte[] header, int offset, byte[] value) {
		System.arraycopy(value, 0, header, offset, value.length);
	}

	/**
	 * Writes a number as zero-padded octal digits followed by a NUL, filling the field.
	 */
	private static void putOctal(byte[] header, int offset, int length, long value) throws IOException {
		String digits = Long.toOctalString(value);
		if (digits.length() > length - 1) {
			throw new IOException("Value too large for a ustar header: " + value);
		}
		StringBuilder field = new StringBuilder();
		for (int i = digits.length(); i < length - 1; i++) {
			field.append('0');
		}
		field.append(digits);
		put(header, offset, field.toString().getBytes(StandardCharsets.US_ASCII));
		header[offset + length - 1] = 0;
	}
}
