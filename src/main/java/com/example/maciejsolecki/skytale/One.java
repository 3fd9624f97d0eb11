package com.example.maciejsolecki.skytale;

import java.util.Timer;

/**
 * Holds the timer that EncryptingMultipleFiles uses to refresh its progress line.
 */
public class One {
    public static Timer myTimer;
}
