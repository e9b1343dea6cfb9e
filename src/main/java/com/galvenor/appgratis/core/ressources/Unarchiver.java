/*
 * Extracts an archive stream of a named format into a directory, with Commons Compress choosing
 * the reader from the type name. The byte-array overload wraps its input and delegates to the
 * stream version, which creates directories as needed and writes each file entry.
 */
package com.galvenor.appgratis.core.ressources;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;

public class Unarchiver {
	
	public static void unarchive(InputStream content, String archiveType, File destination) throws ArchiveException, IOException {
		int len;
		byte[] buffer;
		ArchiveInputStream is = null;
		ArchiveEntry entry;
		String fileName;
		File currentFile;
		FileOutputStream fos;
		
		if(content == null)
			throw new NullPointerException("Null content given");
		if(archiveType == null)
			throw new NullPointerException("Null archiveType given");
		if(destination == null)
			throw new NullPointerException("Null destination given");
		
		try {
			if(!destination.exists())
				destination.mkdirs();

			// The trailing separator makes the prefix test below exact: with destination
			// /data/out, an entry resolving to /data/outside does not match /data/out/.
			String destinationPath = destination.getCanonicalPath() + File.separator;

			is = new ArchiveStreamFactory().createArchiveInputStream(archiveType, content);
			buffer = new byte[1024];

			while((entry = is.getNextEntry()) != null) {
				fileName = entry.getName();
				currentFile = new File(destination, fileName);
				// Skip entries that would end up outside the destination directory
				if(!currentFile.getCanonicalPath().startsWith(destinationPath)) {
					continue;
				}
				if(entry.isDirectory()) {
					currentFile.mkdirs();
				} else {
					// Parents are created first because an archive need not list directory entries
					// before the files inside them.
					new File(currentFile.getParent()).mkdirs();
					fos = null;
					try {
						fos = new FileOutputStream(currentFile);
						// The archive stream reports end of data at the end of the current entry,
						// so this loop copies exactly one entry's bytes.
						while ((len = is.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					} finally {
						if(fos != null) {
							try {
								fos.close();
							} catch(Exception e) {

							}
						}
					}
				}
			}
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception e) {
				}
			}
		}
	}

	
	public static void unarchive(byte[] content, String archiveType, File destination) throws ArchiveException, IOException {
		unarchive(new ByteArrayInputStream(content), archiveType, destination);
	}
}
