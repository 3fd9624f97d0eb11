package com.example.maciejsolecki.skytale;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.net.URISyntaxException;

/**
 * Turns content and file Uris into filesystem paths so key files can be opened directly.
 */
public class UriHandler {

    private boolean isDocumentUri(Context context, Uri uri)
    {
        if(context == null || uri == null)
            return false;

        return DocumentsContract.isDocumentUri(context, uri);
    }

    private boolean isContentUri(Uri uri)
    {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    private boolean isFileUri(Uri uri)
    {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    private boolean isExternalStoreDoc(String authority)
    {
        return "com.android.externalstorage.documents".equals(authority);
    }

    private boolean isDownloadDoc(String authority)
    {
        return "com.android.providers.downloads.documents".equals(authority);
    }

    private boolean isMediaDoc(String authority)
    {
        return "com.android.providers.media.documents".equals(authority);
    }

    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    @SuppressLint("NewApi")
    public static String getFilePath(final Context context, final Uri uri) throws URISyntaxException {
        // Numbered download documents and media documents replace this with a provider Uri before
        // the query.
        Uri queryUri=uri;

        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // DocumentProvider
        String selection = null;
        String[] selectionArgs = null;

        if (isKitKat && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A docId such as "primary:Download/k.skykey" gives split[1] =
                // "Download/k.skykey". Another volume than primary is mounted under /storage by its
                // name, and a docId with no colon throws here.
                final String[] split = docId.split(":");

                if (!"primary".equalsIgnoreCase(split[0]))
                    return "/storage/" + split[0] + "/" + split[1];
                return Environment.getExternalStorageDirectory() + "/"
                        + split[1];
            }// DownloadsProvider
            else if (isDownloadsDocument(uri)) {

                final String id = DocumentsContract.getDocumentId(uri);
                // A "raw:" id is the path itself; any other id that is not a number stays a
                // document Uri for the query below.
                if (id.startsWith("raw:"))
                    return id.substring(4);
                if (TextUtils.isDigitsOnly(id))
                    queryUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(id));// MediaProvider
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                // For any other type queryUri stays the document Uri, while the _id selection is
                // still applied.
                if ("image".equals(type)) {
                    queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }

        // Non-document content Uris reach this query with no selection.
        if ("content".equalsIgnoreCase(queryUri.getScheme())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                // A null cursor or a missing _data column is absorbed by the catch, and the method
                // then returns null.
                cursor = context.getContentResolver().query(queryUri, projection,selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if ("file".equalsIgnoreCase(queryUri.getScheme())) {
            return queryUri.getPath();
        }

        return null;
    }
}
