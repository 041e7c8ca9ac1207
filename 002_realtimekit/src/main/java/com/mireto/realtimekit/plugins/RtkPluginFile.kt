/*
 * Holds an integer result code together with an optional Intent, which defaults to null.
 */
package com.mireto.realtimekit.plugins

import android.content.Intent

data class RtkPluginFile(
    val resultCode: Int,
    val data: Intent? = null,
)
