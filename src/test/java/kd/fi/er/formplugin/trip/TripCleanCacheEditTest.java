/*
 * Tests that the cache-clearing action removes only the typed key from the er app cache: after the
 * click one entry remains, and without the click both stay.
 */
package kd.fi.er.formplugin.trip;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.HostRuns;

class TripCleanCacheEditTest {

    @Test
    void clearCacheRemovesOnlyTheTypedKey() {
        String out = HostRuns.run("cleancache");
        assertTrue(out.contains("er: {tripstd_upgrade=2026-01-01}"), out);
    }

    @Test
    void withoutAClickTheCacheStays() {
        // Removes event index 1, the click, so month_all remains in the cache next to the other
        // key.
        String out = HostRuns.run("cleancache", r -> r.getJSONArray("events").remove(1));
        assertTrue(out.contains("er: {month_all=admin, tripstd_upgrade=2026-01-01}"), out);
    }
}
