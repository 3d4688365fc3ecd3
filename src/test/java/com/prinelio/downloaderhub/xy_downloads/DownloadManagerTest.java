/*
 * Runs the download worker against the local server and checks what it leaves behind: the files,
 * the queue, the completed list, the pause flag and the saved segment count. The cases cover two
 * queued videos downloaded in turn and resuming after saved segments. They cover stopping without
 * loss when paused, when the playlist is gone, when offline or when a segment fails. They also
 * cover refusing a name that holds a path, and the foreground notice the worker posts.
 */
package com.prinelio.downloaderhub.xy_downloads;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.prinelio.downloaderhub.DownloadTestBase;
import com.prinelio.downloaderhub.xy_activitys.Home;
import com.prinelio.downloaderhub.xy_downloads.models.CompletedVideos;
import com.prinelio.downloaderhub.xy_downloads.models.DownloadQueues;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadManagerTest extends DownloadTestBase {
    @Test
    public void downloadsQueuedVideosInTurn() throws IOException {
        queue("a");
        queue("b");
        runWorker();
        assertEquals(whole("a"), read("a"));
        assertEquals(whole("b"), read("b"));
        assertTrue(DownloadQueues.load(context).getList().isEmpty());
        assertEquals(List.of("a.ts", "b.ts"), CompletedVideos.load(context).getList());
        // Once the queue is empty the worker writes false, which Home shows as Resume.
        assertFalse(prefs().getBoolean("isDownloading", true));
        // The last finished file is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file("b").getAbsolutePath()));
    }

    @Test
    public void resumesAfterTheSavedCount() throws IOException {
        queue("a");
        saveFirstSegments("a", 1);
        runWorker();
        assertEquals(whole("a"), read("a"));
        // Only seg1 and seg2 are fetched, because the saved count of 1 skips seg0.
        assertEquals(2, fetched.get());
    }

    @Test
    public void pausedUnreadableOrOfflineStopsAndKeepsTheCount() throws IOException {
        queue("a");
        // A count of 3 already covers every segment, so the file is whole before any run; the
        // checks show that none of the three runs completes or removes the video.
        saveFirstSegments("a", 3);
        prefs().edit().putBoolean("isDownloading", false).apply();
        runWorker();
        prefs().edit().putBoolean("isDownloading", true).apply();
        playlistGone = true;
        runWorker();
        playlistGone = false;
        // The third run sees no active network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        runWorker();
        assertEquals(3, prefs().getLong("a", 0));
        assertEquals(whole("a"), read("a"));
        assertEquals(1, DownloadQueues.load(context).getList().size());
        assertTrue(CompletedVideos.load(context).getList().isEmpty());
    }

    @Test
    public void failingSegmentStopsAndKeepsTheCount() throws IOException {
        queue("a");
        saveFirstSegments("a", 1);
        // 500 for the first request, served after that, so a worker that retries goes on to the end.
        onSegment = () -> segmentStatus = fetched.get() > 1 ? 200 : 500;
        runWorker();
        // A single request means the worker stopped after the 500 rather than trying again.
        assertEquals(1, fetched.get());
        assertEquals(1, prefs().getLong("a", 0));
        assertEquals(whole("a").substring(0, 3), read("a"));
        assertEquals(1, DownloadQueues.load(context).getList().size());
    }

    @Test
    public void refusesANameThatIsNotAPlainFileName() {
        queue("../a");
        runWorker();
        // This is the file that "../a" would resolve to, one folder above the download folder.
        assertFalse(new File(file("a").getParentFile().getParentFile(), "a.ts").exists());
        assertEquals(0, fetched.get());
    }

    @Test
    public void foregroundNoticeOpensHome() {
        queue("a");
        runWorker();
        Intent service = shadowOf((Application) context).getNextStartedService();
        // The notice travels in the started foreground service's intent, and its content intent
        // must open Home with KEYF set to "fs".
        Notification notice = service.getParcelableExtra("KEY_NOTIFICATION", Notification.class);
        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), opens.getComponent().getClassName());
        assertEquals("fs", opens.getStringExtra("KEYF"));
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                context.getSystemService(NotificationManager.class).getNotificationChannel(notice.getChannelId()).getImportance());
    }
}
