package com.galvenor.appgratis.core;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class StringHelper {
    /**
     * Try to compare the 2 given strings
     * 
     * @return True if the 2 values are both null or equal, false otherwise
     */
    public static boolean isSame(String valueA, String valueB) {
        boolean result = false;

        if (valueA == null && valueB == null) {
            result = true;
        }
        else if (valueA == null && valueB != null || valueA != null && valueB == null) {
            result = false;
        }
        else {
            result = valueA.equals(valueB);
        }

        return result;
    }    

    /**
     * Convert the given bytes to a hexadecimal string
     */
    public static String createHexString(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Masking prevents sign extension, so byte -1 yields "ff" rather than "ffffffff"; the
            // 0x100 bit, cut off again, keeps two digits a byte, so 10 yields "0a".
            hexString.append(Integer.toHexString(0x100 | (0xFF & bytes[i])).substring(1));
        }

        return hexString.toString();
    }
    
    /**
     * Make the first character upper case, keeping the others unchanged<br>
     * null and empty string are accepted
     */
    public static String capitalizeFirstLetter(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }

        // Uses the default locale, so results can differ by device language, for example with "i"
        // under Turkish.
        String result = s.substring(0, 1).toUpperCase();

        if (s.length() > 1) {
            result += s.substring(1);
        }

        return result;
    }
}
