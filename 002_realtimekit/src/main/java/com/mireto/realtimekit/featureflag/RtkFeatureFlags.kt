package com.mireto.realtimekit.featureflag

/**
 * Feature flag names used within the SDK.
 */
internal object RtkFeatureFlags {
  /**
   * Enable/disable H264 codec for screenshare publishing.
   */
  const val H264_SCREENSHARE: String = "h264_screenshare"

  /**
   * Enable/disable quick zoom.
   */
  const val QUICK_ZOOM: String = "quick_zoom"

  /**
   * Enable/disable internal Call Stats collection.
   */
  const val INTERNAL_CALL_STATS: String = "internal_call_stats"

  /**
   * Enable/disable Cloudflare WebSocket features.
   */
  const val CFWS: String = "cfws"

  /**
   * Enable/disable LogRocket.
   */
  const val LOGROCKET: String = "logrocket"

  /**
   * Enable/disable simulcast publishing.
   */
  const val SIMULCAST: String = "simulcast"

  /**
   * Enable/disable chat socket server.
   */
  const val CHAT_SOCKET_SERVER: String = "chat_socket_server"

  /**
   * Enable/disable poll socket server.
   */
  const val POLL_SOCKET_SERVER: String = "poll_socket_server"

  /**
   * Enable/disable plugin socket server.
   */
  const val PLUGIN_SOCKET_SERVER: String = "plugin_socket_server"

  /**
   * Enable/disable New Relic OpenTelemetry for web.
   */
  const val NR_OTEL_WEB: String = "nr_otel_web"

  /**
   * Enable/disable connected meetings feature.
   */
  const val CONNECTED_MEETINGS: String = "connected_meetings"

  /**
   * Enable/disable spotlight feature.
   */
  const val FEAT_SPOTLIGHT: String = "feat_spotlight"

  /**
   * Enable/disable ICE restart on failed state.
   */
  const val ICE_RESTART_ON_FAILED_STATE: String = "ice_restart_on_failed_state"

  /**
   * Enable/disable ICE state logging.
   */
  const val ENABLE_ICE_STATE_LOGGING: String = "enable_ice_state_logging"

  /**
   * Remove toggle audio functionality.
   */
  const val REMOVE_TOGGLE_AUDIO: String = "remove_toggle_audio"

  /**
   * Remove operational mic functionality.
   */
  const val REMOVE_OPERATIONAL_MIC: String = "web_core_remove_operational_mic"

  /**
   * Skip OpenTelemetry traces.
   */
  const val SKIP_OTEL_TRACES: String = "skip_otel_traces"

  /**
   * Enable/disable callstats ingestion layer.
   */
  const val CALLSTATS_INGESTION_LAYER: String = "callstats_ingestion_layer"

  /**
   * Enables chat using user IDs instead of participant IDs.
   */
  const val USE_USERIDS_IN_CHAT = "use_userids_in_chat"

  /**
   * Enable/disable V1 plugins.
   */
  const val V1_PLUGINS = "v1_plugins"

  /**
   * Enable/disable hive transport reconnection on ICE failed state.
   */
  const val ENABLE_HIVE_TRANSPORT_RECONNECTION_ON_ICE_FAILED =
      "enable_hive_transport_reconnection_on_ice_failed"

  /**
   * Force software video decoder on mobile platforms.
   */
  const val SOFTWARE_DECODER_OVERRIDE: String = "mobile_force_software_decoder"

  /**
   * Force software video encoder on mobile platforms.
   */
  const val SOFTWARE_ENCODER_OVERRIDE: String = "mobile_force_software_encoder"
}
