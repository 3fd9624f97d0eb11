/*
 * Unit tests for key handling: unlocking a key with its password, saving and reading it,
 * re-wrapping it under a new password and checking its delete word. They also cover a full file
 * round trip through SkyEncryptor, SkyFileList and SkyDecryptor, and utiils.safeDelete. The
 * TemporaryFolder rule gives each test its own empty folder, which stands in for the vault root.
 */
package com.example.maciejsolecki.skytale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class SkyTaleKeyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every key in this class is made here, so all of them are built with the same second
     * argument, 1000, as Vault.saveKey uses.
     */
    static SkyTaleKey newKey(String password) throws Exception {
        return new SkyTaleKey(password, 1000);
    }

    @Test
    public void aKeyUnlocksWithItsPasswordAlsoAfterSaveAndRead() throws Exception {
        SkyTaleKey key = newKey("secret");
        SecretKey pk = key.getPrivateKey("secret");
        key.save(folder.getRoot().getPath());

        // save writes into the given folder under the key's ID with the ".skykey" extension, so
        // the path is rebuilt from those two parts.
        SkyTaleKey read = SkyTaleKey.read(folder.getRoot() + "/" + key.getID() + ".skykey");

        assertArrayEquals(pk.getEncoded(), read.getPrivateKey("secret").getEncoded());
        // The passwords differ only in case, so a SkyException here shows the password check is
        // case-sensitive.
        assertThrows(SkyException.class, () -> read.getPrivateKey("Secret"));
    }

    @Test
    public void updateKeyWrapsTheSameKeyUnderTheNewPassword() throws Exception {
        SkyTaleKey key = newKey("old");
        SecretKey pk = key.getPrivateKey("old");

        // updateKey needs the key already unwrapped with the old password; afterwards only the new
        // password opens it.
        key.updateKey("new", pk);

        assertArrayEquals(pk.getEncoded(), key.getPrivateKey("new").getEncoded());
        assertThrows(SkyException.class, () -> key.getPrivateKey("old"));
    }

    @Test
    public void deleteWordMatchesOnlyTheWordLastSet() throws Exception {
        SkyTaleKey key = newKey("pw");
        // A fresh key accepts "delete" before setDelete has ever been called.
        assertTrue(key.checkDelete("delete"));

        key.setDelete("wipe");

        assertTrue(key.checkDelete("wipe"));
        assertFalse(key.checkDelete("delete"));
    }

    @Test
    public void aKeyFileHoldingAnotherClassIsRefused() throws Exception {
        File file = folder.newFile("bad.skykey");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        // This is a valid Java object stream that holds no SkyTaleKey, so read must turn the wrong
        // class into a SkyException.
        out.writeObject(new ArrayList<String>(Arrays.asList("not", "a", "key")));
        out.close();

        assertThrows(SkyException.class, () -> SkyTaleKey.read(file.getPath()));
    }

    @Test
    public void aFileComesBackWithItsNameAndIsListedUntilDeleted() throws Exception {
        String skyTale = folder.getRoot().getPath();
        // unpackSkyFile writes into a "tmp" folder under the vault root (checked below), so the
        // folder has to exist first.
        new File(skyTale, "tmp").mkdir();
        SkyTaleKey key = newKey("pw");
        SecretKey pk = key.getPrivateKey("pw");
        byte[] data = new byte[70000];
        // The seed 1 makes the 70000 bytes the same on every run.
        new java.util.Random(1).nextBytes(data);
        File plain = folder.newFile("photo.jpg");
        Files.write(plain.toPath(), data);

        SkyEncryptor encryptor = new SkyEncryptor(key, pk);
        encryptor.encryptLong(utiils.crazyRead(plain.getPath()));
        String skyFilePath = encryptor.makeSkyFile(skyTale, plain.getPath(), key);

        SkyFileList list = SkyFileList.loadList(skyTale, key.getID());
        assertEquals(Arrays.asList(skyFilePath), list.paths);
        SkyDecryptor decryptor = new SkyDecryptor(key, pk);
        // Names come back only through a decryptor, and just the base name is returned, not the
        // full path that was encrypted.
        assertEquals(Arrays.asList("photo.jpg"), list.getOrginalPaths(decryptor));
        String unpacked = decryptor.unpackSkyFile((SkyFile) utiils.readObject(skyFilePath), skyTale);
        assertEquals(new File(skyTale + "/tmp/photo.jpg"), new File(unpacked));
        assertArrayEquals(data, utiils.crazyRead(unpacked));

        // updateDelete removes the path from the key's list, which is then read again from disk.
        SkyFileList.updateDelete(skyFilePath, skyTale, key.getID());
        assertTrue(SkyFileList.loadList(skyTale, key.getID()).paths.isEmpty());
    }

    @Test
    public void safeDeleteOverwritesTheFileBeforeDeletingIt() throws Exception {
        File file = folder.newFile("plain.txt");
        Files.write(file.toPath(), "secret".getBytes());
        // A hard link shares the file's data, so after the file is deleted it still shows what
        // safeDelete left: six zero bytes, the length of "secret".
        Path link = Files.createLink(folder.getRoot().toPath().resolve("link"), file.toPath());

        utiils.safeDelete(file.getPath(), null);

        assertFalse(file.exists());
        assertArrayEquals(new byte[6], Files.readAllBytes(link));
    }
}
