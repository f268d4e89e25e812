package kd.fi.er.common.utils;

/**
 * Text helpers.
 */
public class CharUtil {

    private static final String PUNCTUATION = "。，；、：！？.,;:!?";

    /**
     * The text without the punctuation marks it ends in, so that more text can follow it
     * ("行程1，第2行明细。" gives "行程1，第2行明细"); null stays null.
     */
    public static String replaceLastPunctuationConcise(String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && PUNCTUATION.indexOf(text.charAt(end - 1)) >= 0) {
            end--;
        }
        return text.substring(0, end);
    }
}
