package utils;

import android.content.Context;
import android.os.Environment;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;

public class StorageUtils {
    private StorageUtils() {
    }

    // Whether the app may post notifications.
    public static boolean canShowProgress(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    // The app's download folder on external storage, made when missing.
    public static File getDownloadFolder(Context context) {
        // This folder is private to the app on external storage, so no storage permission is
        // needed.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Does nothing when the folder exists already.
        folder.mkdirs();
        return folder;
    }
}
