/*
 * Runnable that hides the given activity's progress dialog; since it touches a dialog, post it to
 * the UI thread.
 */
package tr.com.obbetec.invidyobabycam;

class StreamWatchProgressDialogHider implements Runnable {
    StreamWatchActivity2 activity;
    StreamWatchProgressDialogHider( StreamWatchActivity2 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.progressDialog.hide();
    }
}
