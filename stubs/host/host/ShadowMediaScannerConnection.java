/*
 * Stand-in for the device's media scanner: a Robolectric shadow of MediaScannerConnection.scanFile
 * that rescans each given file into the media-store stand-in (MediaStoreProvider) and reports it.
 * Host side only.
 */
package host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        MediaStoreProvider provider = MediaStoreProvider.get(context);
        for (String path : paths) {
            Uri uri = provider.scanFile(new File(path));
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
