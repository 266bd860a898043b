package com.brinorex.wingoshell.basic.overlay

/**
 * API configuration for Basic app
 */
object BasicResultApi {
    // Basic game API path
    const val BASIC_GAME_API_PATH = "api/android-app/"
}
