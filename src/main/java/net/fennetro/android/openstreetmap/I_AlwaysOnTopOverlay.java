package net.fennetro.android.openstreetmap;

/**
 * Lets an overlay ask to be kept above all others in the overlay stack.
 */
public interface I_AlwaysOnTopOverlay {

    /**
     * @return TRUE if this overlay shall always be at the very top of the
     *         overlay stack
     */
    boolean isAlwaysOnTop();

}
