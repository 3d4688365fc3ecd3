package helpers;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/** Has the media scanner scan a file, so that media apps see it. */
public class FileScanner {
    public FileScanner(Context context, File file) {
        // No MIME type and no callback, so the end of the scan is not reported.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
