// Stand-in for the host platform: a text with values per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    /** The Simplified Chinese text; the text is held in one language, so it is that text. */
    default String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }
}
