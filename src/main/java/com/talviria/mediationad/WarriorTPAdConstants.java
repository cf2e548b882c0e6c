/*
 * Holds string names for three ad load modes: default, Nefta and serial.
 */
package com.talviria.mediationad;

public final class WarriorTPAdConstants {
    private WarriorTPAdConstants() {
    }

    public static final String DEFAULT_LOAD = "default_load";
    public static final String NEFTA_LOAD = "nefta_load";
    public static final String SERIAL_LOAD = "serial_load";
}
