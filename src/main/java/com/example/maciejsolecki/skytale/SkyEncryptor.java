package com.example.maciejsolecki.skytale;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;

import javax.crypto.SecretKey;

/**
 * Writes .skyfile files under a key whose AES key is already unlocked.
 */
public class SkyEncryptor {
    private SkyTaleKey key;
    private SecretKey pk;
    private byte[] content;

    public SkyEncryptor(SkyTaleKey key, SecretKey pk) {
        this.key = key;
        this.pk = pk;
    }

    /**
     * The result is also kept for the next makeSkyFile.
     */
    public byte[] encryptLong(byte[] data) throws Exception {
        content = Cyphers.encryptAES(pk, data);
        return content;
    }

    /**
     * Writes the content of the last encryptLong, named after filePath, to a new file in folder,
     * adds it to the key's SkyFileList and returns its path.
     */
    public String makeSkyFile(String folder, String filePath, SkyTaleKey key) throws Exception {
        String path = folder + "//" + new BigInteger(1, Cyphers.getSalt(8)).toString(16) + SkyFile.extension;
        write(path, filePath);
        SkyFileList list = SkyFileList.loadList(folder, key.getID());
        list.paths.add(path);
        list.save(folder, key.getID());
        return path;
    }

    /**
     * Encrypts the file at filePath into folder/Exported.skyfile under the name fileName.
     */
    public String makeSkyFile(String folder, String filePath, SkyTaleKey key, String fileName) throws Exception {
        encryptLong(utiils.crazyRead(filePath));
        String path = folder + "/Exported" + SkyFile.extension;
        write(path, fileName);
        return path;
    }

    private void write(String path, String fileName) throws Exception {
        byte[] name = Cyphers.encryptAES(pk, utiils.getfileName(fileName).getBytes("UTF-8"));
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
        out.writeObject(new SkyFile(key, name, content));
        out.close();
    }
}
