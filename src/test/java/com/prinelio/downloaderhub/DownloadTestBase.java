/*
 * Shared set-up for the download tests. WorkManager runs on a synchronous executor so an enqueued
 * worker runs right away, and DownloadManager's static screen fields are cleared so that no
 * earlier activity receives calls. A local HTTP server answers each request by its path, and tests
 * steer it through fields: fetched counts segment requests, playlistGone turns the playlist into a
 * 404, segmentStatus sets the status of segment replies, and onSegment runs inside each segment
 * request. Helpers queue a video that points at the server, run a worker, and read or seed the
 * downloaded file and its saved segment count.
 */
package com.prinelio.downloaderhub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.prinelio.downloaderhub.xy_downloads.DownloadManager;
import com.prinelio.downloaderhub.xy_downloads.models.DownloadQueues;
import com.prinelio.downloaderhub.xy_downloads.models.DownloadVideo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * WorkManager set up as the tests' stand-in for the app's start-up, and an HTTP server on
 * 127.0.0.1 that serves /NAME/list.m3u8 with three segments whose bodies are "NAME0|" to "NAME2|".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected final AtomicInteger fetched = new AtomicInteger();
    protected volatile boolean playlistGone;
    protected volatile int segmentStatus = 200;
    protected volatile Runnable onSegment = () -> { };
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        DownloadManager.callback = null;
        DownloadManager.listener = null;
        // Port 0 lets the system pick a free port, which queue reads back to build each link.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // For "/a/seg1.ts" the split gives "", "a" and "seg1.ts", so path[1] is the video name
            // and path[2] is the file.
            String[] path = exchange.getRequestURI().getPath().split("/");
            String body = null;
            if (path[2].equals("list.m3u8") && !playlistGone) {
                body = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n"
                        + "#EXTINF:10,\nseg2.ts\n#EXT-X-ENDLIST\n";
            } else if (path[2].matches("seg[0-2]\\.ts")) {
                // The count goes up before onSegment runs, so a hook sees a count that includes
                // the current request.
                fetched.incrementAndGet();
                onSegment.run();
                // For example, "a" and "seg1.ts" give "a1|", which is three bytes for a one-letter
                // name.
                body = path[1] + path[2].charAt(3) + "|";
            }
            // A known segment still fails with segmentStatus when that status is not 200, an
            // unknown path gets 404, and a length of -1 sends no body.
            if (body == null || segmentStatus != 200 && path[2].endsWith(".ts")) {
                exchange.sendResponseHeaders(body == null ? 404 : segmentStatus, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes());
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Closes the test work database so the next test's WorkManager starts fresh.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    protected void queue(String name) {
        DownloadVideo video = new DownloadVideo();
        video.link = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "/list.m3u8";
        video.name = name;
        video.type = "ts";
        video.website = "test";
        DownloadQueues.load(context).addVideo(context, video);
    }

    // Enqueued as the worker enqueues the next video.
    protected void runWorker() {
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(DownloadManager.class).addTag("0").build());
        // Runs the tasks now due on the main looper, such as screen callbacks and the first
        // progress post, before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("downloadProgress", Context.MODE_PRIVATE);
    }

    protected File file(String name) {
        return new File(StorageUtils.getDownloadFolder(context), name + ".ts");
    }

    protected String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()));
    }

    protected static String whole(String name) {
        return name + "0|" + name + "1|" + name + "2|";
    }

    // A partial download of the first segments, with its count saved.
    protected void saveFirstSegments(String name, int count) throws IOException {
        // Each segment of a one-letter name is three bytes, so count 1 writes "a0|". This helper
        // assumes a one-letter name.
        Files.write(file(name).toPath(), whole(name).substring(0, 3 * count).getBytes());
        // The count is stored as a long under the video's name, where the tests read it back with
        // getLong.
        prefs().edit().putLong(name, count).apply();
    }
}
