package com.galvenor.appgratis.core.security;

public interface Cryptor {

	/**
	 * @param key
	 * @return a valid Cryptor object, or null if key is null or has no length.
	 */
	public Cryptor cryptorWithKey(String key);
	
	/**
	 * @param tocrypt
	 * @return the crypted string, or null if the uncrypted string is null or has no length.
	 */
	public String encrypt(String tocrypt);

	/**
	 * @param crypted
	 * @return the uncrypted string, or null if the crypted string is null or has no length.
	 */
	public String decrypt(String crypted);
}
