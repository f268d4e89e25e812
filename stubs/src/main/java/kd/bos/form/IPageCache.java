// Stand-in for the host platform: a form's page cache of texts.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    /** Writes the page's pending cache changes through; the stand-in's cache takes them at once. */
    default void saveChanges() {
    }

    /** Holds back writing the cache's changes; the stand-in's cache takes them at once. */
    default void suspendCommit() {
    }

    /** Writes the cache's changes again; the stand-in's cache takes them at once. */
    default void resumeCommit() {
    }
}
