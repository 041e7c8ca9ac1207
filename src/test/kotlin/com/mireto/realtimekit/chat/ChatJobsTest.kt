/*
 * Exercises chat end to end across clients joined through TestHost. It covers routing of text,
 * file and image messages to the room or to named recipients, the character limit, and editing,
 * deleting, pinning and the filtered fetches. Files are offered through a content provider over
 * the cache dir. Callback results are turned into return values by polling with TestHost.await.
 */
package com.mireto.realtimekit.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.utils.Result
import java.io.File
import java.net.URL
import java.net.URLConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Chat between clients of one meeting on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /** Names and types the files of the cache dir as content://test.files/<name>, as an app's file provider
     *  does; their bytes are registered with Robolectric's content resolver (its descriptors can't be closed). */
    class CacheFiles : ContentProvider() {
        /**
         * Maps a content URI to the cache file with the same last path segment; the !! requires a
         * context and a URI with a path.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        /**
         * Answers every query with one row of display name and size, whatever projection is asked
         * for; for notes.txt that is the name and 10-byte size the test later expects.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file(uri).name, file(uri).length())) }
        /**
         * Guesses the MIME type from the file extension, e.g. notes.txt gives text/plain and
         * pic.png image/png.
         */
        override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Writes the bytes to the cache file and also registers them as the resolver's input stream
     * for the URI, so the provider's query and an opened stream see the same content.
     */
    private fun shared(name: String, bytes: ByteArray): RtkUri {
        Robolectric.setupContentProvider(CacheFiles::class.java, "test.files")
        File(RuntimeEnvironment.getApplication().cacheDir, name).writeBytes(bytes)
        val uri = Uri.parse("content://test.files/$name")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, bytes.inputStream())
        return RtkUri(uri)
    }

    /**
     * Registers the listener at once, so only messages arriving after this call are collected.
     */
    private fun received(client: RealtimeKitClient) = mutableListOf<ChatMessage>().also { list ->
        client.addChatEventListener(object : RtkChatEventListener {
            override fun onNewChatMessage(message: ChatMessage) { list += message }
        })
    }

    /** Runs [start] and waits for the error its callback reports (null for success). */
    private fun <E> outcome(start: ((E?) -> Unit) -> Unit): E? {
        // Keeps every callback, so a second invocation makes single() fail instead of going
        // unnoticed.
        val results = mutableListOf<E?>()
        start { results += it }
        // A missing callback fails the test with "no callback" rather than a bare assertion.
        check(TestHost.await { results.isNotEmpty() }) { "no callback" }
        return results.single()
    }

    @Test
    fun textImageAndFileReachTheRoomOrOnlyTheNamedPeer() {
        val ann = TestHost.joined("chat", "ann")
        val bob = TestHost.joined("chat", "bob")
        val cy = TestHost.joined("chat", "cy")
        val toBob = received(bob)
        val toCy = received(cy)
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

        // Four sends follow: text and a file to Bob only, then an image and a text to the room.
        // Bob should get all four and Cy only the two room messages.
        assertNull(ann.chat.sendTextMessage("for bob", listOf(bob.localUser.id)))
        assertNull(outcome<ChatFileError> { done -> ann.chat.sendFileMessage(shared("notes.txt", "some notes".toByteArray()), listOf(bob.localUser.id), done) })
        assertNull(outcome<ChatFileError> { done -> ann.chat.sendImageMessage(shared("pic.png", png), done) })
        assertNull(ann.chat.sendTextMessage("hello all"))
        assertTrue(TestHost.await { toBob.size == 4 && toCy.size == 2 })

        assertEquals(listOf("for bob", "hello all"), toBob.filterIsInstance<TextMessage>().map { it.message })
        val file = toBob.filterIsInstance<FileMessage>().single()
        assertEquals("notes.txt" to 10L, file.name to file.size)
        val image = toCy.filterIsInstance<ImageMessage>().single()
        // Fetching the image's link over URL proves the upload kept the exact bytes.
        assertArrayEquals(png, URL(image.link).readBytes())
        assertEquals("hello all", (toCy.last() as TextMessage).message)
        val annOfBob = bob.participants.joined.single { it.userId == "ann" }
        // Bob's private history with Ann holds the text and the file, not the image that went to
        // the room.
        assertEquals(listOf(ChatMessageType.TEXT, ChatMessageType.FILE), bob.chat.getPrivateChatMessages(annOfBob).map { it.type })
        // A message of only whitespace is refused before sending.
        assertTrue(ann.chat.sendTextMessage(" ") is ChatTextError.MessageIsBlank)
    }

    /** The limit counts what a reader sees as characters, so an emoji with a skin tone is one. */
    @Test
    fun characterLimitCountsUserPerceivedCharacters() {
        val ann = TestHost.joined("limit", "ann")
        assertNull(ann.chat.setCharacterLimit(3))
        // Each repetition is four UTF-16 code units but counts as one, so three of them fit a
        // limit of 3.
        assertNull(ann.chat.sendTextMessage("\uD83D\uDC4D\uD83C\uDFFD".repeat(3)))
        val error = ann.chat.sendTextMessage("abcd")
        assertTrue(error is ChatTextError.CharacterLimitExceeded)
        // 2001 is rejected as a limit, so the allowed maximum lies below it.
        assertTrue(ann.chat.setCharacterLimit(2001) is ChatConfigError)
    }

    /**
     * Works like outcome but unwraps a successful fetch to its message texts; a failure result
     * makes the cast throw.
     */
    private fun fetched(start: ((Result<FetchMessagesResult, String>) -> Unit) -> Unit): List<String> {
        val results = mutableListOf<Result<FetchMessagesResult, String>>()
        start { results += it }
        check(TestHost.await { results.isNotEmpty() }) { "no callback" }
        return (results.single() as Result.Success).value.messages.map { (it as TextMessage).message }
    }

    @Test
    fun editDeleteAndPinReachTheOthersAndTheFilteredFetches() {
        val ann = TestHost.joined("private-chat", "ann")
        val bob = TestHost.joined("private-chat", "bob")
        val edited = mutableListOf<ChatMessage>()
        val deleted = mutableListOf<String>()
        bob.addChatEventListener(object : RtkChatEventListener {
            override fun onMessageEdited(message: ChatMessage) { edited += message }
            override fun onMessageDeleted(messageId: String) { deleted += messageId }
        })
        ann.chat.sendTextMessage("first")
        ann.chat.sendTextMessage("second")
        ann.chat.sendTextMessage("psst", listOf(bob.localUser.id))
        // Waits until Ann sees both room messages and her private one, and Bob his private one,
        // before reading ids.
        assertTrue(TestHost.await { ann.chat.messages.size == 2 && ann.chat.privateChatMessages.size == 1 && bob.chat.privateChatMessages.size == 1 })
        val (first, second) = ann.chat.messages

        assertTrue(outcome<ChatEditError> { bob.chat.editTextMessage(first.id, "mine now", it) } is ChatEditError.PermissionDenied)
        assertNull(outcome<ChatEditError> { ann.chat.editTextMessage(first.id, "first, edited", it) })
        assertNull(outcome<ChatDeleteError> { ann.chat.deleteMessage(second.id, it) })
        val psst = ann.chat.privateChatMessages.single()
        // Pinning a private message fails, and the error text is checked verbatim.
        assertEquals("Private messages cannot be pinned.", outcome<ChatPinError> { ann.chat.pin(psst.id, it) }?.message)
        assertNull(outcome<ChatPinError> { ann.chat.pin(first.id, it) })
        // Bob's public list ending as one pinned message confirms that both the delete and the pin
        // reached him.
        assertTrue(TestHost.await { deleted.isNotEmpty() && bob.chat.messages.singleOrNull()?.pinned == true })
        assertEquals("first, edited", (edited.single() as TextMessage).message)
        assertEquals(listOf(second.id), deleted)

        // The fetches run from Bob's side; the public one returns only the edited first message,
        // because the second was deleted.
        assertEquals(listOf("first, edited"), fetched { bob.chat.fetchPublicMessages(limit = 10, onResult = it) })
        assertEquals(listOf("psst"), fetched { bob.chat.fetchPrivateMessages("ann", limit = 10, onResult = it) })
        assertEquals(listOf("first, edited"), fetched { bob.chat.fetchPinnedMessages(limit = 10, onResult = it) })
        assertNull(outcome<ChatPinError> { ann.chat.unpin(first.id, it) })
        assertEquals(emptyList<String>(), fetched { bob.chat.fetchPinnedMessages(limit = 10, onResult = it) })
    }
}
