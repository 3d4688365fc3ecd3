/*
 * Builds a progress notice and a finished notice for one video, titled with the file name made
 * from the intent's "name" and "type" extras. ProgressTask adds the file's length on disk to
 * DownloadManager.downloadedBytes and reposts itself every second on the main-looper handler, so
 * the caller must remove it from handler to stop it. The two notices use separate ids, so calling
 * complete does not by itself replace or clear the progress notice.
 */
package helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;

import com.prinelio.downloaderhub.AppHub;
import com.prinelio.downloaderhub.R;
import com.prinelio.downloaderhub.xy_downloads.DownloadManager;

import utils.StorageUtils;

import java.io.File;

/** Shows how much of the video that the intent's extras name is saved, and that it is finished. */
public class ProgressNotifier {
    private static final String CHANNEL_ID = "progress";
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final NotificationManager notificationManager;
    public ProgressTask progressTask;
    /**
     * Read when the notifier is built, so it must be built after AppHub.onCreate has set instance.
     */
    private final Context context = AppHub.instance;
    private final String fileName;

    public ProgressNotifier(Intent intent) {
        // A missing extra joins as "null", for example "null.null".
        fileName = intent.getStringExtra("name") + "." + intent.getStringExtra("type");
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike the worker's silent channel, this one shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.progress_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private void post(int id, int icon, String text) {
        notificationManager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(fileName)
                .setContentText(text)
                .build());
    }

    public void complete() {
        post(123344445, android.R.drawable.stat_sys_download_done, context.getString(R.string.download_finished));
    }

    /** Posts the saved part of the file, and again a second later until the worker removes it. */
    public class ProgressTask implements Runnable {
        @Override
        public void run() {
            // For example, a 3-byte partial file with downloadedBytes at 0 shows "3 B saved".
            long saved = new File(StorageUtils.getDownloadFolder(context), fileName).length() + DownloadManager.downloadedBytes;
            post(123344444, android.R.drawable.stat_sys_download,
                    context.getString(R.string.download_saved, Formatter.formatFileSize(context, saved)));
            // Reposts the same instance, so one removeCallbacks call with progressTask ends the
            // loop.
            handler.postDelayed(this, 1000);
        }
    }
}
