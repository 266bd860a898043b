package com.velsatec.shell.utils

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("WingoShellPrefs", Context.MODE_PRIVATE)

    fun saveSession(username: String, userId: Int? = null, sessionToken: String? = null) {
        sharedPreferences.edit().apply {
            putBoolean("isLoggedIn", true)
            putString("username", username)
            userId?.let { putInt("userId", it) }
            sessionToken?.let { putString("sessionToken", it) }
            apply()
        }
    }

    fun isLoggedIn(): Boolean {
        return sharedPreferences.getBoolean("isLoggedIn", false)
    }

    fun saveEncryptedKey(encryptedKey: String) {
        sharedPreferences.edit().putString("encryptedKey", encryptedKey).apply()
    }

    fun getEncryptedKey(): String? {
        return sharedPreferences.getString("encryptedKey", null)
    }
    
    fun saveKeyType(keyType: String) {
        sharedPreferences.edit().putString("keyType", keyType).apply()
    }
    
    fun getKeyType(): String {
        return sharedPreferences.getString("keyType", "basic") ?: "basic"
    }

    fun clearSession() {
        sharedPreferences.edit().clear().apply()
    }
}
