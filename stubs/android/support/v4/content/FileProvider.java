// Stand-in for the support library's FileProvider (the support library is served only as an AAR that Maven puts on no class path): builds content Uris for files.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = file.getAbsolutePath();
        File external = context.getExternalFilesDir(null);
        File base = external == null ? null : external.getParentFile();
        if (base != null) {
            String basePath = base.getAbsolutePath() + File.separator;
            if (path.startsWith(basePath)) {
                path = path.substring(basePath.length());
            }
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(authority);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                builder.appendPath(segment);
            }
        }
        return builder.build();
    }
}
