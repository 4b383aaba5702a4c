/*
 * Checks text against one e-mail pattern compiled once when the class loads.
 */
package com.valsalix.gcldth.util;

import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Requires word characters, dots, plus or minus before the @, then a label and at least one
     * label led by a dot, so text with no dot after the @ fails. matches() tests the whole string.
     */
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * Whether the text is an e-mail address.
     */
    public static boolean emailFormat(String text) {
        return EMAIL.matcher(text).matches();
    }
}
