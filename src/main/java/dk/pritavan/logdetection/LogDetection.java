/*
 * Runs native log-end detection on an image file and turns the result into Log objects. The
 * constructor loads the native library, copies the detector model from the app assets into the
 * files directory and then hands that path to native code. detectLogs passes an image path to
 * native code, which returns a flat int array that is split into rectangles.
 */
package dk.pritavan.logdetection;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class LogDetection {

    private Context mainAppContext = null;

    private LogDetection(){
    }

    public LogDetection(Context mainAppContext) {
        System.loadLibrary("logdetection-lib");
        this.mainAppContext = mainAppContext;
        // Must follow the assignment above, because the copy reads the files directory and the
        // assets through the stored context.
        copyFile();
    }

    public ArrayList<Log> detectLogs(String imagePath){
        int[] logEnds = detectLogEndsByPath(imagePath);
        return logsFromCorners(logEnds);
    }

    // Every four consecutive values are left, top, right and bottom of one detection
    private ArrayList<Log> logsFromCorners(int[] logEnds){
        ArrayList<Log> logs = new ArrayList<>();
        // For example, {10,20,50,70} yields one Log whose rectangle is 40 wide and 50 high.
        for (int i = 0; i < logEnds.length; i += 4){
            Rect rect = new Rect();
            rect.left = logEnds[i];
            rect.top = logEnds[i+1];
            rect.right = logEnds[i+2];
            rect.bottom = logEnds[i+3];

            logs.add(new Log(rect));
        }
        return logs;
    }

    // Copies the detector model from the assets into the app's files directory and loads it
    private void copyFile() {

        File file = new File(mainAppContext.getFilesDir(), "detector.svm");
        String filename = file.getAbsolutePath();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AssetManager am = mainAppContext.getAssets();
        InputStream is;
        OutputStream os;
        try {
            is = am.open("detector.svm");
            // Opening the stream truncates any existing copy, so the model is rewritten from the
            // assets on every construction.
            os = new FileOutputStream(filename);
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at end of stream, writing only the bytes
            // actually read.
            int read = is.read(buffer);
            while (read != -1) {
                os.write(buffer, 0, read);
                read = is.read(buffer);
            }
            is.close();
            os.close();
        } catch (Exception e) {
            e.getMessage();
        }
        loadDetectionModel(filename);
    }

    private void loadDetectionModel(String filename) {
        System.loadLibrary("logdetection-lib");
        loadModel(filename);
    }

    private void convertDetection(int[] logEnds, Rect[] logRects) {

    }

    /**
     * Both methods are implemented in the native library, which must be loaded before either is
     * called.
     */
    private native int[] detectLogEndsByPath(String imagePath);
    private native void loadModel(String imagePath);
}
