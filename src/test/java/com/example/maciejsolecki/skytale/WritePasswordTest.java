package com.example.maciejsolecki.skytale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WritePasswordTest {

    static List<Object> items(WritePassword activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView2);
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void startListsTheKeysAndAddNewKeyAndChoosesTheDefault() throws Exception {
        Vault.saveKey("holiday", "pw");
        Vault.saveKey("work", "pw");
        Vault.write(Vault.skyTale() + "/tmp", "left.jpg", "plain");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("defKey", "work").commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.maciejsolecki.skytale");
        assertEquals(WritePassword.class.getName(), launch.getComponent().getClassName());

        WritePassword activity = Robolectric.buildActivity(WritePassword.class, launch).setup().get();

        List<Object> items = items(activity);
        System.out.println("WritePassword shows the key list " + items);
        assertEquals(3, items.size());
        assertTrue(items.contains("holiday") && items.contains("work"));
        assertEquals("ADD NEW KEY", items.get(2));
        assertEquals("key chosen:  work", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
        assertEquals(0, new File(Vault.skyTale() + "/tmp").list().length);
    }
}
