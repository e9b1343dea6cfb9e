/*
 * Checks an encrypt and decrypt round trip on text with accented and non-Latin characters.
 * Decrypting with a different key must not give the text back, and empty text or an empty key must
 * yield null.
 */
package com.galvenor.appgratis.core.security;

import static org.junit.Assert.*;

import org.junit.Test;

public class CipherTest {

	@Test
	public void encryptedTextComesBackWithTheSameKeyOnly() {
		// The key given to the constructor plays no part here; the cryptor uses the key passed to
		// cryptorWithKey.
		Cryptor cryptor = new Cipher("unused").cryptorWithKey("s3cr3t-key");
		String text = "la=fr&re=FR&name=Éloïse ☃ 0";
		String crypted = cryptor.encrypt(text);
		assertNotEquals(text, crypted);
		assertEquals(text, cryptor.decrypt(crypted));
		assertNotEquals(text, new Cipher("other-key").decrypt(crypted));
		assertNull(cryptor.encrypt(""));
		assertNull(cryptor.cryptorWithKey(""));
	}
}
