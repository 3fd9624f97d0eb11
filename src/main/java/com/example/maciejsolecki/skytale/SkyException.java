package com.example.maciejsolecki.skytale;

/**
 * Thrown when a key cannot be unlocked, saved or read.
 */
public class SkyException extends Exception {
    public SkyException(String message) {
        super(message);
    }
}
