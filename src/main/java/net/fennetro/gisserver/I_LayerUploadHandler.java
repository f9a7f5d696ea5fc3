package net.fennetro.gisserver;

import java.io.File;

/**
 * The caller supplies the progress object and the handler writes into it.
 */
public interface I_LayerUploadHandler {

    /**
     * Called when the upload of the files of a layer is done.
     *
     * @param files Files uploaded
     * @param uploadProgress Progress, gets updated
     */
    void onLayerUploadDone(File[] files, I_LayerUploadProgress uploadProgress);
}
