/*
 * Shows a confirmation AlertDialog and sends the result, with the fragment's tag, to a
 * ConfirmListener. That listener is either one set with setListener or the host activity, if it
 * implements the interface. The message, cancel button and yes/no labels come from public fields
 * that are written to the saved state and restored in onCreateDialog. The listener itself is not
 * saved, so a dialog rebuilt after recreation that had one set through setListener dismisses
 * itself rather than run without it.
 */
package com.drarevio.utils.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ConfirmDialogFragment extends DialogFragment {
		public String message;
    public boolean enableCancel = false;
    public boolean useYesNo = false;
    /**
     * Becomes true on any setListener call, even with null, and is saved so a rebuilt dialog can
     * tell that its listener was lost.
     */
    boolean hasCustomListener = false;
	  ConfirmListener listener = null;

	  public static interface ConfirmListener {
	  	void onResult(boolean result, String tag);	
	  }

    /**
     * Returns this so the call can be chained after construction.
     */
    public  final ConfirmDialogFragment setListener(final ConfirmListener l) {
      listener = l;
      hasCustomListener = true;
      return this;
    }

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      if (savedInstanceState != null) {
        if (savedInstanceState.containsKey("HasCustomListener") && savedInstanceState.getBoolean("HasCustomListener")) {
          dismiss();
        }
        if (savedInstanceState.containsKey("Message")) {
		      message = savedInstanceState.getString("Message");
        }
        if (savedInstanceState.containsKey("EnableCancel")) {
		      enableCancel = savedInstanceState.getBoolean("EnableCancel");
		    }
        if (savedInstanceState.containsKey("UseYesNo")) {
          useYesNo = savedInstanceState.getBoolean("UseYesNo");
        }
      }
      // With useYesNo the buttons read yes/no, otherwise ok/cancel; the negative label is used
      // only when enableCancel is set.
      final int okText = useYesNo ? android.R.string.yes : android.R.string.ok;
      final int noText = useYesNo ? android.R.string.no: android.R.string.cancel;

		  builder.setMessage(message)
		         .setPositiveButton(okText, new DialogInterface.OnClickListener() {
		              public final void onClick(DialogInterface dialog, int id) {
                    // A set listener takes precedence over the activity; if neither applies, the
                    // click just closes the dialog.
                    if ( listener != null) {
                      listener.onResult(true, ConfirmDialogFragment.this.getTag());
                    } else if (getActivity() instanceof ConfirmListener) {
		                  ((ConfirmListener)getActivity()).onResult(true, ConfirmDialogFragment.this.getTag());
                    }
		              }
		        });

		  if (enableCancel) {
		     builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
		       public final void onClick(DialogInterface dialog, int id) {
                 if ( listener != null) {
                   listener.onResult(false, ConfirmDialogFragment.this.getTag());
                 } else if (getActivity() instanceof ConfirmListener) {
                   ((ConfirmListener)getActivity()).onResult(false, ConfirmDialogFragment.this.getTag());
                 }
		       }
		     });
		 }

		  return builder.create();
		}


    @Override
    public final void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putString("Message", message);
      outState.putBoolean("EnableCancel", enableCancel);
      outState.putBoolean("UseYesNo", useYesNo);
      outState.putBoolean("HasCustomListener", hasCustomListener);
    }
}
