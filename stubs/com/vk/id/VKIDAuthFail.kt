/*
 * Stand-in for the VK ID SDK's VKIDAuthFail (com.vk.id): why authorize failed. The stand-in fails
 * only when the user cancels (see VKID.userCancels).
 */
package com.vk.id

sealed class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
}
