/*
 * Receives the downloaded config body, or null on failure, once the fetch ends.
 */
package com.talviria.ltv;

public interface WarriorLtvAndEcpmRequestEndCallback {
    public void execute(String json);
}
