/*
 * Holds the app's fixed configuration in one singleton: the API base address, endpoint file names,
 * network timeouts, preference keys and key length limits. The base address is read from a system
 * property on every access, so a change to that property takes effect on the next getApiUrl call.
 */
package com.velsatec.shell.config

/**
 * App Configuration - Centralized configuration values
 */
object AppConfig {

    // Base API URL; the Java system property shell.api.base_url points it elsewhere
    val API_BASE_URL: String get() = System.getProperty("shell.api.base_url", "https://shell-service.example/api/")

    // Build a full API URL
    fun getApiUrl(endpoint: String): String = "$API_BASE_URL$endpoint"

    // App Version
    const val APP_VERSION = "3.0.0"

    // API Endpoints
    object API {
        /**
         * getApiUrl joins the base and the endpoint by plain concatenation, so a base set through
         * the property needs its trailing slash; for example, a base ending in "api/" plus LOGIN
         * gives ".../api/login.php".
         */
        const val LOGIN = "login.php"
        const val REGISTER_DEVICE = "register_device.php"
        const val GET_APP_VERSION = "get_app_version.php"
        const val CHECK_KEY_EXPIRATION = "check_key_expiration.php"
        const val GET_BUTTONS = "get_buttons.php"
        const val CHECK_BUTTON_STATUS = "check_button_status.php"
    }

    // Network Timeouts (in milliseconds)
    object Timeout {
        const val CONNECTION_TIMEOUT = 10000 // 10 seconds
        const val READ_TIMEOUT = 15000      // 15 seconds
    }

    // SharedPreferences
    object Prefs {
        const val PREF_NAME = "WingoShellPrefs"
        const val KEY_ENCRYPTED_KEY = "encryptedKey"
        const val KEY_IS_LOGGED_IN = "isLoggedIn"
        const val KEY_KEY_TYPE = "keyType"
        const val KEY_USERNAME = "username"
        const val KEY_USER_ID = "userId"
        const val KEY_SESSION_TOKEN = "sessionToken"
    }

    // Validation
    object Validation {
        const val MIN_KEY_LENGTH = 10
        const val MAX_KEY_LENGTH = 200
    }
}
