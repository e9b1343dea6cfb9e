/*
 * Converts between lists and separator-joined strings; for null or empty input, both directions
 * return null rather than an empty result.
 */
package com.galvenor.appgratis.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListHelper {
    /**
     * Joins the toString of each element with the separator, so [1, 2, 3] with "," gives "1,2,3".
     * A null separator joins with nothing, and a null element throws.
     */
    public static String getStringWithSeparator(List<?> list, String separator) {

        String result = null;

        if (list != null && list.size() != 0) {
            separator = (separator == null) ? "" : separator;

            StringBuffer strbuf = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
                String value = list.get(i).toString();
                if (i > 0) {
                    strbuf.append(separator);
                }
                strbuf.append(value);
            }

            result = strbuf.toString();
        }

        return result;
    }

    /**
     * Splits on the separator as a regex and caps the list at nbSubstring parts by keeping the
     * rest of the string whole in the last part, so "a,b,c,d" with "," and 2 gives [a, "b,c,d"].
     * nbSubstring must be at least 1 when the split yields more parts.
     */
    public static List<String> getListWithSeparator(String stringlist, String separator, int nbSubstring) {
        List<String> list = null;

        if (stringlist != null && stringlist.length() != 0) {
            separator = (separator == null) ? "" : separator;
            list = new ArrayList<String>(Arrays.asList(stringlist.split(separator)));
            // if we have a bigger parts list , rejoin parts at the end
            if (list.size() > nbSubstring) {

                List<String> tmp = new ArrayList<String>(list.subList(0, nbSubstring - 1));
                // The tail is taken as written: the separator is a regex and cannot be put back.
                tmp.add(stringlist.split(separator, nbSubstring)[nbSubstring - 1]);

                list = tmp;
            }
        }
        return list;
    }

}
