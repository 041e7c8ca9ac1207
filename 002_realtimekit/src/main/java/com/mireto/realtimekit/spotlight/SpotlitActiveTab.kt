package com.mireto.realtimekit.spotlight

/** Represents an active tab and the user who requested it */
class SpotlitActiveTab(
    /** userId of the user who spotlit the tab */
    val spotlighterUserId: String,

    /** details of the spotlit tab */
    val activeTab: ActiveTab,
) {
    /**
     * Equality covers both the spotlighter and the tab, so the same tab spotlit by another user is
     * a different value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpotlitActiveTab) return false

        if (spotlighterUserId != other.spotlighterUserId) return false
        if (activeTab != other.activeTab) return false

        return true
    }

    /**
     * Combines the two fields used by equals, e.g. result = 31 * userHash + tabHash.
     */
    override fun hashCode(): Int {
        var result = spotlighterUserId.hashCode()
        result = 31 * result + activeTab.hashCode()
        return result
    }

    override fun toString(): String = "SpotlitActiveTab(spotlighterUserId=$spotlighterUserId, activeTab=$activeTab)"
}
