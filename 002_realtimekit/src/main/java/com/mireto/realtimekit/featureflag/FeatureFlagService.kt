package com.mireto.realtimekit.featureflag

/**
 * Service for managing feature flags and configurations.
 */
internal interface FeatureFlagService {
  /**
   * Initialize the feature flag service with user context.
   *
   * @param identifier The unique identifier for the entity (meeting ID, participant ID, etc.)
   * @param userAttributes User attributes for targeting
   */
  suspend fun initializeWithUserContext(
      identifier: String,
      userAttributes: Map<String, Any?>,
  )

  /**
   * Check if a feature flag is enabled.
   *
   * @param featureName The name of the feature flag
   * @return true if the feature is enabled, false otherwise
   */
  fun isFeatureEnabled(featureName: String): Boolean

  /**
   * Get a configuration value.
   *
   * @param configName The name of the config value
   * @return The config value as a string
   */
  fun getConfigValue(configName: String): String

  /**
   * Common user attribute keys.
   */
  object UserAttributeKeys {
    /**
     * The string values, not the constant names, are the keys in userAttributes, so renaming a
     * constant leaves the key unchanged. Casing differs between keys, so a key cannot be derived
     * from its constant name.
     */
    const val ENTITY = "entity"
    const val ORGANIZATION_ID = "organization_id"
    /**
     * The key sent is isAnonUser, not anonymous_user.
     */
    const val ANONYMOUS_USER = "isAnonUser"

    // Common SDK parameters
    const val ROOM_NAME = "roomName"
    const val CLIENT_ID = "clientId"
    const val SDK_VERSION = "sdkVersion"

    // Platform information
    const val IS_MOBILE = "isMobile"
    const val OS_NAME = "osName"
    const val OS_VERSION_NAME = "osVersionName"
  }
}
