/*
 * Robolectric tests that drive the login screen WritePassword and the screens it leads to:
 * AddNewKey, addingNewKey, LoadingScreen, Pictures and EncryptingMultipleFiles. Robolectric
 * records an activity start without running it, so each test builds the next screen by hand from
 * the intent that was recorded. Key files and plain files come from the Vault helpers, and the
 * "defKey" shared preference chooses which key is shown as chosen. Work the app does on background
 * threads is awaited with Vault.idleUntil or Vault.nextStarted, which keep running the main looper
 * until the expected result appears.
 */
package com.example.maciejsolecki.skytale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WritePasswordTest {

    /**
     * Reads every row of the key list from its adapter: the key names, followed by the "ADD NEW
     * KEY" entry.
     */
    static List<Object> items(WritePassword activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView2);
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
        return items;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setDefault(String name) {
        // commit writes the preference synchronously, so the value is already stored when the next
        // activity starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("defKey", name).commit();
    }

    /** Types the password and presses Enter; returns the LoadingScreen it starts. */
    static LoadingScreen logIn(WritePassword activity, String password) {
        EditText input = (EditText) activity.findViewById(R.id.editText);
        input.setText(password);
        // IME_ACTION_DONE acts as pressing Enter; the screen then starts LoadingScreen, which is
        // built here from the recorded intent.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return Vault.start(LoadingScreen.class, shadowOf(activity).getNextStartedActivity());
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking the button only posts work to the main looper, so the looper is idled before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A drag from (5000, 5000) in three events 20 ms apart: down, a move halfway, then up. For
     * example, dy = 400 moves to y 5200 and lifts at 5400.
     */
    static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5000, 5000, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5000 + dx / 2, 5000 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5000 + dx, 5000 + dy, 0));
    }

    @Test
    public void startListsTheKeysAndAddNewKeyAndChoosesTheDefault() throws Exception {
        Vault.saveKey("holiday", "pw");
        Vault.saveKey("work", "pw");
        // A leftover plain file in tmp; the last assertion shows the screen empties tmp when it
        // starts.
        Vault.write(Vault.skyTale() + "/tmp", "left.jpg", "plain".getBytes());
        setDefault("work");
        // The package's launcher intent has to resolve to WritePassword, so this also checks which
        // screen the app opens with.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.maciejsolecki.skytale");
        assertEquals(WritePassword.class.getName(), launch.getComponent().getClassName());

        WritePassword activity = Vault.start(WritePassword.class, launch);

        List<Object> items = items(activity);
        System.out.println("WritePassword shows the key list " + items);
        // The two saved keys plus "ADD NEW KEY", which always comes last.
        assertEquals(3, items.size());
        assertTrue(items.contains("holiday") && items.contains("work"));
        assertEquals("ADD NEW KEY", items.get(2));
        // The screen's text has two spaces after the colon.
        assertEquals("key chosen:  work", text(activity, R.id.textView4));
        assertEquals(0, new File(Vault.skyTale() + "/tmp").list().length);
    }

    @Test
    public void aFileWhereSkyTaleGoesIsToldAndStartsWithNoKey() throws Exception {
        // A plain file named SkyTale takes the place of the folder, so tmp can't be created
        // beneath it.
        Vault.write(Vault.storage(), "SkyTale", "not a folder".getBytes());

        ActivityController<WritePassword> start = Robolectric.buildActivity(WritePassword.class, new Intent()).setup();

        assertEquals(Arrays.asList("ADD NEW KEY"), items(start.get()));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/tmp can't be created."));
        // The controller is kept only so the activity can be stopped and destroyed with this state
        // in place.
        start.stop().destroy();
    }

    static void enter(AddNewKey screen, String text) {
        ((EditText) screen.findViewById(R.id.editText4)).setText(text);
        screen.findViewById(R.id.button7).performClick();
    }

    @Test
    public void aNewKeyIsMadeAfterAMismatchAndComesBackListedAndChosen() throws Exception {
        // This creates the vault folders without any key, so row 0 of the list is "ADD NEW KEY".
        Vault.skyTale();
        WritePassword first = Vault.start(WritePassword.class, new Intent());
        ((ListView) first.findViewById(R.id.listView2)).performItemClick(null, 0, 0);
        AddNewKey add = Vault.start(AddNewKey.class, shadowOf(first).getNextStartedActivity());

        // AddNewKey reads the password, the confirmation and then the name through the same field
        // and button; a mismatch shows a dialog.
        enter(add, "secret");
        enter(add, "secrets");
        AlertDialog mismatch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Passwords do not match", shadowOf(mismatch).getTitle());
        clickOk(mismatch);
        // After the mismatch dialog is closed the screen asks for the password again, so all three
        // entries are repeated.
        enter(add, "secret");
        enter(add, "secret");
        enter(add, "holiday");
        // The dialog shown after the name is confirmed, and confirming it starts addingNewKey.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        addingNewKey adding = Vault.start(addingNewKey.class, shadowOf(add).getNextStartedActivity());
        // addingNewKey works off the main thread, so nextStarted waits until it starts
        // WritePassword again.
        WritePassword back = Vault.start(WritePassword.class, Vault.nextStarted(adding));

        assertEquals(Arrays.asList("holiday", "ADD NEW KEY"), items(back));
        assertEquals("key chosen:  holiday", text(back, R.id.textView4));
        SkyTaleKey made = (SkyTaleKey) logIn(back, "secret").getIntent().getSerializableExtra("key");
        // getPrivateKey throws for a wrong password, so returning normally is the check.
        made.getPrivateKey("secret");
    }

    @Test
    public void anEmptyPasswordIsTooShortAndEachNewKeyScreenStartsAtThePassword() throws Exception {
        // The first screen is left after one entry, which shows that state does not carry over:
        // the next new screen asks for the password again, and one entry there moves it on to the
        // confirmation.
        enter(Vault.start(AddNewKey.class, new Intent()), "left halfway");
        AddNewKey add = Vault.start(AddNewKey.class, new Intent());
        enter(add, "secret");
        assertEquals("Confirm Password:", text(add, R.id.textView5));

        AddNewKey empty = Vault.start(AddNewKey.class, new Intent());
        enter(empty, "");
        // An empty password is refused and the prompt stays on the password step.
        assertEquals("Password Too short, try again;", text(empty, R.id.textView5));
    }

    @Test
    public void aTapChoosesTheKeyThatLogsInAndTheArrowAndSwipesMoveTheList() throws Exception {
        Vault.saveKey("holiday", "pw");
        Vault.saveKey("work", "pw");
        setDefault("holiday");
        WritePassword activity = Vault.start(WritePassword.class, new Intent());
        ConstraintLayout lista = (ConstraintLayout) activity.findViewById(R.id.lista);

        // The arrow opens the list by setting its maximum height to 1100; choosing a key closes it
        // to 1.
        activity.findViewById(R.id.imageView3).performClick();
        assertEquals(1100, lista.getMaxHeight());
        ((ListView) activity.findViewById(R.id.listView2)).performItemClick(null, items(activity).indexOf("work"), 0);
        assertEquals("key chosen:  work", text(activity, R.id.textView4));
        assertEquals(1, lista.getMaxHeight());
        // Swiping down by 400 on lista2 opens the list and swiping up by 400 closes it.
        swipe(activity.findViewById(R.id.lista2), 0, 400);
        assertEquals(1100, lista.getMaxHeight());
        swipe(activity.findViewById(R.id.lista2), 0, -400);
        assertEquals(1, lista.getMaxHeight());

        Intent loading = logIn(activity, "pw").getIntent();
        SkyTaleKey chosen = (SkyTaleKey) loading.getSerializableExtra("key");
        assertEquals("work", chosen.name);
        // keyPath points to the chosen key's file: the vault root plus the key ID plus ".skykey".
        assertEquals(new File(Vault.skyTale(), chosen.getID() + ".skykey"), new File(loading.getStringExtra("keyPath")));
    }

    @Test
    public void theRightPasswordOpensPicturesWithTheKeysFiles() throws Exception {
        SkyTaleKey key = Vault.saveKey("holiday", "pw");
        setDefault("holiday");
        // The sky file goes into the key's list, and Pictures shows it under its original name.
        Vault.encrypt(key, key.getPrivateKey("pw"), Vault.storage(), "beach.jpg", "sand".getBytes());
        WritePassword activity = Vault.start(WritePassword.class, new Intent());

        // LoadingScreen unlocks the key in the background, and nextStarted waits until it opens
        // Pictures.
        Intent next = Vault.nextStarted(logIn(activity, "pw"));

        assertEquals(Pictures.class.getName(), next.getComponent().getClassName());
        Pictures pictures = Vault.start(Pictures.class, next);
        ListView list = (ListView) pictures.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("beach.jpg", list.getAdapter().getItem(0));
    }

    @Test
    public void aWrongPasswordSaysSoAndGoesBack() throws Exception {
        Vault.saveKey("holiday", "pw");
        setDefault("holiday");
        WritePassword activity = Vault.start(WritePassword.class, new Intent());

        LoadingScreen loading = logIn(activity, "PW");
        // With a wrong password LoadingScreen finishes instead of moving on; the wait ends when it
        // is finishing.
        Vault.idleUntil(() -> loading.isFinishing());

        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void withNoKeyLogInAsksToAddOne() throws Exception {
        Vault.skyTale();
        WritePassword activity = Vault.start(WritePassword.class, new Intent());

        // With no saved key, the log-in click shows a dialog instead of starting LoadingScreen.
        activity.onClick(null);

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("First add a new key"));
    }

    @Test
    public void filesSharedAsFileAndMediaStoreUrisAreEncryptedAfterLogIn() throws Exception {
        SkyTaleKey key = Vault.saveKey("holiday", "pw");
        setDefault("holiday");
        String a = Vault.write(Vault.storage(), "a.png", "A".getBytes());
        String b = Vault.write(Vault.storage(), "b.png", "B".getBytes());
        // The shadow content resolver returns this cursor for the media URI, and its "_data"
        // column gives b's path; a is shared as a plain file URI.
        Uri media = Uri.parse("content://com.example.gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_data"));
        cursor.setResults(new Object[][]{{b}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(media, cursor);
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(new File(a)));
        clip.addItem(new ClipData.Item(media));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        share.setClipData(clip);

        WritePassword activity = Vault.start(WritePassword.class, share);
        // The screen shows how many shared files will be encrypted in place of the chosen key.
        assertEquals("ENCRYPTING 2 FILES", text(activity, R.id.textView4));
        EncryptingMultipleFiles encrypting = Vault.start(EncryptingMultipleFiles.class, Vault.nextStarted(logIn(activity, "pw")));
        Intent pictures = Vault.nextStarted(encrypting);

        assertEquals(Pictures.class.getName(), pictures.getComponent().getClassName());
        // Names follow the order of the clip items, and the paths passed on are the ones now in
        // the key's file list.
        assertEquals(Arrays.asList("a.png", "b.png"), pictures.getSerializableExtra("fileNames"));
        assertEquals(pictures.getSerializableExtra("filePaths"), SkyFileList.loadList(Vault.skyTale(), key.getID()).paths);
    }

    @Test
    public void documentUrisOnAnotherVolumeAndRawDownloadsGiveTheirPaths() throws Exception {
        // Each authority is registered as a provider with the documents-provider intent filter, so
        // the framework treats URIs built on it as document URIs.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String authority : new String[]{"com.android.externalstorage.documents", "com.android.providers.downloads.documents"}) {
            ProviderInfo provider = new ProviderInfo();
            provider.authority = provider.name = provider.packageName = authority;
            packages.addOrUpdateProvider(provider);
            packages.addIntentFilterForProvider(new ComponentName(authority, authority), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }

        // The "primary" volume maps to the external storage directory, while any other volume ID
        // maps to /storage/<id>.
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", UriHandler.getFilePath(RuntimeEnvironment.getApplication(),
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/a.jpg")));
        assertEquals("/storage/1A2B-3C4D/DCIM/a.jpg", UriHandler.getFilePath(RuntimeEnvironment.getApplication(),
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:DCIM/a.jpg")));
        // For a download document ID starting with "raw:", the path after that prefix is returned
        // as it stands.
        assertEquals("/storage/emulated/0/Download/k.skykey", UriHandler.getFilePath(RuntimeEnvironment.getApplication(),
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/storage/emulated/0/Download/k.skykey")));
    }
}
