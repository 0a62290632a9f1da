package com.solteno.sexysb;

/**
 * Declares no members and cannot be instantiated or subclassed.
 */
public final class RingtoneConstants {

    private RingtoneConstants() {
        // to prevent accidental instantiation.
    }
}
