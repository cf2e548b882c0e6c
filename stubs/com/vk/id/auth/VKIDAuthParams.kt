/*
 * Stand-in for the VK ID SDK's VKIDAuthParams (com.vk.id.auth): what VKID.authorize asks for,
 * written as VKIDAuthParams { scopes = setOf(...) }.
 */
package com.vk.id.auth

class VKIDAuthParams(init: VKIDAuthParams.() -> Unit) {
    var scopes: Set<String> = emptySet()

    init {
        init()
    }
}
