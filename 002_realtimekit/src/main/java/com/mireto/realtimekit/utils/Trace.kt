/*
 * Forwards tracing calls to androidx.tracing.Trace; being inline, each call compiles directly into
 * the caller.
 */
package com.mireto.realtimekit.utils

import android.annotation.SuppressLint

object Trace {
  /**
   * endAsyncSection must receive the same name and cookie to close this section.
   */
  inline fun beginAsyncSection(methodName: String, cookie: Int) {
    androidx.tracing.Trace.beginAsyncSection(methodName, cookie)
  }

  /**
   * Pair each call with endSection on the same thread.
   */
  @SuppressLint("UnclosedTrace")
  inline fun beginSection(sectionName: String) {
    androidx.tracing.Trace.beginSection(sectionName)
  }

  inline fun endAsyncSection(methodName: String, cookie: Int) {
    androidx.tracing.Trace.endAsyncSection(methodName, cookie)
  }

  inline fun endSection() {
    androidx.tracing.Trace.endSection()
  }

  inline fun isEnabled(): Boolean {
    return androidx.tracing.Trace.isEnabled()
  }

  inline fun setCounter(counterName: String, counterValue: Int) {
    androidx.tracing.Trace.setCounter(counterName, counterValue)
  }
}
