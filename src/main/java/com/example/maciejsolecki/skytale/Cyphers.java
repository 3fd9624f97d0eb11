/*
 * Builds the cipher layer the vault's files rest on. encryptAES emits exactly the layout
 * decryptAES reads back: a 16-byte IV followed by the cipher text. The constant blockSize serves
 * as the AES-128 key length when a key is cut from raw bytes, and as the IV length when the IV is
 * split off. Both directions share one transformation string, so they stay compatible. The two
 * SHA256 overloads stack: the String form hashes the text's UTF-8 bytes through the byte form and
 * hex-encodes the 32-byte digest.
 */
package com.example.maciejsolecki.skytale;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The primitives under keys and files: random salts, AES-128 keys from raw bytes, AES-CBC with a
 * random IV written in front of the cipher text, and SHA-256.
 */
public class Cyphers {
    /**
     * Both encryptAES and decryptAES build their Cipher from this value. PKCS5 padding rounds
     * every cipher text up to a whole number of 16-byte blocks.
     */
    private static final String transformation = "AES/CBC/PKCS5Padding";
    /**
     * This one value is both the key length for makeAesFromByte and the IV length that decryptAES
     * splits off. It works as the IV length because the AES block is 16 bytes.
     */
    private static final int blockSize = 16;

    /**
     * Returns n random bytes from a new SecureRandom. n = 0 gives an empty array, and a negative n
     * throws NegativeArraySizeException.
     */
    public static byte[] getSalt(int n) {
        byte[] salt = new byte[n];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    public static SecretKey makeAesFromByte(byte[] bytes) {
        return makeAesFromByte(bytes, 0);
    }

    /**
     * Takes the 16 bytes that start at offset.
     */
    public static SecretKey makeAesFromByte(byte[] bytes, int offset) {
        // SecretKeySpec throws IllegalArgumentException when fewer than offset + 16 bytes are
        // available, so makeAesFromByte(bytes) needs at least 16 bytes.
        return new SecretKeySpec(bytes, offset, blockSize, "AES");
    }

    public static byte[] encryptAES(SecretKey key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        // No IV is passed, so the provider picks a random one on each call, and getIV reads it
        // back to be stored with the data.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(data);
        // The output is the IV followed by the cipher text. A 5-byte input pads to 16 cipher
        // bytes, giving 32 in all; a 16-byte input pads to 32, giving 48.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return out;
    }

    public static byte[] decryptAES(SecretKey key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        // The IV is taken from the first 16 bytes, and only the bytes after it are decrypted. A
        // wrong key or changed bytes usually fail the padding check with BadPaddingException,
        // though not in every case.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, blockSize));
        return cipher.doFinal(data, blockSize, data.length - blockSize);
    }

    public static byte[] SHA256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The digest of the text's UTF-8 bytes, as lower-case hex.
     */
    public static String SHA256(String text) throws UnsupportedEncodingException {
        StringBuilder hex = new StringBuilder();
        for (byte b : SHA256(text.getBytes("UTF-8"))) {
            // The high nibble comes first, and the & 0xf mask drops the sign bits that b >> 4
            // carries. For byte 0xA3 (-93), b >> 4 is -6, masked to 10, which gives 'a'; b & 0xf
            // is 3. So the pair is "a3", and the result is always 64 characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
