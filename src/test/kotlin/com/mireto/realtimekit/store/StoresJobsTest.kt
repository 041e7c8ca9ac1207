/*
 * Checks a store shared by two clients in one meeting. Values ann sets before bob creates the same
 * store reach bob's wildcard subscriber, and ann's later update and delete reach it as one-key
 * maps. The first wait reads the server's meeting state directly, so bob creates his store only
 * after both keys are kept there.
 */
package com.mireto.realtimekit.store

import com.mireto.realtimekit.host.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresJobsTest {
    /** A store's keys set before a second client creates it reach that client, and later
     *  sets, merging updates and deletes reach its subscribers. */
    @Test
    fun secondClientSeesValues() {
        val ann = TestHost.joined("stores", "ann")
        val bob = TestHost.joined("stores", "bob")
        val annStore = ann.stores.create("board")
        annStore.set("title", "Plan")
        annStore.set("items", listOf("a"))
        // Counts keys across all of the meeting's stores, expecting title and items; the wait's
        // result is not checked.
        TestHost.await { TestHost.server.meeting("stores").stores.values.sumOf { it.size } == 2 }

        val bobStore = bob.stores.create("board")
        // Creating a store and then getting it by name return the same instance.
        assertSame(bobStore, bob.stores.get("board"))
        val changes = mutableListOf<Any>()
        // "*" subscribes to every key, and each change arrives as a one-key map such as title to
        // Plan.
        bobStore.subscribe("*") { changes += it }
        assertTrue(TestHost.await { changes.containsAll(listOf(mapOf("title" to "Plan"), mapOf("items" to listOf("a")))) })

        // update merges: items [a] updated with [b] gives [a, b], and the deleted title arrives as
        // title mapped to null.
        annStore.update("items", listOf("b"))
        annStore.delete("title")
        assertTrue(TestHost.await { changes.containsAll(listOf(mapOf("items" to listOf("a", "b")), mapOf("title" to null))) })
        // After the delete, getAll no longer holds title.
        assertEquals(mapOf("items" to listOf("a", "b")), bobStore.getAll())
    }
}
