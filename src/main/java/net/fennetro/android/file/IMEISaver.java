/*
 * Keeps a device IMEI in two copies, a private file in the app's files directory and a text file
 * in a folder on external storage, and caches it in memory. storeIMEI writes both copies, while
 * hasIMEI and getIMEI fill the cache lazily, preferring the private copy and falling back to the
 * external one. Every value is cut to at most 15 characters, and read or write failures are
 * printed or ignored rather than thrown.
 */
package net.fennetro.android.file;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;

@SuppressWarnings({"EmptyCatchBlock", "ResultOfMethodCallIgnored"})
public class IMEISaver {

    private Context ctx;
    // A null value means no lookup has run yet; an empty string means a lookup ran and found
    // nothing.
    private String imeiCached = null;
    private final String fileName = "IMEI.txt";


    public IMEISaver(Context ctx) {
        this.ctx = ctx;
    }
    
    
    public void storeIMEI(String imei){
        // The cache is set first, so later reads return this value even if both writes fail.
        imeiCached = fixIMEI(imei);
        storeExternal(imeiCached);
        storeInternal(imeiCached);
    }

    public boolean hasIMEI(){
        lookupIMEI(); // just to be sure
        // True only for a non-empty value, because a failed lookup caches an empty string.
        return imeiCached!=null && imeiCached.length()>0;
    }
    
    public String getIMEI(){
        lookupIMEI(); // just to be sure
        return imeiCached;
    }
    
    
    private String fixIMEI(String imei){
        // Null becomes empty, and longer input keeps its first 15 characters, so a 17-character
        // value loses its last two.
        imei = imei !=null? imei : "";
        return imei.length()>15? imei.substring(0,15) : imei;
    }
    
    private void lookupIMEI(){
        // Runs only while the cache is null; after any lookup, even one that found nothing, the
        // files are not read again until storeIMEI sets a value.
        if (this.imeiCached==null){
            String readInternal = readInternal();
            // The external copy is consulted only when the private one is missing or empty.
            if (readInternal.length() == 0){
                readInternal = readExternal();
            }
            this.imeiCached = readInternal; // this may set if empty so we won't lookup 2x
        }
    }
    
    
    private void storeInternal(String imei){
        if (imei != null) {
            File fCacheInternal = ctx.getFilesDir();
            File fReadFile = new File(fCacheInternal,"IMEI.txt");
            try {
                // openFileOutput takes a plain file name inside the files directory
                FileOutputStream writer = ctx.openFileOutput(fReadFile.getName(), Context.MODE_PRIVATE);
                // MODE_PRIVATE does not append, so this replaces any earlier content with the
                // string's bytes in the platform default encoding.
                writer.write(imei.getBytes());
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private String readInternal(){
        File fCacheInternal = ctx.getFilesDir();
        File fReadFile = new File(fCacheInternal, fileName);
        String ret = "";
        if (!fReadFile.exists())
            return ret;
        try {
            // openFileInput takes a plain file name inside the files directory
            FileInputStream inputStream = ctx.openFileInput(fReadFile.getName());

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // All lines are joined without separators and then cut to 15 characters.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
                ret = fixIMEI(ret);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return ret;
    }






    private void storeExternal(String imei){
        if (imei != null) {
            FileWriter writer = null;
            try {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                path = path + "/Acme/";
                File root = new File(path);
                if (!root.exists()) {
                    // mkdir creates just this one folder level and its result is ignored; a
                    // failure shows up as an exception from FileWriter below.
                    root.mkdir();
                }
                File fReadFile = new File(root, fileName);

                // FileWriter replaces the file's earlier content, and flush and close still run in
                // finally when append fails.
                writer = new FileWriter(fReadFile);
                writer.append(imei);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (writer != null){
                    try {
                        writer.flush();
                        writer.close();
                    } catch (Throwable t){
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    private String readExternal(){
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            path = path + "/Acme/";
            File root = new File(path);
            File fReadFile = new File(root,fileName);

            FileReader fr = new FileReader(fReadFile);
            BufferedReader br = new BufferedReader(fr);
            // Only the first line is used; an empty file gives null, which fixIMEI turns into an
            // empty string.
            String line = br.readLine(); // only one line
            fr.close();
            return fixIMEI(line);

        } catch (FileNotFoundException ce) {

        } catch (Throwable t){
            t.printStackTrace();
        }
        return "";
    }

}
