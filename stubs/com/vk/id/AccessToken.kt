/*
 * Stand-in for the VK ID SDK's AccessToken (com.vk.id): who signed in.
 */
package com.vk.id

class AccessToken(val userID: Long)
