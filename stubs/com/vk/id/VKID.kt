/*
 * Stand-in for the VK ID SDK's VKID (com.vk.id). init keeps the application context; authorize
 * signs in the device's user: it answers onAuth with an AccessToken whose userID is the first 63
 * bits of UUID.nameUUIDFromBytes("vk:" + ANDROID_ID) (the id the legacy VK SDK stand-in,
 * com.vk.api.sdk.ui.VKAuthActivity, gives too), unless the flow is cancelled.
 * Cancel switch: a test sets VKID.userCancels = true (a static field, from Java too); authorize
 * then answers onFail(VKIDAuthFail.Canceled) until the test sets it back to false.
 */
package com.vk.id

import android.content.Context
import android.provider.Settings
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import java.util.UUID

class VKID private constructor(private val context: Context) {
    suspend fun authorize(callback: VKIDAuthCallback, params: VKIDAuthParams) {
        if (userCancels) {
            callback.onFail(VKIDAuthFail.Canceled("User returned to the app"))
            return
        }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        callback.onAuth(AccessToken(UUID.nameUUIDFromBytes("vk:$androidId".toByteArray()).mostSignificantBits ushr 1))
    }

    companion object {
        /** Set by a test: the user cancels the sign-in. */
        @JvmField
        var userCancels = false

        lateinit var instance: VKID
            private set

        fun init(context: Context) {
            instance = VKID(context.applicationContext)
        }
    }
}
