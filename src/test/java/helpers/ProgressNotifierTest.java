/*
 * Checks the progress notices during a real worker run. The test samples the shown progress notice
 * from inside each segment request, while the worker is still downloading, and then looks at what
 * is left once the run is over.
 */
package helpers;

import android.app.Notification;
import android.app.NotificationManager;

import com.prinelio.downloaderhub.DownloadTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ProgressNotifierTest extends DownloadTestBase {
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private final List<Notification> shownWhileDownloading = new ArrayList<>();

    private void downloadNotingProgress() {
        // Records the progress notice at each segment request, or null when none is shown.
        onSegment = () -> shownWhileDownloading.add(notifications.getNotification(123344444));
        runWorker();
    }

    @Test
    public void showsProgressWhileDownloadingThenFinished() throws IOException {
        queue("a");
        saveFirstSegments("a", 1);
        downloadNotingProgress();
        Notification progress = shownWhileDownloading.get(0);
        assertEquals("a.ts", progress.extras.getString(Notification.EXTRA_TITLE));
        // Sampled at the first remaining request, when only the 3 seeded bytes are saved.
        assertEquals("3 B saved", progress.extras.getString(Notification.EXTRA_TEXT));
        // After the run the progress notice is gone, and the finished notice sits under its own
        // id.
        assertNull(notifications.getNotification(123344444));
        assertEquals("a.ts", notifications.getNotification(123344445).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void postsNoProgressWhenNotificationsAreOff() throws IOException {
        notifications.setNotificationsEnabled(false);
        queue("a");
        downloadNotingProgress();
        // Three segment requests mean the download still ran in full, and the last sample shows
        // that no progress notice was posted.
        assertEquals(3, shownWhileDownloading.size());
        assertNull(shownWhileDownloading.get(2));
        assertEquals(whole("a"), read("a"));
    }
}
