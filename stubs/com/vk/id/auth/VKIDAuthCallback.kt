/*
 * Stand-in for the VK ID SDK's VKIDAuthCallback (com.vk.id.auth): the answer of VKID.authorize.
 */
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)

    fun onFail(fail: VKIDAuthFail)
}
