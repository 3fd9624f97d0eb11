package com.example.maciejsolecki.skytale;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.crypto.SecretKey;

/**
 * The storage the app sees under Robolectric, and the waits for its background threads.
 */
final class Vault {
    static String storage() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().getAbsolutePath();
    }

    static String skyTale() {
        File folder = new File(storage() + "/SkyTale/tmp");
        folder.mkdirs();
        return folder.getParent();
    }

    /** A key as addingNewKey makes it, with fewer iterations. */
    static SkyTaleKey saveKey(String name, String password) throws Exception {
        SkyTaleKey key = new SkyTaleKey(password, 1000);
        key.update = SkyTaleKey.UPDATE_NUMBER;
        key.name = name;
        key.save(skyTale());
        return key;
    }

    static String write(String folder, String name, byte[] content) throws IOException {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file.getAbsolutePath();
    }

    /** Puts a plain file in folder and encrypts it into the vault, as EncryptingMultipleFiles does. */
    static String encrypt(SkyTaleKey key, SecretKey pk, String folder, String name, byte[] content) throws Exception {
        String plain = write(folder, name, content);
        SkyEncryptor encryptor = new SkyEncryptor(key, pk);
        encryptor.encryptLong(utiils.crazyRead(plain));
        return encryptor.makeSkyFile(skyTale(), plain, key);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper, as the app's threads need, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
