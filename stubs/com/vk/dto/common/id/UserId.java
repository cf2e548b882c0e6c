/*
 * Stand-in for the VK SDK's UserId (com.vk.dto.common.id): a VK user id, written as its number.
 */
package com.vk.dto.common.id;

public class UserId {
    private final long value;

    public UserId(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
