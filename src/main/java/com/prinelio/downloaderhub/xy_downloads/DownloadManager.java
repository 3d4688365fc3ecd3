/*
 * Downloads the top video of a saved queue inside a WorkManager worker that runs in the foreground
 * with an ongoing notification. For entries with a website, findSegmentUrl reads the playlist at
 * the video link and picks the .ts segment after those already saved. doWork fetches that segment
 * into memory, appends it to the output file and stores the new count in SharedPreferences under
 * the video name, so a later run resumes where this one stopped. When no segment is left and a
 * network is active, the count is removed and the progress notification is finished; then either a
 * registered listener is refreshed or moveQueueOn advances the queue and enqueues the next worker.
 */
package com.prinelio.downloaderhub.xy_downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prinelio.downloaderhub.AppHub;
import com.prinelio.downloaderhub.R;
import com.prinelio.downloaderhub.xy_activitys.Home;
import com.prinelio.downloaderhub.xy_downloads.models.CompletedVideos;
import com.prinelio.downloaderhub.xy_downloads.models.DownloadQueues;
import com.prinelio.downloaderhub.xy_downloads.models.DownloadVideo;

import helpers.FileScanner;
import helpers.ProgressNotifier;
import ui.UiRefreshTask;
import ui.UiStateTask;
import ui.UiUpdater;
import utils.StorageUtils;
import utils.UrlResolver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * doWork runs on a Worker background thread, so its blocking network reads and file writes stay
 * off the main thread.
 */
public class DownloadManager extends Worker {
    /**
     * Read only when listener is non-null, and then cast to UiUpdater to receive UiStateTask
     * posts, so whatever is assigned here must also implement UiUpdater.
     */
    public static DownloadCallback callback;
    /**
     * Non-null means a screen is listening: state changes are posted to the main thread, and at
     * completion that screen gets a UiRefreshTask instead of the worker calling moveQueueOn.
     */
    public static DownloadListener listener;
    /**
     * Download-progress preferences holding the isDownloading flag and, keyed by video name, the
     * count of segments already appended.
     */
    public SharedPreferences prefs;
    /**
     * Holds the bytes of the segment being fetched; they reach the file only once the whole
     * segment has arrived, so a partly read segment is never written.
     */
    public static ByteArrayOutputStream downloadBuffer;
    /**
     * Rebuilt on each run from the shared download intent; its progress task and notification are
     * stopped when the download finishes.
     */
    public static ProgressNotifier progressNotifier;
    /**
     * Counts bytes of the current segment only, since it is reset to 0 at the start of a run and
     * again before each segment.
     */
    public static long downloadedBytes;

    /**
     * Declares no methods; doWork casts the stored callback to UiUpdater, so an object set here
     * fails with ClassCastException unless it also implements UiUpdater.
     */
    public interface DownloadCallback {
    }

    public interface DownloadListener {
    }

    public DownloadManager(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * True only when the name has no directory part and is not . or ..; for example clip.mp4
     * passes, while sub/clip.mp4 fails because getName returns just clip.mp4.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName.equals(new File(fileName).getName())
                && !fileName.equals(".") && !fileName.equals("..");
    }

    // Reads the playlist at link and returns the URL of the segment that follows the
    // given number of finished ones, null when none is left, or "g" if the playlist can't be read.
    public static String findSegmentUrl(String link, long number) {
        URL url;
        InputStream is = null;
        InputStreamReader isr;
        BufferedReader br;
        String line;
        try {
            url = new URL(link);
            is = url.openConnection().getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            line = br.readLine();
            while (line != null) {
                // Headers and tags before the first line containing .ts are skipped, so line then
                // holds segment 0.
                if (line.contains(".ts"))
                    break;
                else
                    line = br.readLine();
            }
            // With no .ts line at all, line stays null and null is returned, which doWork treats
            // as no segment left.
            if (line != null) {
                // Each finished segment is skipped by two reads, which relies on every segment
                // line following exactly one other line such as a tag. With number 2 and lines
                // a0.ts, tag, a1.ts, tag, a2.ts, the reads give tag, a1.ts, tag, a2.ts and stop on
                // a2.ts.
                for (long i = 1; i <= number; i++) {
                    // Past the end readLine keeps returning null, so a count beyond the last
                    // segment also yields null.
                    line = br.readLine();
                    line = br.readLine();
                }
            }
            br.close();
            isr.close();
            is.close();
        } catch (IOException e) {
            try {
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            // The distinct value g lets doWork stop and keep the saved count instead of treating
            // an unreadable playlist as a finished download.
            return "g";
        }
        if (line != null && link != null) {
            // Relative segment names are resolved against the playlist's folder, the link up to
            // and including its last slash; a/b/list.m3u8 gives a/b/.
            return UrlResolver.resolve(link.substring(0, link.lastIndexOf("/") + 1), line);
        }
        return null;
    }

    // Moves the finished top video to the completed ones and starts the next, or clears the
    // isDownloading flag when none is left. The worker does this itself unless a listener is
    // set; the listening screen does it then.
    public static void moveQueueOn(Context context, String extractChunkFileName) {
        // Deleting the top entry first is what makes getTopVideo below return the following video.
        DownloadQueues queues = DownloadQueues.load(context);
        queues.deleteTopVideo(context);
        CompletedVideos cv = CompletedVideos.load(context);
        cv.addVideo(context, extractChunkFileName);
        DownloadVideo video = queues.getTopVideo();
        if (video != null) {
            // The next video's details go into the app-wide download intent; the new worker itself
            // takes its video from the queue top.
            Intent intent = AppHub.instance.downloadIntent;
            intent.putExtra("link", video.link);
            intent.putExtra("name", video.name);
            intent.putExtra("type", video.type);
            intent.putExtra("size", video.size);
            intent.putExtra("page", video.page);
            intent.putExtra("chunked", video.chunked);
            intent.putExtra("website", video.website);
            // The next video runs in its own one-time worker rather than in this call.
            OneTimeWorkRequest downloadWorker = new OneTimeWorkRequest.Builder(DownloadManager.class)
                    .addTag("0")
                    .build();
            WorkManager.getInstance(AppHub.instance).enqueue(downloadWorker);
        } else {
            // With no video left, isDownloading is set false in the same preferences file whose
            // flag doWork's loop checks before every segment.
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.downloadProgress), Context.MODE_PRIVATE);
            prefs.edit().putBoolean(context.getString(R.string.isDownloading), false).apply();
        }
    }

    @NonNull
    @Override
    public final Result doWork() {
        // Tapping the notification opens Home with extra KEYF set to fs; REORDER_TO_FRONT brings
        // an existing Home forward instead of stacking another.
        Intent intentOpen = new Intent(getApplicationContext(), Home.class);
        intentOpen.putExtra("KEYF", "fs");
        intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int flags;
        // From Android S every PendingIntent must declare its mutability, so FLAG_MUTABLE is used
        // there; older versions use UPDATE_CURRENT so a matching intent gets the new extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentOpen, flags);
        NotificationCompat.Builder builder;
        ForegroundInfo foregroundInfo;
        // Notification channels exist only from Android O. Importance LOW keeps this channel's
        // notification silent while it still serves as the foreground notice, which NONE can't.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getApplicationContext().getString(R.string.app_name);
            String Channel_id = "32123";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(Channel_id, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(getApplicationContext(), Channel_id);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setOngoing(true);
            builder.setSmallIcon(android.R.drawable.ic_dialog_info);
            builder.setColor(AppHub.instance.getApplicationContext().getColor(R.color.darkColor));
            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name));
            builder.setContentText(getApplicationContext().getString(R.string.view_downloads));
            builder.setPriority(5);
            builder.setCategory("service");
            builder.setContentIntent(contentIntent);
            Notification n = builder.build();
            // Notification id 2 is used from O and id 1 before; the third argument is the
            // foreground service type, passed as 0.
            foregroundInfo = new ForegroundInfo(2, n, 0);
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext(), "32123");
            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name));
            builder.setTicker(getApplicationContext().getString(R.string.app_name));
            builder.setContentText(getApplicationContext().getString(R.string.view_downloads));
            builder.setSmallIcon(android.R.drawable.ic_dialog_info);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(true);
            Notification n = builder.build();
            // FLAG_NO_CLEAR keeps the user from dismissing the notice while the download runs.
            n.flags |= (Notification.FLAG_NO_CLEAR);
            foregroundInfo = new ForegroundInfo(1, n, 0);
        }
        // Promotes the worker to foreground before the long download starts.
        setForegroundAsync(foregroundInfo);
        // Only the top entry is handled; it stays in the queue until the download completes and
        // moveQueueOn removes it.
        DownloadQueues queues = DownloadQueues.load(getApplicationContext());
        List<DownloadVideo> videos = queues.getList();
        DownloadVideo video = queues.getTopVideo();
        if (videos.size() > 0 && video != null) {
            String link = video.link;
            String name = video.name;
            String type = video.type;
            // This video's details go into the shared download intent that the ProgressNotifier is
            // built from.
            Intent progressIntent = AppHub.instance.downloadIntent;
            progressIntent.putExtra("name", video.name);
            progressIntent.putExtra("type", video.type);
            progressIntent.putExtra("size", video.size);
            progressIntent.putExtra("chunked", video.chunked);
            progressNotifier = new ProgressNotifier(progressIntent);
            downloadedBytes = 0;
            prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.downloadProgress), Context.MODE_PRIVATE);
            try {
                // Number of segments already appended to the file, which is also the index of the
                // next segment to fetch.
                long lastCount = 0;
                if (listener != null) {
                    // The check is on listener but the posted object is callback cast to
                    // UiUpdater; state code 2 is posted through a main-looper Handler because UI
                    // work must run on the main thread.
                    UiUpdater updater = (UiUpdater) callback;
                    new Handler(Looper.getMainLooper()).post(new UiStateTask(updater, 2));
                }
                // run() is called directly on this thread, and the task is kept in progressTask so
                // it can be removed from the notifier's handler at completion.
                if (StorageUtils.canShowProgress(AppHub.instance.getApplicationContext())) {
                    (progressNotifier.progressTask = progressNotifier.new ProgressTask()).run();
                }
                // A name with a path part or equal to . or .. would not name a file inside the
                // download folder. The IOException reaches the outer catch, which logs it and ends
                // the run with the queue unchanged.
                if (!isPlainFileName(name + "." + type)) {
                    throw new IOException("invalid file name for download");
                }
                File out = new File(StorageUtils.getDownloadFolder(getApplicationContext()), name + "." + type);
                // A non-zero saved count means an earlier run appended that many segments, so this
                // run resumes after them and keeps the existing file.
                if (prefs.getLong(name, 0) != 0) {
                    lastCount = prefs.getLong(name, 0);
                    prefs.edit().putLong(name, lastCount).apply();
                    if (!out.exists() && !out.createNewFile()) {
                        Log.i("DownloadManager", "can not create file for download");
                    }
                } else {
                    // createNewFile returns false when the file already exists; that is only
                    // logged, and later segments are appended to whatever the file holds.
                    if (!out.createNewFile()) {
                        Log.i("DownloadManager", "can not create file for download");
                    }
                    prefs.edit().putLong(name, 0).apply();
                }
                // If the file could not be created, nothing is downloaded and the run ends.
                if (out.exists()) {
                    new FileScanner(getApplicationContext(), out);
                    // Each pass handles one segment. The flag, read with default true, is checked
                    // before every segment, so setting it false elsewhere stops the loop after the
                    // current segment with the count kept for resuming.
                    while (prefs.getBoolean(getApplicationContext().getString(R.string.isDownloading), true)) {
                        if (!prefs.getBoolean(getApplicationContext().getString(R.string.isDownloading), true)) {
                            break;
                        } else
                        {
                            downloadedBytes = 0;
                            URL url;
                            String fileUrl = null;
                            // Without a website no playlist is read and fileUrl stays null, so the
                            // pass goes straight to the connectivity check and finishes as
                            // complete when a network is active.
                            if (video.website != null) {
                                fileUrl = findSegmentUrl(link, lastCount);
                            }
                            // An unreadable playlist stops the loop with the saved count intact,
                            // so a later run retries the same segment.
                            if (fileUrl != null && fileUrl.equals("g")) {
                                if (listener != null) {
                                    UiUpdater updater = (UiUpdater) callback;
                                    new Handler(Looper.getMainLooper()).post(new UiStateTask(updater, 2));
                                }
                                break;
                            }
                            String extractChunkFileName;
                            if (fileUrl != null) {
                                // A fresh buffer per segment keeps bytes of the previous segment
                                // from being written again.
                                downloadBuffer = new ByteArrayOutputStream();
                                try {
                                    url = new URL(fileUrl);
                                    URLConnection c = url.openConnection();
                                    ReadableByteChannel rbc;
                                    if (c != null) {
                                        InputStream urlInputStream = c.getInputStream();
                                        rbc = Channels.newChannel(urlInputStream);
                                        WritableByteChannel wb = Channels.newChannel(downloadBuffer);
                                        // An interrupt ends reading without writing or counting,
                                        // so lastCount keeps pointing at this segment.
                                        while (!Thread.currentThread().isInterrupted()) {
                                            // Reads in 1024-byte chunks; flip switches the buffer
                                            // from filling to draining before it is written to the
                                            // memory buffer.
                                            ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
                                            // read returns -1 only at the end of the stream; a
                                            // count of 0 just adds nothing.
                                            int count = rbc.read(buffer);
                                            if (count != -1)
                                            {
                                                buffer.flip();
                                                wb.write(buffer);
                                                downloadedBytes += count;
                                            }
                                            else
                                            {
                                                // At end of stream the whole segment is appended in
                                                // one write, with append mode true; the count is
                                                // advanced and saved only after that write, so the
                                                // stored count never exceeds the segments in the
                                                // file.
                                                FileOutputStream fileOutputStream = new FileOutputStream(out, true);
                                                fileOutputStream.write(downloadBuffer.toByteArray());
                                                fileOutputStream.close();
                                                lastCount++;
                                                prefs.edit().putLong(name, lastCount).apply();
                                                break;
                                            }
                                        }
                                        rbc.close();
                                        urlInputStream.close();
                                        downloadBuffer.close();
                                    }
                                    // Moves on to the next segment; the finishing steps below run
                                    // only when no segment is left or a FileNotFoundException ends
                                    // the download.
                                    continue;
                                } catch (FileNotFoundException e) {
                                    // Caught before the broader IOException, a
                                    // FileNotFoundException is taken as the end of the download:
                                    // the count is removed and the finishing steps below run.
                                    prefs.edit().remove(name).apply();
                                    extractChunkFileName = name + "." + type;
                                } catch (IOException e) {
                                    // A segment that can't be fetched stops the loop like an
                                    // unreadable playlist, keeping the saved count.
                                    e.printStackTrace();
                                    if (listener != null) {
                                        UiUpdater updater = (UiUpdater) callback;
                                        new Handler(Looper.getMainLooper()).post(new UiStateTask(updater, 2));
                                    }
                                    break;
                                }
                            } else {
                                // Before completion is declared, the active network is checked;
                                // with none found, the loop stops and the saved count stays for a
                                // later run.
                                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                // 0 = offline, 1 = mobile, 2 = wifi, 3 = vpn
                                int connectionType = 0;
                                // NetworkCapabilities with getActiveNetwork needs API M; older
                                // versions fall back to NetworkInfo types. Any other transport
                                // leaves the type at 0 and counts as offline.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (connectivityManager != null) {
                                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                                        if (capabilities != null) {
                                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                                connectionType = 2;
                                            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                                connectionType = 1;
                                            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                                connectionType = 3;
                                            }
                                        }
                                    }
                                } else if (connectivityManager != null) {
                                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                                    if (networkInfo != null) {
                                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                            connectionType = 2;
                                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                            connectionType = 1;
                                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                                            connectionType = 3;
                                        }
                                    }
                                }
                                if (connectionType <= 0) {
                                    if (listener != null) {
                                        UiUpdater updater = (UiUpdater) callback;
                                        new Handler(Looper.getMainLooper()).post(new UiStateTask(updater, 2));
                                    }
                                    break;
                                }
                                // online and no segment left: the download is complete
                                prefs.edit().remove(name).apply();
                                extractChunkFileName = name + "." + type;
                            }
                            // Both paths set extractChunkFileName to name plus the extension, so
                            // this names the same file that was written.
                            out = new File(StorageUtils.getDownloadFolder(getApplicationContext()), extractChunkFileName);
                            prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.downloadProgress), Context.MODE_PRIVATE);
                            // Removes the entry keyed by the full file name; the segment count
                            // itself was stored under the bare name and removed above.
                            prefs.edit().remove(extractChunkFileName).apply();
                            new FileScanner(getApplicationContext(), out);
                            // Stops the progress task posted on the notifier's handler and cancels
                            // its notification before complete() is called.
                            ProgressNotifier.ProgressTask progressTask = progressNotifier.progressTask;
                            if (progressTask != null) {
                                progressNotifier.handler.removeCallbacks(progressTask);
                            }
                            NotificationManager notificationManager = progressNotifier.notificationManager;
                            if (notificationManager != null) {
                                notificationManager.cancel(123344444);
                            }
                            progressNotifier.complete();
                            // Either branch ends the loop, so one worker run handles one video;
                            // without a listener the worker advances the queue and may enqueue the
                            // next worker.
                            if (listener != null) {
                                UiUpdater updater = (UiUpdater) listener;
                                new Handler(Looper.getMainLooper()).post(new UiRefreshTask(updater));
                                break;
                            } else {
                                moveQueueOn(getApplicationContext(), extractChunkFileName);
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Success is returned on every path, including an unreadable playlist and an offline stop,
        // so resuming depends on the saved segment count rather than on a WorkManager retry.
        return Result.success();
    }
}
