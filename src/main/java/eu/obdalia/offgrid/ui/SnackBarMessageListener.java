/*
 * Callback used to signal that snackbar messages have been posted.
 */
package eu.obdalia.offgrid.ui;

public interface SnackBarMessageListener {
    void onSnackBarMessagesPosted();
}
