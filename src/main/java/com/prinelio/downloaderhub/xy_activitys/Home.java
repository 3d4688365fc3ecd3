/*
 * Shows the download queue and the finished file names, and lets the user pause or resume the
 * download worker through a flag in shared preferences. On start the screen puts itself in
 * DownloadManager's static callback and listener fields and clears them on stop, so the worker can
 * reach it only while it is visible. startDownload enqueues one work request tagged "0", but only
 * when the queue has a top video and no tagged work is still pending or running. When a video
 * finishes, this screen moves the queue on by the top video's file name and redraws.
 */
package com.prinelio.downloaderhub.xy_activitys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.prinelio.downloaderhub.R;
import com.prinelio.downloaderhub.xy_downloads.DownloadManager;
import com.prinelio.downloaderhub.xy_downloads.models.CompletedVideos;
import com.prinelio.downloaderhub.xy_downloads.models.DownloadQueues;
import com.prinelio.downloaderhub.xy_downloads.models.DownloadVideo;

import ui.UiUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** The downloads screen and the app's start: the queue, the completed videos, pause and resume. */
public class Home extends Activity implements UiUpdater, DownloadManager.DownloadCallback, DownloadManager.DownloadListener {
    private SharedPreferences prefs;
    private Button toggle;
    private TextView queue;
    private TextView completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        prefs = getSharedPreferences(getString(R.string.downloadProgress), MODE_PRIVATE);
        toggle = findViewById(R.id.toggle);
        queue = findViewById(R.id.queue);
        completed = findViewById(R.id.completed);
        // The flag is flipped before startDownload, so the worker it enqueues already reads the
        // new value. Pausing only writes false and enqueues nothing.
        toggle.setOnClickListener(v -> {
            boolean downloading = isDownloading();
            prefs.edit().putBoolean(getString(R.string.isDownloading), !downloading).apply();
            if (!downloading) {
                startDownload();
            }
            show();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        DownloadManager.callback = this;
        DownloadManager.listener = this;
        // Picks up a download that was left on, for example after the app was closed;
        // startDownload itself refuses to start a second worker.
        if (isDownloading()) {
            startDownload();
        }
        show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DownloadManager.callback = null;
        DownloadManager.listener = null;
    }

    // Read as the worker reads it: an absent flag means downloading.
    private boolean isDownloading() {
        // An absent flag reads as downloading, so a first launch with a queued video starts the
        // worker at once.
        return prefs.getBoolean(getString(R.string.isDownloading), true);
    }

    // Enqueues the worker for the top video, unless one is enqueued or running already.
    private void startDownload() {
        if (DownloadQueues.load(this).getTopVideo() == null) {
            return;
        }
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        try {
            // A delayed or running request tagged "0" is not finished, so it blocks a new one; a
            // succeeded, failed or cancelled one does not. get() blocks the main thread until
            // WorkManager answers.
            for (WorkInfo info : workManager.getWorkInfosByTag("0").get()) {
                if (!info.getState().isFinished()) {
                    return;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // If the lookup fails, nothing is enqueued and the download waits for the next onStart
            // or toggle press.
            return;
        }
        workManager.enqueue(new OneTimeWorkRequest.Builder(DownloadManager.class).addTag("0").build());
    }

    private void show() {
        List<String> names = new ArrayList<>();
        for (DownloadVideo video : DownloadQueues.load(this).getList()) {
            names.add(video.name + "." + video.type);
        }
        // An empty queue joins to an empty string, so the label shows its format with nothing
        // after it.
        queue.setText(getString(R.string.queue, TextUtils.join("\n", names)));
        completed.setText(getString(R.string.completed, TextUtils.join("\n", CompletedVideos.load(this).getList())));
        toggle.setText(isDownloading() ? R.string.pause : R.string.resume);
    }

    @Override
    public void onDownloadStateChanged() {
        show();
    }

    // The worker leaves the queue to this screen while it listens.
    @Override
    public void onDownloadFinished() {
        // Reads the queue from storage rather than from a held copy, so it sees what the worker
        // has saved.
        DownloadVideo video = DownloadQueues.load(this).getTopVideo();
        if (video != null) {
            DownloadManager.moveQueueOn(this, video.name + "." + video.type);
        }
        show();
    }
}
