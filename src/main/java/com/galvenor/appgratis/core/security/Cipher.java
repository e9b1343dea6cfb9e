/*
 * Reversibly scrambles strings under a character key. The text's bytes, a zero terminator and
 * optional random padding are mixed by two chained passes, each repeated once per slot. Every
 * result is then written as two characters from CHARS, shifted by the key. Deciphering reads the
 * pairs back, undoes the passes in reverse order and keeps the bytes before the first zero. The
 * fixed variants add no padding, so the same text and key give the same output; cipher adds random
 * padding so the output varies, and encrypt and decrypt wrap both with UTF-8 and return null on
 * empty input or failure.
 */
package com.galvenor.appgratis.core.security;

import com.galvenor.appgratis.core.Logger;

import java.io.UnsupportedEncodingException;

public class Cipher implements Cryptor {

    /**
     * A permutation of the 62 digits and letters; its length is the base of the two-character
     * encoding, and encoding and decoding must use the same order.
     */
    public static char[] CHARS = { 
        '0' , 'C' , 'D' , 'P' , 'Q' , 'c', 'd', 'p' ,'q' , 
        '9' , 'A' , 'B' , '1' , '2' , 'E', 'F', 'G' ,'H' , 'I' , 'J' , 'K' , 'L' , 
        'M' , 'N' , 'O' , '3' , '4' , 'R' , 'S' , 'T' , 'U' , 'V' , 'W' , 'X' , 'Y' , 'Z', 
        'a', 'b', '5' , '6' , 'e' , 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 
        'n' , 'o' , '7' , '8' , 'r' , 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'   
    };

    /**
     * Slot i uses key[i % key.length], so the key must not be empty; cryptorWithKey refuses empty
     * keys.
     */
    private char[] key;

    public Cipher(String key) {
        this.key = key.toCharArray();
    }

    public String cipherFixed(String s, String charset)
            throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes(charset);
        // One slot per byte plus the terminator and no padding: 3 bytes give 4 slots and 8
        // characters.
        return doCipher(bytes, bytes.length + 1);
    }

    public String cipherFixed(String s) {
        try {
            return cipherFixed(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unkwnon charset UTF-8 ???", e);
        }
    }

    public String cipher(String s, String charset)
            throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes(charset);
        // Adds 0 to 4 random padding slots after the terminator, so 3 bytes yield 8 to 16
        // characters.
        return doCipher(bytes, bytes.length + 1 + (int) (Math.random() * 5));
    }

    public String cipher(String s) {
        try {
            return cipher(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unkwnon charset UTF-8 ???", e);
        }
    }

    public String decipher(String s, String charset)
            throws UnsupportedEncodingException {
        return new String(doDecipher(s), charset);
    }

    public String decipher(String s) {
        try {
            return decipher(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unkwnon charset UTF-8 ???", e);
        }
    }

    private String doCipher(byte[] bytes, int len) {

        int nbr = bytes.length;
        int rndNbr = len;
        int[] table = new int[rndNbr];

        int i;
        for (i = 0; i < nbr; i++) {
            // Bytes are signed here, but the mod-256 passes bring every slot into 0..255, and the
            // byte cast in doDecipher restores the sign.
            table[i] = bytes[i];
        }

        // Decoding keeps only the slots before the first zero, which drops the random padding
        // after it.
        table[nbr] = 0;

        for (i = nbr + 1; i < rndNbr; i++) {
            table[i] = ((int) (Math.random() * 256)) % 256;
        }

        int k;
        // Forward pass: each slot subtracts its right neighbour, not yet changed in this pass,
        // plus an index-dependent term; it is repeated rndNbr times, and doDecipher repeats its
        // inverse the same number of times, taken from half the string length.
        for (k = 0; k < rndNbr; k++) {
            for (i = 0; i < rndNbr - 1; i++) {
                table[i] = (table[i] + i * 11 + i * i * 3 + 13 - table[i + 1])
                        % 256;

                if (table[i] < 0) {
                    table[i] += 256;
                }
            }
        }

        // Backward pass: walking down, each slot subtracts its left neighbour, which is still
        // unchanged, so decoding can undo it by walking upward.
        for (k = 0; k < rndNbr; k++) {
            for (i = rndNbr - 1; i > 0; i--) {
                table[i] = (table[i] + i * 7 + i * i * 5 + 17 - table[i - 1])
                        % 256;

                if (table[i] < 0) {
                    table[i] += 256;
                }
            }
        }

        char[] chars = new char[rndNbr * 2];

        // The low character carries v mod 62 and the high one v / 62 (0..4): v = 200 gives indices
        // 14 and 3 before the key shift, and 14 + 3 * 62 = 200.
        for (i = 0; i < rndNbr; i++) {
            chars[i * 2] = encodeChar(table[i], i);
            chars[i * 2 + 1] = encodeChar(table[i] / CHARS.length, i);
        }

        return String.copyValueOf(chars);
    }

    private char encodeChar(int v, int i) {
        // Adds the key character's code mod 62 to the index and wraps it; decodeChar subtracts the
        // same shift.
        int j = i % key.length;
        int k = ((int) key[j]) % CHARS.length;
        int r = (v + k) % CHARS.length;
        return CHARS[r];
    }

    private byte[] doDecipher(String str) {

        int rndNbr = str.length();
        // A trailing odd character is ignored; nbr equals the encoder's slot count.
        int nbr = rndNbr / 2;

        char[] table = new char[rndNbr];

        int i;
        for (i = 0; i < rndNbr; i++) {
            table[i] = str.charAt(i);
        }

        int[] ints = new int[nbr];

        for (i = 0; i < nbr; i++) {
            ints[i] = decodeChar(table[i * 2], i)
                    + decodeChar(table[i * 2 + 1], i) * CHARS.length;
        }

        int k;
        // Undoes the backward pass first, walking upward so that ints[i - 1] is already restored.
        for (k = 0; k < nbr; k++) {
            for (i = 1; i < nbr; i++) {

                ints[i] = (ints[i] + ints[i - 1] - 17 - i * i * 5 - i * 7)
                        % 256;
                if (ints[i] < 0) {
                    ints[i] += 256;
                }
            }
        }

        // Then undoes the forward pass walking downward, using the already restored right
        // neighbour.
        for (k = 0; k < nbr; k++) {
            for (i = nbr - 2; i >= 0; i--) {

                ints[i] = (ints[i] + ints[i + 1] - 13 - i * i * 3 - i * 11)
                        % 256;
                if (ints[i] < 0) {
                    ints[i] += 256;
                }
            }
        }

        byte[] temp = new byte[nbr];

        // Copies up to the terminator; the (byte) cast maps 128..255 back to negative bytes.
        for (i = 0; i < nbr && ints[i] != 0; i++) {
            temp[i] = (byte) ints[i];
        }

        byte[] bytes = new byte[i];
        System.arraycopy(temp, 0, bytes, 0, i);

        return bytes;
    }

    private int decodeChar(char c, int i) {

        int ci = 0;
        int r = 0;

        // A character outside CHARS leaves r at 0 and decodes as index 0.
        for (ci = 0; ci < CHARS.length; ci++) {
            if (CHARS[ci] == c) {
                r = ci;
                break;
            }
        }

        int j = i % key.length;
        int k = ((int) key[j]) % CHARS.length;
        int v = (r - k + CHARS.length) % CHARS.length;

        return v;
    }


    @Override
    public Cryptor cryptorWithKey(String key) {
        // Returns a separate instance; this instance's own key plays no part.
        return ((key == null) || (key.length() == 0)) ? null : new Cipher(key);
    }

    @Override
    public String decrypt(String crypted) {
        String result = null;
        if ((crypted != null) && (crypted.length() != 0)) {
            try {
                // Any failure, such as a key or charset error, is logged with the input and yields
                // null.
                result = decipher(crypted);
            } catch (Exception e) {
                Logger.error("Error while deciphing: " + crypted, e);
            }
        }
        return result;
    }

    @Override
    public String encrypt(String tocrypt) {
        String result = null;
        if ((tocrypt != null) && (tocrypt.length() != 0)) {
            try {
                result = cipher(tocrypt);
            } catch (Exception e) {
                Logger.error("Error while ciphing", e);
            }
        }
        return result;
    }

}
