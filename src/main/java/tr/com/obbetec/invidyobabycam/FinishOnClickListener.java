/*
 * Dialog button listener that always dismisses the dialog, and finishes the owner activity only
 * when finishOnConfirm is set.
 */
package tr.com.obbetec.invidyobabycam;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
	
	boolean finishOnConfirm;
	
	InvidyoActivityBase owner;
	
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		
		if(finishOnConfirm) {
			owner.finish();
		}
		
	}
}
