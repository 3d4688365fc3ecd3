/*
 * Stores the download queue as one serialized object in a private file. load reads that object or
 * starts an empty queue, and every change writes the whole list back at once. read and write are
 * shared with CompletedVideos, so both lists follow the same rule: load fresh, change, save.
 */
package com.prinelio.downloaderhub.xy_downloads.models;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The queue of videos to download, top first, saved in the app's private storage. */
public class DownloadQueues implements Serializable {
    private static final String FILE = "downloadQueues";
    private final ArrayList<DownloadVideo> list = new ArrayList<>();

    public static DownloadQueues load(Context context) {
        Object saved = read(context, FILE);
        return saved != null ? (DownloadQueues) saved : new DownloadQueues();
    }

    // The saved object in the named private file, or null when there is none.
    static Object read(Context context, String file) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    static void write(Context context, String file, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))) {
            out.writeObject(value);
        } catch (IOException e) {
            // A failed write is only logged: the list in memory keeps the change while the file
            // keeps the old list.
            e.printStackTrace();
        }
    }

    /**
     * This is the live list: changes made through it are saved only when addVideo or
     * deleteTopVideo writes.
     */
    public List<DownloadVideo> getList() {
        return list;
    }

    public DownloadVideo getTopVideo() {
        return list.isEmpty() ? null : list.get(0);
    }

    public void addVideo(Context context, DownloadVideo video) {
        list.add(video);
        write(context, FILE, this);
    }

    /**
     * Writes even when the list is empty, which saves the same empty list again.
     */
    public void deleteTopVideo(Context context) {
        if (!list.isEmpty()) {
            list.remove(0);
        }
        write(context, FILE, this);
    }
}
