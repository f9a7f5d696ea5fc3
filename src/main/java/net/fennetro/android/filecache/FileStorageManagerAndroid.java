/*
 * Builds the directory list for the shared file cache on Android and hands it to the base
 * FileStorageManager.init. When external storage is mounted and a FileDirectoryManager can be
 * built for the app's external files directory, that directory is used. Any failure there falls
 * back to a subdirectory of the internal files directory. Exactly one directory ends up in the
 * array passed to super.init.
 */
package net.fennetro.android.filecache;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.client.filecache.DirectoryTypeEnum;
import net.fennetro.client.filecache.FileDirectoryManager;
import net.fennetro.client.filecache.FileStorageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStorageManagerAndroid extends FileStorageManager
{

    private static final Logger log = LoggerFactory.getLogger("FileStorageManagerAndroid");

    public FileStorageManagerAndroid(Context context, String relativePath, boolean syncCreation)
    {
        // Construction and later re-initialisation share this one path, so a fresh instance is set
        // up exactly as an init call would set it up.
        init(context, relativePath, syncCreation);
    }

    /**
     * create a FileStorageManagerAndroid file cache using File objects from Android Context (external files dir or getFilesDir())
     *
     * @param relativePath the sub directory to use under the app directories, or null for the default one
     */
    public void init(Context context, String relativePath, boolean syncCreation)
    {
        // Null or empty input maps to "default", so both the external and the internal choice
        // always use a named subdirectory rather than the app directory root.
        if (relativePath == null || relativePath.length() == 0)
        {
            relativePath = "default";
        }
        List<FileDirectoryManager> fdirList = new ArrayList<FileDirectoryManager>();

        boolean isSystemManaged = false;
        // External storage is only tried when mounted, and getExternalFilesDir can still return
        // null, which the next check handles.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            File directory = null;
            directory = context.getExternalFilesDir(relativePath); //use this dedicated directory when available, otherwise null
            if (directory != null)
            {
                // Throwable is caught, so any failure building the external manager, even an
                // Error, only drops this directory and lets the internal fallback run.
                try
                {
                    fdirList.add(new FileDirectoryManager(directory, DirectoryTypeEnum.FILES_EXTERNAL, 2000000000L)); // 2GB
                    isSystemManaged = true;
                }
                catch (Throwable e)
                {
                    log.warn("Ignoring directory " + directory.toString() + ", reason: " + e.toString());
                    e.printStackTrace();
                    isSystemManaged = false;
                }
            }
        }

        // Reached when storage is unmounted, the external directory is null, or its manager could
        // not be built.
        if (!isSystemManaged)
        {
            //use the app internal files directory as fallback when no external directory could be used
            File filesDirectory = context.getFilesDir();
            File xDirectory = new File(filesDirectory, relativePath);
            FileDirectoryManager file = new FileDirectoryManager(xDirectory, DirectoryTypeEnum.FILES, 500000000L); // 500MB
            if (xDirectory.toString().equals("/"))
            {
                log.error("Very strange path / for context.getFilesDir(): "+ xDirectory.toString());
            }
            fdirList.add(file);
        }

        // The list holds one entry here, and the presized toArray yields a FileDirectoryManager
        // array of that same length.
        super.init(relativePath, fdirList.toArray(new FileDirectoryManager[fdirList.size()]), syncCreation);
    }
}
