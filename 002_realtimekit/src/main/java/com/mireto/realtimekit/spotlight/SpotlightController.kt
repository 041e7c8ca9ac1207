/*
 * Holds the tab currently spotlit by the local or a remote user, and checks the self participant's
 * spotlight permission before any outgoing request. Subclasses do the actual sending through the
 * two abstract Internal methods. The entry points that call them log any failure instead of
 * rethrowing it. Incoming assertions go through handleSpotlightAssertion, which checks the JSON
 * and publishes the parsed tab to spotlitActiveTab. Companion helpers convert ActiveTabType to and
 * from the strings "screenshare" and "plugin".
 */
package com.mireto.realtimekit.spotlight

import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.self.RtkSelfParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Responsible for exposing self spotlight scoped API's
 *  Provides functionality to get info related to currently spotlit tab by local/remote self
 */
abstract class SpotlightController(
    protected val controllerContainer: IControllerContainer,
    protected val scope: CoroutineScope,
) {
    /**
     * The default does nothing; subclasses can override it to set up whatever they need before
     * use.
     */
    open fun init() {
        // noop
    }

    /**
     * Starts as null. In this class only handleSpotlightAssertion writes it, and only after a
     * fully valid assertion.
     */
    protected val _spotlitActiveTab = MutableStateFlow<ActiveTab?>(null)

    /** does not represent currently active tab.
     *  It is the tab that is spotlit by either local/remote user */
    val spotlitActiveTab: StateFlow<ActiveTab?> = _spotlitActiveTab

    protected val selfParticipant: RtkSelfParticipant get() = controllerContainer.selfController.self

    /**
     * This is read fresh on each access, so a permission change applies to the next request
     * without rebuilding the controller.
     */
    protected val selfCanSpotLight: Boolean
            get() = controllerContainer.selfController.self.permissions.miscellaneous.canSpotLight

    internal suspend fun spotlightActiveTab(
        id: String,
        tabType: ActiveTabType,
    ) {
        // An unauthorised call only logs and returns, so the caller cannot tell it apart from a
        // successful one.
        if (!selfCanSpotLight) {
            RtkLogger.error("Spotlight::spotlightActiveTab::user not authorised")
            return
        }
        // Failures from the subclass are logged here and not passed on to the caller.
        try {
            spotlightActiveTabInternal(id, tabType)
        } catch (e: Exception) {
            RtkLogger.error("Spotlight::spotlightActiveTab::failed", e)
        }
    }

    /**
     * This works like spotlightActiveTab but is aimed at one peer, with the same permission check
     * and the same error handling.
     */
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
        } catch (e: Exception) {
            RtkLogger.error("Spotlight::spotlightActiveTabToPeer::failed", e)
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
            // A missing userId does not stop processing; the tab is still published with the
            // fallback id.
            val spotlighterUserId =
                spotlightAssertion["userId"]?.jsonPrimitive?.content ?: run {
                    RtkLogger.warn("SpotlightController::handle spotlight assertion::userId not found")
                    ""
                }

            // A missing currentTab, id or type throws, and the catch below turns that into a
            // warning, which leaves the previous spotlit tab unchanged.
            val currentTab =
                spotlightAssertion["currentTab"]?.jsonObject
                    ?: throw IllegalStateException("key currentTab not found")

            val tabId =
                currentTab["id"]?.jsonPrimitive?.content
                    ?: throw IllegalStateException("key id not found in currentTab object")

            val tabTypeString =
                currentTab["type"]?.jsonPrimitive?.content
                    ?: throw IllegalStateException("key type not found in currentTab object")

            // Only "screenshare" and "plugin" are accepted; for example, "video" gives null here
            // and the assertion is dropped.
            val activeTabType =
                getActiveTab(tabTypeString)
                    ?: throw IllegalStateException("invalid active tab type $tabTypeString")

            val receivedActiveTab = ActiveTab(tabId, activeTabType, spotlighterUserId)

            RtkLogger.info("Spotlight::assertion received", mapOf("spotlight" to receivedActiveTab.toString()))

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
        /**
         * Because the when is exhaustive, adding a new ActiveTabType constant will not compile
         * until it gets a string here.
         */
        fun ActiveTabType.getValue(): String =
            when (this) {
                ActiveTabType.SCREENSHARE -> "screenshare"
                ActiveTabType.PLUGIN -> "plugin"
            }

        fun getCurrentTabJsonObject(
            id: String,
            tabType: ActiveTabType,
        ) = buildJsonObject {
            put("id", id)
            put("type", tabType.getValue())
        }

        /**
         * This reverses getValue. Matching is case-sensitive, so "Plugin" gives null.
         */
        fun getActiveTab(value: String) =
            when (value) {
                "screenshare" -> ActiveTabType.SCREENSHARE
                "plugin" -> ActiveTabType.PLUGIN
                else -> null
            }

        const val MESSAGE_TYPE_SPOTLIGHT = "spotlight"
    }
}
