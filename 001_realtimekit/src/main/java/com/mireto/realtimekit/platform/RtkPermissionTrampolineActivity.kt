package com.mireto.realtimekit.platform

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A window-less activity that asks the system for permissions and hands the answer to the callback
 * given to [launch], then finishes.
 */
internal class RtkPermissionTrampolineActivity : Activity() {

    /**
     * Nothing is requested when the intent carries no permissions extra: an empty array is
     * requested instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the first request is still showing, so it is not asked again.
        if (savedInstanceState == null) {
            requestPermissions(intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: emptyArray(), REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // remove makes the callback run at most once. A missing id reads as -1, which never
        // matches, because ids start at 1.
        callbacks.remove(intent.getIntExtra(EXTRA_CALLBACK_ID, -1))?.invoke(permissions, grantResults)
        // Finishing right after the answer keeps this activity from staying on the back stack.
        finish()
    }

    companion object {
        private const val EXTRA_PERMISSIONS = "permissions"
        private const val EXTRA_CALLBACK_ID = "callback_id"
        private const val REQUEST_CODE = 111

        private val nextCallbackId = AtomicInteger()
        /**
         * Callbacks are kept here rather than in the intent, because a lambda cannot be put into
         * an intent. The map is shared between launch and the result handler.
         */
        private val callbacks = ConcurrentHashMap<Int, (Array<String>, IntArray) -> Unit>()

        /**
         * Returns false, and never calls [onResult], when the activity could not be started.
         */
        fun launch(
            activity: Activity,
            permissions: Array<String>,
            onResult: (Array<String>, IntArray) -> Unit,
        ): Boolean {
            // incrementAndGet gives each launch a distinct id, starting at 1.
            val id = nextCallbackId.incrementAndGet()
            callbacks[id] = onResult
            val intent = Intent(activity, RtkPermissionTrampolineActivity::class.java)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_CALLBACK_ID, id)
            return try {
                activity.startActivity(intent)
                true
            } catch (e: Exception) {
                // The entry is dropped so that a callback that can never be answered does not stay
                // in the map.
                callbacks.remove(id)
                false
            }
        }
    }
}
