/*
 * Receiver of upload progress: percentage, current task text, state.
 */
package net.fennetro.gisserver;

public interface I_LayerUploadProgress {

    enum State { IN_PROGRESS, DONE, ERROR }

    void setProgressPercent(int progress);
    void setCurrentTaskDescription(String desc);
    void setState(State state);
}
