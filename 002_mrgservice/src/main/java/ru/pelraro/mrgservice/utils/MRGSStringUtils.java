/*
 * A null string and a zero-length string both count as empty.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
