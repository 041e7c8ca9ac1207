/*
 * Wraps an Android Uri so platform code can pass it along.
 */
package com.mireto.realtimekit.platform

import android.net.Uri

class RtkUri(val inner: Uri)
