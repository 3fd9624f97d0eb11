/*
 * File helpers shared by the vault classes. One overwrites a file in place with zeros and then
 * deletes it. One reads a whole file into a byte array, and its FileNotFoundException for a
 * missing file is what lets SkyFileList.loadList treat a new key as having an empty list. The
 * others read back one serialized object and take the last path segment.
 */
package com.example.maciejsolecki.skytale;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;

public class utiils {

    /**
     * Overwrites the file with zeros before deleting it, so its content does not stay on disk.
     */
    public static void safeDelete(String path, Context context) {
        File file = new File(path);
        try {
            RandomAccessFile out = new RandomAccessFile(file, "rws");
            // Writes as many zero bytes as the file holds. In "rws" mode every write reaches the
            // device together with its metadata, and an empty file writes nothing.
            out.write(new byte[(int) out.length()]);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The delete is attempted even when the overwrite threw.
        file.delete();
    }

    public static byte[] crazyRead(String path) throws IOException {
        File file = new File(path);
        // The buffer is sized from the file's length, and readFully throws EOFException if fewer
        // bytes arrive.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(bytes);
        in.close();
        return bytes;
    }

    public static Object readObject(String path) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
        Object object = in.readObject();
        in.close();
        return object;
    }

    public static String getfileName(String path) {
        // Without a slash, lastIndexOf gives -1 and the whole string comes back. For example,
        // "a/b/c.txt" gives "c.txt".
        return path.substring(path.lastIndexOf("/") + 1);
    }
}
