/*
 * Maps crypt modes to the integer codes 0 and 1 and back; fromValue scans values() and throws
 * IllegalArgumentException for any other code.
 */
package com.galvenor.appgratis.core.security;

public enum CryptMode {
	NONE (0),
	CIPHER (1);
	
	private int value;
	
	private CryptMode ( int value ) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}

    public static CryptMode fromValue( int value ) throws IllegalArgumentException {
        for (CryptMode cryptValue: CryptMode.values()) {
            if (cryptValue.getValue() == value) {
                return cryptValue;
            }
        }
        throw new IllegalArgumentException("Unknown parameter.");
    }
}
