package com.velsatec.shell.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

object DeviceUtils {
    private const val TAG = "DeviceUtils"

    /**
     * Get device ID
     * Uses Android ID as primary method, with a fallback
     */
    fun getDeviceId(context: Context): String {
        return try {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            
            // If Android ID is null, empty or the known invalid value, use fallback
            if (androidId.isNullOrEmpty() || androidId == "9774d56d682e549c") {
                Log.w(TAG, "Android ID not available or invalid, using fallback")
                generateFallbackDeviceId(context)
            } else {
                androidId
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting device ID: ${e.message}", e)
            generateFallbackDeviceId(context)
        }
    }

    /**
     * Generate a fallback device ID when Android ID is not available
     */
    private fun generateFallbackDeviceId(context: Context): String {
        // Simple fallback: use device model + manufacturer + serial
        val deviceInfo = "${Build.MODEL}${Build.MANUFACTURER}${Build.SERIAL}"
        return "fallback_${deviceInfo.hashCode().toString(16)}"
    }

    /**
     * Get device ID with prefix for login purposes
     */
    fun getDeviceIdForLogin(context: Context): String {
        val deviceId = getDeviceId(context)
        return "device_$deviceId"
    }
}
