package com.talviria.gameServer.login.newBridge;

/**
 * The user a bind leaves logged in, as the game server returns it.
 */
public class WarriorBindAccountResult extends com.talviria.gameServer.login.bridge.WarriorBindAccountResult {
    public WarriorBindAccountResult(String serverUserId, String serverUuId, String gameData) {
        super(serverUserId, serverUuId, gameData);
    }
}
