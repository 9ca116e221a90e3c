package tr.com.obbetec.invidyobabycam;

/**
 * Hides the owning activity's progress dialog; activity must be assigned before run is called.
 */
class MainActivity2$1 implements Runnable {
    MainActivity2 activity;

    public void run() {
        activity.progressDialog.hide();
    }
}
