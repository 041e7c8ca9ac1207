/*
 * Holds the currently spotlit tab as a StateFlow and defines permission-checked entry points that
 * subclasses fill in with their transport. spotlightActiveTab and the protected
 * spotlightActiveTabToPeer check canSpotLight, then delegate to the abstract Internal methods and
 * log any exception instead of throwing. Incoming JSON assertions go through
 * handleSpotlightAssertion, the only place in this class that writes _spotlitActiveTab. The
 * companion maps ActiveTabType to and from the wire strings used when sending and receiving.
 */
package com.mireto.realtimekit.spotlight

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.self.SelfController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

public abstract class SpotlightController(
    protected val selfController: SelfController,
    protected val scope: CoroutineScope,
) {
    /**
     * Starts as null, meaning nothing is spotlit, and nothing in this class sets it back to null.
     */
    protected val _spotlitActiveTab: MutableStateFlow<ActiveTab?> = MutableStateFlow(null)
    public val spotlitActiveTab: StateFlow<ActiveTab?>
        get() = _spotlitActiveTab

    protected val selfParticipant: RtkSelfParticipant
        get() = selfController.self

    /**
     * Re-read from the self participant's permissions on every access, so it reflects the current
     * value.
     */
    protected val selfCanSpotLight: Boolean
        get() = selfController.self.permissions.miscellaneous.canSpotLight

    /**
     * Subclasses override this to register listeners, so it must be called after construction.
     */
    open fun init() { }

    internal suspend fun spotlightActiveTab(
        id: String,
        tabType: ActiveTabType,
    ) {
        // Unauthorised calls are logged and return without sending anything.
        if (!selfCanSpotLight) {
            RtkLogger.error("Spotlight::spotlightActiveTab::user not authorised")
            return
        }

        // Any exception from the transport is logged and not rethrown, so callers never see send
        // failures.
        try {
            spotlightActiveTabInternal(id, tabType)
        } catch (exception: Exception) {
            RtkLogger.error("Spotlight::spotlightActiveTab::failed", exception)
        }
    }

    protected suspend fun spotlightActiveTabToPeer(
        peerId: String,
        tabId: String,
        tabType: ActiveTabType,
    ) {
        if (!selfCanSpotLight) {
            RtkLogger.error("Spotlight::spotlightActiveTabToPeer::user not authorised")
            return
        }

        try {
            spotlightActiveTabToPeerInternal(peerId, tabId, tabType)
        } catch (exception: Exception) {
            RtkLogger.error("Spotlight::spotlightActiveTabToPeer::failed", exception)
        }
    }

    protected abstract suspend fun spotlightActiveTabInternal(
        id: String,
        tabType: ActiveTabType,
    )

    protected abstract suspend fun spotlightActiveTabToPeerInternal(
        peerId: String,
        tabId: String,
        tabType: ActiveTabType,
    )

    protected fun handleSpotlightAssertion(spotlightAssertion: JsonObject) {
        try {
            // A missing userId is tolerated: it is logged and an empty user id is stored. A
            // missing tab field instead throws into the catch below and leaves the current value
            // unchanged.
            val spotlighterUserId = spotlightAssertion["userId"]?.jsonPrimitive?.content ?: run {
                RtkLogger.warn("SpotlightController::handle spotlight assertion::userId not found")
                ""
            }
            val currentTab = spotlightAssertion["currentTab"]?.jsonObject ?: error("key currentTab not found")
            val tabId = currentTab["id"]?.jsonPrimitive?.content ?: error("key id not found in currentTab object")
            val tabTypeString = currentTab["type"]?.jsonPrimitive?.content ?: error("key type not found in currentTab object")
            // Example: {"userId":"u1","currentTab":{"id":"t9","type":"plugin"}} yields
            // ActiveTab(id="t9", type=PLUGIN, userId="u1"). A type of "Plugin" matches nothing
            // here and is rejected.
            val activeTabType = getActiveTab(tabTypeString) ?: error("invalid active tab type $tabTypeString")
            val receivedActiveTab =
                ActiveTab(
                    id = tabId,
                    type = activeTabType,
                    userId = spotlighterUserId,
                )
            RtkLogger.info(
                "Spotlight::assertion received",
                mapOf("spotlight" to receivedActiveTab.toString()),
            )
            // Each valid assertion replaces the previous one, so the latest one received wins.
            _spotlitActiveTab.value = receivedActiveTab
        } catch (e: Exception) {
            RtkLogger.warn(
                "SpotlightController::handle spotlight assertion failed",
                mapOf("assertion" to spotlightAssertion.toString()),
                e,
            )
        }
    }

    protected companion object {
        public const val MESSAGE_TYPE_SPOTLIGHT: String = "spotlight"

        /**
         * This when is exhaustive, so a new ActiveTabType value will not compile until it is
         * mapped here. It must also be added to getActiveTab, whose else branch would otherwise
         * return null for it.
         */
        public fun ActiveTabType.getValue(): String {
            return when (this) {
                ActiveTabType.SCREENSHARE -> "screenshare"
                ActiveTabType.PLUGIN -> "plugin"
            }
        }

        public fun getCurrentTabJsonObject(
            id: String,
            tabType: ActiveTabType,
        ): JsonObject {
            return buildJsonObject {
                put("id", id)
                put("type", tabType.getValue())
            }
        }

        /**
         * The match is exact and case-sensitive, and it is the inverse of getValue for both enum
         * values.
         */
        public fun getActiveTab(value: String): ActiveTabType? {
            return when (value) {
                "screenshare" -> ActiveTabType.SCREENSHARE
                "plugin" -> ActiveTabType.PLUGIN
                else -> null
            }
        }
    }
}
