package com.galvenor.appgratis.core.ressources;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.galvenor.appgratis.core.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Read-only provider serving the resources known to {@link PackageManager}, a downloaded file or a
 * bundled asset, as found for the current locale. Its authority is the application's package name
 * followed by {@link #AUTHORITY_SUFFIX}, and a resource is addressed as
 * content://&lt;authority&gt;/&lt;models|skins|scenarios|strings&gt;/&lt;name&gt;, for example
 * content://fr.elromex.freeapps365.activities.ressourceprovider/skins/localized_splash.png or
 * .../models/offers-1.0 (a model gives its index.html, or its popup.json).
 */
public class RessourceProvider extends ContentProvider {

	/**
	 * Appended to the application's package name to give the provider's authority.
	 */
	public static final String AUTHORITY_SUFFIX = ".ressourceprovider";

	/**
	 * Nothing to prepare: the {@link PackageManager} is reached on the first request, because this
	 * runs before the application's own onCreate.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Opens the resource read-only, whatever the mode asked for.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		Ressource<?> ressource = getRessource(uri);
		if (ressource.getType() == Ressource.RessourceType.PACKAGE) {
			File file = (File) ressource.getRessource();
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		}
		// A bundled asset already is a descriptor on its uncompressed bytes inside the APK.
		return (AssetFileDescriptor) ressource.getRessource();
	}

	/**
	 * The MIME type of the file found for the uri, from its extension, or
	 * application/octet-stream when the extension is unknown. Null when nothing is found.
	 */
	@Override
	public String getType(Uri uri) {
		try {
			Ressource<?> ressource = getRessource(uri);
			if (ressource.getType() == Ressource.RessourceType.ASSET) {
				((AssetFileDescriptor) ressource.getRessource()).close();
			}
			String extension = MimeTypeMap.getFileExtensionFromUrl(ressource.getPath());
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			return type != null ? type : "application/octet-stream";
		} catch (IOException e) {
			Logger.warning("No ressource for " + uri, e);
			return null;
		}
	}

	/**
	 * The resources are files only: there are no rows to query.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	/**
	 * Read-only provider.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read-only provider");
	}

	/**
	 * Read-only provider.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only provider");
	}

	/**
	 * Read-only provider.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only provider");
	}

	/**
	 * The first path segment names the type directory, the rest the resource; the lookup goes
	 * as far as {@link FileDepth#ANYWERE} allows.
	 */
	private Ressource<?> getRessource(Uri uri) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2) {
			throw new FileNotFoundException("No type and name in " + uri);
		}
		PackageType type;
		String directory = segments.get(0);
		if ("models".equals(directory)) {
			type = PackageType.MODEL;
		} else if ("skins".equals(directory)) {
			type = PackageType.SKIN;
		} else if ("scenarios".equals(directory)) {
			type = PackageType.SCENARIO;
		} else if ("strings".equals(directory)) {
			type = PackageType.STRING;
		} else {
			throw new FileNotFoundException("Unknown ressource type in " + uri);
		}
		String name = TextUtils.join("/", segments.subList(1, segments.size()));

		Ressource<?> ressource = PackageManager.getInstance(getContext()).getRessource(name, type, FileDepth.ANYWERE);
		if (ressource == null) {
			throw new FileNotFoundException("No ressource for " + uri);
		}
		return ressource;
	}
}
