/*
 * String helpers that pull picture URLs out of JSON-like text by splitting it, and that filter a
 * string down to a fixed character set.
 */
package com.lanvizo.kissme.utils;

import java.util.ArrayList;

public class StringUtil {
    /**
     * Splits on commas, then splits each piece on the quote-colon-quote separator, keeping values
     * longer than 5 characters. It cuts 3 trailing characters from the last piece and 2 from the
     * others, then removes backslashes. For [{"p":"a\/b.jpg"},{"p":"c.jpg"}] this gives a/b.jpg
     * and c.jpg.
     */
    public static ArrayList<Object> getPicStringArray(String picStr) {
        ArrayList<Object> picList = new ArrayList<Object>();

        if (picStr != null && !picStr.equals("")) {
            try {
                String[] strarray = picStr.trim().split(",");
                for (int i = 0; i < strarray.length; i++) {
                    String[] strTemp = strarray[i].trim().split("\":\"");

                    if (strTemp.length == 2) {

                        if (strTemp[1].length() > 5) {
                            if (i == strarray.length - 1) {
                                picList.add(strTemp[1].substring(0,
                                        strTemp[1].length() - 3).replaceAll("\\\\",
                                        ""));
                            } else {
                                picList.add(strTemp[1].substring(0,
                                        strTemp[1].length() - 2).replaceAll("\\\\",
                                        ""));
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // Any exception ends parsing and keeps the items already added.
                System.out.println("" + e.toString());
            }
        }
        return picList;
    }

    /**
     * Keeps, one character at a time, only lowercase letters, digits, underscore, hyphen, slash,
     * colon and dot; for example "Ab c/1" gives "bc/1".
     */
    public static String getValues(String str) {
        StringBuffer retStr = new StringBuffer("");
        String patternStr = "[0-9a-z_\\-/:\\.]";
        for (int i = 0; i < str.length(); i++) {
            String c = str.substring(i, i + 1);
            if (c.matches(patternStr)) {
                retStr.append(c);
            }
        }
        return retStr.toString();
    }

}
