/*
 * Drives the downloads screen through Robolectric against the local server. The tests check that
 * opening the screen downloads the whole queue in order and shows the result. They also check that
 * a tagged request already waiting keeps a second one from starting, and that the toggle pauses
 * the worker and later resumes from the saved segment count.
 */
package com.prinelio.downloaderhub.xy_activitys;

import android.os.Looper;
import android.widget.TextView;

import com.prinelio.downloaderhub.DownloadTestBase;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.prinelio.downloaderhub.R;
import com.prinelio.downloaderhub.xy_downloads.DownloadManager;
import com.prinelio.downloaderhub.xy_downloads.models.CompletedVideos;
import com.prinelio.downloaderhub.xy_downloads.models.DownloadQueues;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends DownloadTestBase {
    @Test
    public void opensAndDownloadsTheQueueInTurn() throws IOException {
        queue("a");
        queue("b");
        // setup() runs onCreate and onStart, and onStart's startDownload enqueues a worker; with
        // the synchronous executor both videos are done before the checks below.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(whole("a"), read("a"));
        assertEquals(whole("b"), read("b"));
        assertTrue(DownloadQueues.load(context).getList().isEmpty());
        assertEquals(List.of("a.ts", "b.ts"), CompletedVideos.load(context).getList());
        assertEquals("Completed:\na.ts\nb.ts", ((TextView) home.findViewById(R.id.completed)).getText().toString());
        // The worker clears the flag once the queue is empty, so the button offers Resume.
        assertEquals("Resume", ((TextView) home.findViewById(R.id.toggle)).getText().toString());
    }

    @Test
    public void startsNoSecondWorkerWhileOneIsEnqueued() {
        // An hour's delay keeps this request enqueued and unfinished for the whole test.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(DownloadManager.class)
                .addTag("0").setInitialDelay(1, TimeUnit.HOURS).build());
        queue("a");
        Robolectric.buildActivity(Home.class).setup();
        assertEquals(0, fetched.get());
    }

    @Test
    public void pauseStopsFetchingAndResumeGoesOnFromTheSavedCount() throws IOException {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TextView toggle = home.findViewById(R.id.toggle);
        // The flag was absent, which reads as downloading, so this click writes false and enqueues
        // nothing.
        toggle.performClick();
        assertFalse(prefs().getBoolean("isDownloading", true));
        queue("a");
        saveFirstSegments("a", 1);
        runWorker();
        assertEquals(0, fetched.get());
        // Writes true and enqueues, because the paused run has finished; two segments remain after
        // the saved one.
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(whole("a"), read("a"));
        assertEquals(2, fetched.get());
    }
}
