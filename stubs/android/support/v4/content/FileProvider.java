// Stand-in for the support library's FileProvider (the support library is served only as an AAR that Maven puts on no class path): builds content Uris for files.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        // The real FileProvider maps paths through its configured roots and rejects files outside
        // them; this stub does neither.
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
