/*
 * Robolectric tests that drive Pictures and the screens it opens. Each test starts from a key made
 * and unlocked in logIn. openVault encrypts named files into the vault and starts Pictures with
 * the extras LoadingScreen would pass. Tests then click rows, play the file picker and password
 * dialogs through the helpers, take the intent each screen starts next and start that activity to
 * follow the chain. Outcomes are checked in view text, toasts, started intents, the key's
 * SkyFileList and the files under SkyTale.
 */
package com.example.maciejsolecki.skytale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * The Robolectric runner lets the activities, dialogs and content provider run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    SkyTaleKey key;
    SecretKey pk;

    @Before
    public void logIn() throws Exception {
        // A fresh key with password "pw" is made before each test. The import test relies on "pw"
        // differing from the export password "out".
        key = Vault.saveKey("holiday", "pw");
        pk = key.getPrivateKey("pw");
    }

    /** Pictures as LoadingScreen opens it after log-in, over the vault and these files. */
    Pictures openVault(String... names) throws Exception {
        // Each file's content is its own name's bytes; the FileProvider test relies on "notes.txt"
        // being 9 bytes.
        for (String name : names) Vault.encrypt(key, pk, Vault.storage(), name, name.getBytes());
        SkyFileList list = SkyFileList.loadList(Vault.skyTale(), key.getID());
        // The names come from getOrginalPaths in the same order as list.paths, matching what
        // Pictures expects.
        Intent in = new Intent().putExtra("key", key).putExtra("pk", pk)
                .putExtra("fileNames", list.getOrginalPaths(new SkyDecryptor(key, pk))).putExtra("filePaths", list.paths);
        return Vault.start(Pictures.class, in);
    }

    static List<Object> names(Pictures pictures) {
        ListView list = (ListView) pictures.findViewById(R.id.listView);
        List<Object> names = new ArrayList<Object>();
        // The adapter items are the display names Pictures built, in row order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i));
        return names;
    }

    static DecryptingPicture view(Pictures pictures, int position) {
        ListView list = (ListView) pictures.findViewById(R.id.listView);
        // The click runs Pictures' item listener for that position, and the intent it started is
        // then used to open the viewer.
        list.performItemClick(null, position, 0);
        return Vault.start(DecryptingPicture.class, shadowOf(pictures).getNextStartedActivity());
    }

    /** Plays the user in the file picker: grants storage, marks the paths and taps Select. */
    static void pick(String... paths) {
        // The latest dialog is the picker opened just before by addFiles, importFile or export.
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        picker.markFiles(Arrays.asList(paths));
        // Tapping the library's select button hands the marked paths to the
        // DialogSelectionListener.
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
    }

    static void grantStorage() {
        // Tests that pick real files call this before opening the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        // The EditText may be the dialog's whole view, as in Pictures.askPassword, or the first
        // child of a group.
        EditText input = (EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(0));
        input.setText(text);
        WritePasswordTest.clickOk(dialog);
    }

    @Test
    public void addedFilesAreEncryptedAndListed() throws Exception {
        Pictures pictures = openVault();
        String a = Vault.write(Vault.storage(), "a.txt", "A".getBytes());
        String b = Vault.write(Vault.storage(), "b.txt", "B".getBytes());
        grantStorage();

        // The View argument is unused, so null is passed.
        pictures.addFiles(null);
        pick(a, b);
        // Follows the chain Pictures, then EncryptingMultipleFiles, then Pictures again.
        EncryptingMultipleFiles encrypting = Vault.start(EncryptingMultipleFiles.class, shadowOf(pictures).getNextStartedActivity());
        Pictures after = Vault.start(Pictures.class, Vault.nextStarted(encrypting));

        assertEquals("Encrypting 2/2 files", WritePasswordTest.text(encrypting, R.id.textView));
        List<Object> names = names(after);
        assertEquals(2, names.size());
        // Only membership is checked, not order.
        assertTrue(names.containsAll(Arrays.asList("a.txt", "b.txt")));
    }

    @Test
    public void viewingShowsAPictureOrTheFileIconSwipesWrapAndClosingEmptiesTmp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG, so the decoded bitmap's width must be 4.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // sea.png is encrypted before openVault adds notes.txt, so sea.png is row 0 and notes.txt
        // is row 1.
        Vault.encrypt(key, pk, Vault.storage(), "sea.png", png.toByteArray());
        Pictures pictures = openVault("notes.txt");

        DecryptingPicture sea = view(pictures, 0);
        assertEquals("sea.png", WritePasswordTest.text(sea, R.id.textView6));
        assertEquals(4, ((BitmapDrawable) ((ImageView) sea.findViewById(R.id.imageView4)).getDrawable()).getBitmap().getWidth());
        View screen = sea.findViewById(R.id.conLaybbb);
        View panel = sea.findViewById(R.id.lin);
        // An upward swipe shows the panel and a downward one hides it. The button then brings it
        // back.
        WritePasswordTest.swipe(screen, 0, -400);
        assertEquals(View.VISIBLE, panel.getVisibility());
        WritePasswordTest.swipe(screen, 0, 400);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        sea.findViewById(R.id.imageButton4).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // A horizontal swipe opens the other file, which is checked to show the generic file icon
        // because it is not a picture.
        WritePasswordTest.swipe(screen, 400, 0);
        ActivityController<DecryptingPicture> notes =
                Robolectric.buildActivity(DecryptingPicture.class, shadowOf(sea).getNextStartedActivity()).setup();
        assertEquals("notes.txt", WritePasswordTest.text(notes.get(), R.id.textView6));
        ImageView icon = (ImageView) notes.get().findViewById(R.id.imageView4);
        assertEquals(R.drawable.fileicon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // While notes is open, tmp holds exactly one file, and destroying the viewer empties it.
        assertEquals(1, new File(Vault.skyTale() + "/tmp").list().length);
        notes.destroy();
        assertEquals(0, new File(Vault.skyTale() + "/tmp").list().length);
    }

    @Test
    public void openWithAndShareHandTheFileOnThroughTheFileProvider() throws Exception {
        // A device has one storage root, Robolectric another beside DCIM's parent; FileProvider
        // keeps the root of the first test in a static cache.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Vault.storage()));
        // Clears FileProvider's static cache through reflection so the new storage root is used.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Creates the provider for the app's authority so content URIs for it resolve in the test.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.przyklad.SkyTale.SkyKey", PackageManager.GET_META_DATA));
        DecryptingPicture notes = view(openVault("notes.txt"), 0);

        notes.openFile(null);
        Uri opened = shadowOf(notes).getNextStartedActivity().getData();
        notes.shareFile(null);
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent shared = shadowOf(notes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals("com.przyklad.SkyTale.SkyKey", opened.getAuthority());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Open and share hand on the same content URI.
        assertEquals(opened, shared.getParcelableExtra(Intent.EXTRA_STREAM));
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(opened);
        // Reading 9 bytes back through the URI must give "notes.txt", the content openVault wrote.
        byte[] content = new byte[9];
        assertEquals(9, in.read(content));
        assertArrayEquals("notes.txt".getBytes(), content);
    }

    @Test
    public void aFileThatCannotBeDecryptedIsToldAndClosesWithoutTmp() throws Exception {
        Pictures pictures = openVault("notes.txt");
        // Removing tmp means the viewer cannot write the plain file, so it toasts and finishes.
        new File(Vault.skyTale(), "tmp").delete();
        ((ListView) pictures.findViewById(R.id.listView)).performItemClick(null, 0, 0);

        ActivityController<DecryptingPicture> notes =
                Robolectric.buildActivity(DecryptingPicture.class, shadowOf(pictures).getNextStartedActivity()).setup();

        assertEquals("File can't be decrypted", ShadowToast.getTextOfLatestToast());
        assertTrue(notes.get().isFinishing());
        notes.destroy();
    }

    @Test
    public void deletingAfterYesDropsTheFileFromTheListAndTheDisk() throws Exception {
        Pictures pictures = openVault("a.txt", "b.txt");
        DecryptingPicture a = view(pictures, 0);
        // The first file's .skyfile path is kept to check the disk and the list after deletion.
        String skyFile = ((ArrayList<String>) pictures.getIntent().getSerializableExtra("filePaths")).get(0);

        a.removeFromFolder(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete the file?", shadowOf(dialog).getMessage().toString());
        WritePasswordTest.clickOk(dialog);

        // After deletion the viewer starts Pictures again, with only b.txt left.
        assertEquals(Arrays.asList("b.txt"), names(Vault.start(Pictures.class, shadowOf(a).getNextStartedActivity())));
        assertFalse(new File(skyFile).exists());
        assertFalse(SkyFileList.loadList(Vault.skyTale(), key.getID()).paths.contains(skyFile));
    }

    @Test
    public void anExportedFileImportsBackWithItsOwnPasswordOnly() throws Exception {
        Pictures pictures = openVault("letter.txt");
        DecryptingPicture letter = view(pictures, 0);
        File folder = new File(Vault.storage(), "Download");
        folder.mkdir();
        grantStorage();

        letter.export(null);
        // Sets the export password "out", confirms the next dialog, then picks the target folder.
        answer("out");
        WritePasswordTest.clickOk(ShadowAlertDialog.getLatestAlertDialog());
        pick(folder.getPath());
        ExportSkyFile export = Vault.start(ExportSkyFile.class, shadowOf(letter).getNextStartedActivity());
        // The export always lands at folder/Exported.skyfile.
        assertEquals("File is exported to \n" + folder + "/Exported.skyfile", WritePasswordTest.text(export, R.id.textView));
        // Waits until the export screen has closed.
        Vault.idleUntil(() -> export.isFinishing());

        // "pw" is tried first and must fail. "out" then succeeds, so the latest toast is still the
        // one from "pw".
        for (String password : new String[]{"pw", "out"}) {
            pictures.importFile(null);
            pick(folder + "/Exported.skyfile");
            answer(password);
            Intent asked = shadowOf(pictures).getNextStartedActivity();
            ImportSkyFile importing = Vault.start(ImportSkyFile.class, asked);
            // The result is handed back to Pictures.onActivityResult by hand.
            shadowOf(pictures).receiveResult(asked, shadowOf(importing).getResultCode(), shadowOf(importing).getResultIntent());
        }

        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        encryptingPicture encrypting = Vault.start(encryptingPicture.class, shadowOf(pictures).getNextStartedActivity());
        // The vault now lists the original and the imported copy under the same name.
        assertEquals(Arrays.asList("letter.txt", "letter.txt"), names(Vault.start(Pictures.class, Vault.nextStarted(encrypting))));
        // The plain copy in tmp is gone after re-encryption.
        assertFalse(new File(Vault.skyTale() + "/tmp/letter.txt").exists());
    }

    @Test
    public void aFailedExportIsToldAndAnUnreadableImportIsNotListed() throws Exception {
        // The Gone folder does not exist, so writing the export fails.
        Intent in = new Intent().putExtra("security", 1).putExtra("password", "out").putExtra("fileName", "a.txt")
                .putExtra("filepath", Vault.write(Vault.storage(), "a.txt", "A".getBytes())).putExtra("folder", Vault.storage() + "/Gone");
        ExportSkyFile export = Vault.start(ExportSkyFile.class, in);
        Vault.idleUntil(() -> WritePasswordTest.text(export, R.id.textView).equals("File can't be exported"));

        Pictures pictures = openVault();
        // The import result is delivered directly under importRequest, with a tmp path that does
        // not exist.
        pictures.onActivityResult(9998, Activity.RESULT_OK, new Intent().putExtra("result", Vault.skyTale() + "/tmp/gone.txt"));
        encryptingPicture encrypting = Vault.start(encryptingPicture.class, shadowOf(pictures).getNextStartedActivity());

        // Nothing unreadable is added: the started Pictures gets an empty filePaths list, and the
        // saved list stays empty.
        assertEquals(new ArrayList<String>(), Vault.nextStarted(encrypting).getSerializableExtra("filePaths"));
        assertTrue(SkyFileList.loadList(Vault.skyTale(), key.getID()).paths.isEmpty());
    }

    @Test
    public void copyToExternalDirectoryShowsTheChosenLocation() throws Exception {
        DecryptingPicture notes = view(openVault("notes.txt"), 0);

        notes.copyToExternalDirectory(null);
        Intent chooser = shadowOf(notes).getNextStartedActivity();
        // The chooser wraps an ACTION_OPEN_DOCUMENT_TREE intent, and a chosen tree URI is fed back
        // as its result.
        Intent tree = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        Uri chosen = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
        shadowOf(notes).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));

        // The viewer's text view then shows the chosen tree URI.
        assertEquals(chosen.toString(), WritePasswordTest.text(notes, R.id.textView6));
    }

    @Test
    public void createTemporarySkyFileShowsItsMessage() {
        CreateTemporarySkyFile screen = Vault.start(CreateTemporarySkyFile.class, new Intent());

        assertEquals("Temporary file path will be exported to location : X", WritePasswordTest.text(screen, R.id.textView));
    }
}
