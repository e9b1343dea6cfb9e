/*
 * Serializable value naming one package by type, name, locale and md5; the constructor rejects a
 * null or empty value with a NullPointerException. Equality compares all four fields, and
 * PackageDownloader relies on it to find a finished package in its lists from the copy carried by
 * a broadcast.
 */
package com.galvenor.appgratis.core.ressources;

import java.io.Serializable;
import java.util.Arrays;

public class PackageInfo implements Serializable {
	
	
	private static final long serialVersionUID = 1L;
	
	public PackageType type;
	public String name;
	public String locale;
	public String md5;
	
	public PackageInfo(PackageType type, String name, String locale, String md5) {
		if (name == null || name.length() == 0) {
			throw new NullPointerException("Null name given");
		}
		if (type == null) {
			throw new NullPointerException("Null type given");
		}
		if (locale== null || locale.length() == 0) {
			throw new NullPointerException("Null locale given");
		}
		if (md5 == null || md5.length() == 0) {
			throw new NullPointerException("Null md5 given");
		}
		
		this.type = type;
		this.name = name;
		this.locale = locale;
		this.md5 = md5;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof PackageInfo)) {
			return false;
		}
		PackageInfo compared = (PackageInfo) o;
		// type is compared by reference; name, locale and md5 are compared with equals and cannot
		// be null once the constructor has passed.
		return ((this.type == compared.type) && name.equals(compared.name) && this.locale.equals(compared.locale) && this.md5.equals(compared.md5));
	}
	
	/**
	 * Built from the same four fields as equals, so equal infos meet in a hash set or map.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { type, name, locale, md5 });
	}
}
