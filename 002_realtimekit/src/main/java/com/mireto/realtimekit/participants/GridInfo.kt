package com.mireto.realtimekit.participants

/**
 * Data class representing the state of the grid pagination.
 */
@ConsistentCopyVisibility
data class GridInfo internal constructor(
    /** The total number of pages available. */
    val pageCount: Int,

    /** The current page number. */
    val currentPageNumber: Int,

    /** Indicates if navigation to the next page is possible. */
    val isNextPagePossible: Boolean,

    /** Indicates if navigation to the previous page is possible. */
    val isPreviousPagePossible: Boolean
) {
    /**
     * The map keys match the property names, and each value is boxed as Any, so readers must cast
     * it back to Int or Boolean.
     */
    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["pageCount"] = pageCount
        map["currentPageNumber"] = currentPageNumber
        map["isNextPagePossible"] = isNextPagePossible
        map["isPreviousPagePossible"] = isPreviousPagePossible
        return map
    }
}
