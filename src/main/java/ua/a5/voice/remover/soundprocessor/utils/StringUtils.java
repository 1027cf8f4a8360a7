/*
 * True for null or a zero-length string; a string of spaces counts as not empty.
 */
package ua.a5.voice.remover.soundprocessor.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String str) {
        if (str != null && str.length() != 0) {
            return false;
        }
        return true;
    }

}
