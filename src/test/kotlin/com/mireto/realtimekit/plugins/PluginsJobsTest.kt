/*
 * Several clients join with the same app-given board plugin and see one another's activations,
 * with a listener per client that records "on" or "off" entries by plugin id. The ids carry the
 * meeting id as a prefix, such as "plugins:board" and "late:board". The second test uses a meeting
 * of its own and waits for the server's stores before a later client joins, so that it learns the
 * active plugin from the stores and not from a live event.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.models.RtkMeetingInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginsJobsTest {
    /** A plugin given by the app is activated by one client and deactivated by another; each sees the other's change. */
    @Test
    fun activateAndDeactivateAcrossClients() {
        // Both clients join the default "plugins" meeting, so each one sees the other's changes.
        val ann = joinedWithPlugin("ann")
        val bob = joinedWithPlugin("bob")
        val annHeard = mutableListOf<String>()
        val bobHeard = mutableListOf<String>()
        ann.addPluginsEventListener(heard(annHeard))
        bob.addPluginsEventListener(heard(bobHeard))

        // activate returns null when it succeeds.
        assertNull(ann.plugins.all.single().activate())
        assertTrue(TestHost.await { "on plugins:board" in bobHeard })
        // enabledBy names the client that activated the plugin, not the one that observes it.
        assertEquals(ann.localUser.id, bob.plugins.active.single().enabledBy)
        // The plugin view loads the config's url, not its icon, as the shadow's last loaded URL
        // shows.
        assertEquals("https://plugins.test/board", shadowOf(bob.plugins.active.single().getPluginView()).lastLoadedUrl)

        // Deactivation by the other client must reach Ann in the same way.
        assertNull(bob.plugins.active.single().deactivate())
        assertTrue(TestHost.await { "off plugins:board" in annHeard })
        // On failure, the message shows each client's active count and heard events.
        assertTrue("ann ${ann.plugins.active.size} $annHeard, bob ${bob.plugins.active.size} $bobHeard",
            TestHost.await { ann.plugins.active.isEmpty() && bob.plugins.active.isEmpty() })
    }

    /** A client joining after a plugin was activated learns it from the plugins store's keys. */
    @Test
    fun laterClientSeesActivePlugin() {
        // The meeting "late" is kept apart from "plugins" because the server in TestHost keeps
        // meeting state across tests.
        val ann = joinedWithPlugin("ann", "late")
        assertNull(ann.plugins.all.single().activate())
        // Waits until the server's stores for "late" hold exactly one entry in total, so the
        // activation is stored before bob joins.
        assertTrue(TestHost.await { TestHost.server.meeting("late").stores.values.sumOf { it.size } == 1 })

        val bob = joinedWithPlugin("bob", "late")
        assertTrue(TestHost.await { bob.plugins.active.map { it.id } == listOf("late:board") })
    }

    private fun heard(into: MutableList<String>) = object : RtkPluginsEventListener {
        override fun onPluginActivated(plugin: RtkPlugin) { into += "on ${plugin.id}" }
        override fun onPluginDeactivated(plugin: RtkPlugin) { into += "off ${plugin.id}" }
    }

    private fun joinedWithPlugin(id: String, meetingId: String = "plugins"): RealtimeKitClient {
        val client = TestHost.client()
        // Arguments in order: id, name, icon URL, plugin URL, and permissions that allow both
        // activate and deactivate.
        val board = RtkClientPluginConfig("board", "Board", "https://plugins.test/board.png", "https://plugins.test/board",
            RtkClientPluginPermissions(canActivate = true, canDeactivate = true))
        // The plugin reaches the client only through RtkMeetingInfo.plugins.
        val info = RtkMeetingInfo(TestHost.token(meetingId, id), baseDomain = TestHost.server.baseDomain, plugins = listOf(board))
        check(TestHost.call { done -> client.init(info, { done(null) }, { done(it) }) } == null)
        check(TestHost.call { done -> client.joinRoom({ done(null) }, { done(it) }) } == null)
        return client
    }
}
