package com.example.maciejsolecki.skytale;

import java.io.FileOutputStream;

import javax.crypto.SecretKey;

/**
 * Turns .skyfile files back into plain files with the unlocked AES key of their key.
 */
public class SkyDecryptor {
    private SecretKey pk;

    public SkyDecryptor(SkyTaleKey key, SecretKey pk) {
        this.pk = pk;
    }

    String getOrginalName(SkyFile skyFile) throws Exception {
        return new String(Cyphers.decryptAES(pk, skyFile.name), "UTF-8");
    }

    /**
     * Writes the plain file to the tmp folder of skyTale and returns its path.
     */
    public String unpackSkyFile(SkyFile skyFile, String skyTale) throws Exception {
        return unpackSkyFileImported(skyFile, skyTale + "//tmp");
    }

    public String unpackSkyFileImported(SkyFile skyFile, String folder) throws Exception {
        String path = folder + "//" + getOrginalName(skyFile);
        FileOutputStream out = new FileOutputStream(path);
        out.write(Cyphers.decryptAES(pk, skyFile.content));
        out.close();
        return path;
    }
}
