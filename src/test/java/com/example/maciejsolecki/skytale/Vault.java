package com.example.maciejsolecki.skytale;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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

    static String write(String folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file.getAbsolutePath();
    }

    /** Runs the main looper until the activity starts another, as its threads do. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        fail(activity.getClass().getSimpleName() + " started nothing");
        return null;
    }
}
