// Stand-in for the host platform: localized texts; the given text is the run's language.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    private static String language = "zh_CN";

    /** The run's language ("lang", zh_CN when not given). */
    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String lang) {
        language = lang == null ? "zh_CN" : lang;
    }
}
