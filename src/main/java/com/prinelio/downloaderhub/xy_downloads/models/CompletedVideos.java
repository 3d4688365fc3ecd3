/*
 * Keeps the ordered list of finished file names in its own private file, using DownloadQueues'
 * read and write helpers.
 */
package com.prinelio.downloaderhub.xy_downloads.models;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The file names of the finished downloads, saved in the app's private storage. */
public class CompletedVideos implements Serializable {
    private static final String FILE = "completedVideos";
    private final ArrayList<String> list = new ArrayList<>();

    public static CompletedVideos load(Context context) {
        Object saved = DownloadQueues.read(context, FILE);
        return saved != null ? (CompletedVideos) saved : new CompletedVideos();
    }

    public List<String> getList() {
        return list;
    }

    /**
     * Appends without checking for duplicates and rewrites the whole file, so call it on a freshly
     * loaded instance or it overwrites names that others have added.
     */
    public void addVideo(Context context, String fileName) {
        list.add(fileName);
        DownloadQueues.write(context, FILE, this);
    }
}
