/*
 * Checks RtkMeetingInfo.fromMap: a map with the required keys parses, a plugins list keeps only
 * complete map entries, and a missing required key throws.
 */
package com.mireto.realtimekit.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: with android-all on the classpath, the Kotlin runtime reads android.os.Build.
@RunWith(RobolectricTestRunner::class)
class RtkMeetingInfoTest {
    /**
     * The keys the tests treat as required; the second test removes baseDomain from this map.
     */
    private val required =
        mapOf<String, Any?>("authToken" to "t", "enableAudio" to false, "enableVideo" to true, "baseDomain" to "example.test")

    @Test
    fun fromMapKeepsCompletePluginsAndSkipsIncompleteOnes() {
        // Three plugin entries: a complete one, one with no url and one that is not a map; only
        // "p1" must survive.
        val info =
            RtkMeetingInfo.fromMap(
                required +
                    ("plugins" to
                        listOf(
                            mapOf("id" to "p1", "name" to "Board", "icon" to "i", "url" to "https://p1", "permissions" to mapOf("canActivate" to true)),
                            mapOf("id" to "p2", "name" to "No url", "icon" to "i"),
                            "not a map",
                        )),
            )

        assertEquals("example.test", info.baseDomain)
        assertFalse(info.enableAudio)
        assertEquals(listOf("p1"), info.plugins.map { it.id })
        assertTrue(info.plugins[0].permissions.canActivate)
        // The permissions map gives only canActivate, so canDeactivate falls back to false.
        assertFalse(info.plugins[0].permissions.canDeactivate)
    }

    /**
     * Any Exception subtype satisfies this test, so it does not pin which error fromMap throws.
     */
    @Test(expected = Exception::class)
    fun fromMapFailsWithoutARequiredKey() {
        RtkMeetingInfo.fromMap(required - "baseDomain")
    }
}
