/*
 * Downloads one archive, checks its MD5 against the expected PackageInfo, unpacks it into a cache
 * folder and hands the folder to PackageManager, then broadcasts success or failure through
 * LocalBroadcastManager. PackageDownloader submits it to an executor as a runnable, and the
 * finally block in run marks it finished and sends one broadcast carrying the info and the
 * required flag. The identifier built from type and name is used both in log messages and as the
 * temp folder name, so two packages with equal type and name share one cache path.
 */
package com.galvenor.appgratis.core.ressources;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.webservice.Webservice;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.compress.archivers.ArchiveException;

public class Package extends Webservice implements WebserviceRunnable {
	
	public static final String DOWNLOAD_SUCCESS_ACTION = "package.download.success";
	public static final String DOWNLOAD_FAIL_ACTION = "package.download.fail";
	
	public PackageInfo infos;
	public String archiveType;
	public boolean required;
	protected boolean success = false;
	
	private boolean finished = false;
	
	public Package(Context context, String url, boolean required, String archiveType, PackageInfo infos) throws MalformedURLException {
		super(context.getApplicationContext(), url);
		if (infos == null) {
			throw new NullPointerException("Null infos");
		}
		if (archiveType == null) {
			throw new NullPointerException("Null archiveType");
		}
		this.infos = infos;
		this.archiveType = archiveType;
		this.required = required;
	}
	
	public Package(Context context, String url, PackageType type, boolean required, String archiveType, String name, String locale, String md5) throws MalformedURLException {
		this(context, url, required, archiveType, new PackageInfo(type, name, locale, md5));
	}

	@Override
	public void run() {
		try {
			byte[] archivedContent = executeRequest();
			// A null body counts as failure without any exception; the finally block still
			// broadcasts the fail action.
			if (archivedContent == null) {
				success = false;
			} else {
				String downloadMD5 = readMD5(archivedContent);
				// Compared case-sensitively against the lowercase hex produced by readMD5, so
				// infos.md5 must be lowercase hex to match.
				if (!downloadMD5.equals(infos.md5)) {
					success = false;
				} else {
					File tempDirectory = unarchive(archivedContent, archiveType);
					// Only an existing output folder counts as unpacked; otherwise the IOException
					// is caught below and reported as a failure.
					if (tempDirectory.exists()) {
						PackageManager.getInstance(applicationContext).writePackage(infos, tempDirectory);
						success = true;
					} else {
						throw new IOException("Error while unarchiving content");
					}
				}
			}
		} catch (Exception e) { 
			Logger.error("Error while downloading package : " + getWebserviceIdentifier(), e);
			success = false;
		} finally {
			// Set before broadcasting, so isFinished already reads true by the time the result is
			// sent.
			finished = true;
			broadcastResult();
		}
	}
	
	protected void broadcastResult() {
		Intent intent;
		
		if (success) {
			intent = new Intent(DOWNLOAD_SUCCESS_ACTION);
		} else {
			intent = new Intent(DOWNLOAD_FAIL_ACTION);
		}
		// Receivers rebuild the outcome from the action plus these two extras; PackageInfo is
		// Serializable, which lets it travel as an extra.
		intent.putExtra("infos", infos);
		intent.putExtra("required", required);
		
		LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
	}

	@Override
	public String getWebserviceIdentifier() {
		return new StringBuilder("package-").append(infos.type.toString()).append("-").append(infos.name).toString();
	}
	
	private String readMD5(byte[] content) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] messageDigest = md.digest(content);

		// lowercase hex, two digits per byte
	    StringBuilder hashtext = new StringBuilder(messageDigest.length * 2);
	    for (byte b : messageDigest) {
	    	// Masking turns the signed byte into 0..255; values under 16 get a leading zero, e.g.
	    	// byte 0x0a becomes "0a" rather than "a", keeping the result 32 characters.
	    	int value = b & 0xff;
	    	if (value < 16) {
	    		hashtext.append('0');
	    	}
	    	hashtext.append(Integer.toHexString(value));
	    }
	    return hashtext.toString();
	}
	
	private File unarchive(byte[] archivedContent, String archiveType) throws IOException, ArchiveException {
		if (archivedContent == null) {
			throw new NullPointerException("Null archivedContent");
		}
		// The folder is the cache dir plus the identifier, e.g. <cache>/package-<type>-<name>.
		String outputFolder = getTempPath();
		File folder = new File(outputFolder);
		Unarchiver.unarchive(archivedContent, archiveType, folder); 
		return folder;
	}
	
	private String getTempPath() {
		return new StringBuilder(applicationContext.getCacheDir().getPath()).append(File.separator).append(getWebserviceIdentifier()).toString();
	}
	
	public boolean isFinished() {
		return finished;
	}
}
