package com.example.maciejsolecki.skytale;

import java.io.Serializable;

/**
 * One encrypted file, serialized as a whole to a ".skyfile": the key it was made with, and its
 * original name and content, both encrypted under that key's AES key.
 */
public class SkyFile implements Serializable {
    private static final long serialVersionUID = 1;
    public static final String extension = ".skyfile";
    private SkyTaleKey key;
    byte[] name;
    byte[] content;

    public SkyFile(SkyTaleKey key, byte[] name, byte[] content) {
        this.key = key;
        this.name = name;
        this.content = content;
    }

    public SkyTaleKey getKey() {
        return key;
    }
}
