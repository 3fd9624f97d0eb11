package com.example.maciejsolecki.skytale;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One key's vault files: the paths of its .skyfile files, one a line in SkyTale/<key ID>.skylist.
 */
public class SkyFileList {
    public ArrayList<String> paths = new ArrayList<String>();

    private static String listPath(String skyTale, String id) {
        return skyTale + "//" + id + ".skylist";
    }

    /**
     * A key that has no list yet gets an empty one.
     */
    public static SkyFileList loadList(String skyTale, String id) {
        SkyFileList list = new SkyFileList();
        try {
            for (String path : new String(utiils.crazyRead(listPath(skyTale, id)), "UTF-8").split("\n")) {
                if (!path.isEmpty()) list.paths.add(path);
            }
        } catch (IOException e) {
        }
        return list;
    }

    void save(String skyTale, String id) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String path : paths) text.append(path).append("\n");
        FileOutputStream out = new FileOutputStream(listPath(skyTale, id));
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
    }

    /**
     * The original names, in the order of paths. A file that cannot be read is named by its path.
     */
    public ArrayList<String> getOrginalPaths(SkyDecryptor decryptor) {
        ArrayList<String> names = new ArrayList<String>();
        for (String path : paths) {
            try {
                names.add(decryptor.getOrginalName((SkyFile) utiils.readObject(path)));
            } catch (Exception e) {
                names.add(utiils.getfileName(path));
            }
        }
        return names;
    }

    public static void updateDelete(String path, String skyTale, String id) {
        SkyFileList list = loadList(skyTale, id);
        list.paths.remove(path);
        try {
            list.save(skyTale, id);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
