/*
 * Fourteen static getters, each returning one fixed travel greeting through
 * ResManager.loadKDString. The English text is the default, looked up in the "fi-er-business"
 * resources under the key ErTripMobPersonSettingUtil_N. N matches the getter's own suffix, so
 * getwordArray5 reads ErTripMobPersonSettingUtil_5. The getters share no state and may be called
 * in any order.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * The greetings the mobile travel home page shows, one picked at a time, in the user's language.
 */
public class ErTripMobPersonSettingUtil {

    /**
     * Numbering starts at 1 and runs to 14 with no greeting 0, so a caller that picks by a
     * zero-based index must add one, e.g. index 0 maps to getwordArray1.
     */
    public static String getwordArray1() {
        return ResManager.loadKDString("A Journey of a Thousand Miles Begins with a Single Step", "ErTripMobPersonSettingUtil_1", "fi-er-business");
    }

    public static String getwordArray2() {
        return ResManager.loadKDString("Travel Far, Travel Well", "ErTripMobPersonSettingUtil_2", "fi-er-business");
    }

    public static String getwordArray3() {
        return ResManager.loadKDString("Every Trip Is a New Story", "ErTripMobPersonSettingUtil_3", "fi-er-business");
    }

    public static String getwordArray4() {
        return ResManager.loadKDString("See the World, Come Home Safe", "ErTripMobPersonSettingUtil_4", "fi-er-business");
    }

    public static String getwordArray5() {
        return ResManager.loadKDString("Good Trips Start with Good Plans", "ErTripMobPersonSettingUtil_5", "fi-er-business");
    }

    public static String getwordArray6() {
        return ResManager.loadKDString("Wherever You Go, Go with All Your Heart", "ErTripMobPersonSettingUtil_6", "fi-er-business");
    }

    public static String getwordArray7() {
        return ResManager.loadKDString("The Road Is Yours Today", "ErTripMobPersonSettingUtil_7", "fi-er-business");
    }

    public static String getwordArray8() {
        return ResManager.loadKDString("New Places, New Ideas", "ErTripMobPersonSettingUtil_8", "fi-er-business");
    }

    /**
     * Changing a default text here does not change a translation already stored under the same
     * key; the key, not the text, finds it.
     */
    public static String getwordArray9() {
        return ResManager.loadKDString("Pack Light, Travel Bright", "ErTripMobPersonSettingUtil_9", "fi-er-business");
    }

    public static String getwordArray10() {
        return ResManager.loadKDString("Have a Safe and Pleasant Trip", "ErTripMobPersonSettingUtil_10", "fi-er-business");
    }

    public static String getwordArray11() {
        return ResManager.loadKDString("Adventure Awaits", "ErTripMobPersonSettingUtil_11", "fi-er-business");
    }

    public static String getwordArray12() {
        return ResManager.loadKDString("Work Well, Travel Well", "ErTripMobPersonSettingUtil_12", "fi-er-business");
    }

    public static String getwordArray13() {
        return ResManager.loadKDString("Enjoy Every Mile", "ErTripMobPersonSettingUtil_13", "fi-er-business");
    }

    public static String getwordArray14() {
        // Last greeting. Another one needs its own getter and its own unused key,
        // ErTripMobPersonSettingUtil_15.
        return ResManager.loadKDString("Bon Voyage", "ErTripMobPersonSettingUtil_14", "fi-er-business");
    }
}
