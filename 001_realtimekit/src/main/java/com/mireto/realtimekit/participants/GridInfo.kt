/*
 * Immutable snapshot of grid paging: page count, current page and navigation flags.
 */
package com.mireto.realtimekit.participants

@ConsistentCopyVisibility
data class GridInfo internal constructor(
    val pageCount: Int,
    val currentPageNumber: Int,
    val isNextPagePossible: Boolean,
    val isPreviousPagePossible: Boolean
)
