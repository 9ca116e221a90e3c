/*
 * Runnable that hides the progress dialog of the StreamListActivity in its field.
 */
package tr.com.obbetec.invidyobabycam;

class ProgressDialogHider implements Runnable {
	StreamListActivity activity;

	@Override
	public void run() {
		activity.progressDialog.hide();
	}
}
