/*
 * Stand-in for the legacy VK SDK's VKScope (com.vk.api.sdk.auth): the permissions VK.login may ask
 * for. The project asks for none, so the stand-in names none.
 */
package com.vk.api.sdk.auth;

public enum VKScope {
}
