package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.internal.callstats.observers.CallStatsObserver

/** Call stats observer that relies entirely on the interface's default handlers. */
internal class ControllerInitialiseCallStatsClientClosure internal constructor() :
  CallStatsObserver
