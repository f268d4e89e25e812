/*
 * Runs the daily_mainpage scenario and reads the card grid Host prints, to check whether one card
 * is hidden according to the company of the user's main department.
 */
package kd.fi.er.formplugin.daily;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class ExpMainpageTest {

    /** The card sizes of the layout Host printed, card id -> "w x h". */
    private static java.util.Map<String, String> sizes(String out) {
        // Takes the first control gridcontainerap line, and throws IllegalStateException if there
        // is none.
        String line = java.util.Arrays.stream(out.split("\n")).filter(l -> l.startsWith("control gridcontainerap"))
                .findFirst().orElseThrow(IllegalStateException::new);
        java.util.Map<String, String> sizes = new java.util.HashMap<>();
        // Parses from the first "[" to the last "]" inclusive, so the card array must be the only
        // bracketed text on that line.
        for (Object card : com.alibaba.fastjson.JSON.parseArray(line.substring(line.indexOf('['), line.lastIndexOf(']') + 1))) {
            com.alibaba.fastjson.JSONObject c = (com.alibaba.fastjson.JSONObject) card;
            // getIntValue gives 0 for a missing w or h, so a card without sizes also reads 0x0. A
            // later card with the same id overwrites the earlier one.
            sizes.put(c.getString("i"), c.getIntValue("w") + "x" + c.getIntValue("h"));
        }
        return sizes;
    }

    @Test
    void controlOffInTheMainDepartmentsCompanyHidesTheCard() {
        String out = HostRuns.run("daily_mainpage");
        // The controlled card reads 0x0, while another card keeps its 4x3.
        assertEquals("0x0", sizes(out).get("503433489312418816"));
        assertEquals("4x3", sizes(out).get("600000000000000001"));
    }

    @Test
    void controlOnKeepsTheLayout() {
        String out = HostRuns.run("daily_mainpage", r -> r.getJSONObject("user").put("id", 8));
        assertEquals("4x3", sizes(out).get("503433489312418816"));
    }

    @Test
    void userWithoutDepartmentGetsTheCardHidden() {
        String out = HostRuns.run("daily_mainpage", r -> r.getJSONObject("user").put("id", 9));
        assertEquals("0x0", sizes(out).get("503433489312418816"));
    }
}
