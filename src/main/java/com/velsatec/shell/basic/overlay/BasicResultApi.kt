package com.velsatec.shell.basic.overlay

object BasicResultApi {
    const val BASIC_GAME_API_PATH = "api/android-app/"
}
