/*
 * Shows the spelling suggestions passed in the argument bundle as a list dialog and sends the
 * user's choice to the host activity. The bundle must hold the keys "suggestions",
 * "word_not_in_dict", "span_start" and "span_end". Tapping an item replaces the span with it,
 * unless word_not_in_dict is set, in which case it ignores the word. Add to dictionary adds the
 * word, while cancel, or closing the dialog without a choice, ignores it.
 */
package com.fenlerel.spellcheckerpremium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SuggestionDialogFragment extends DialogFragment{
	
	/**
	 * Records the dialog that an item or button click handled, so onDismiss can tell a dismissal
	 * after a choice from one without a choice.
	 */
	private DialogInterface dialog = null;
	private PickSuggestionDialogListener listener;
	
	public interface PickSuggestionDialogListener {
		void onReplaceWord(int start, int end, String replacement);
		void onAddWord(int start, int end);
		void onIgnoreWord(int end);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Verify that the host activity implements the callback interface
	    try {
	        // Instantiate the PickSuggestionDialogListener so we can send events to the host
	        listener = (PickSuggestionDialogListener) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString() + " must implement PickSuggestionDialogListener!");
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());	    
	    builder.setItems(getArguments().getStringArray("suggestions"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                SuggestionDialogFragment.this.dialog = dialog;
                Bundle args = getArguments();
                boolean word_not_in_dict = args.getBoolean("word_not_in_dict");
                // When the flag is set, tapping any item ignores the word instead of replacing it.
                // A missing key reads as false.
                if (word_not_in_dict) {
                    listener.onIgnoreWord(args.getInt("span_end"));
                } else {
                    String[] suggestions = args.getStringArray("suggestions");
                    // option is the index of the tapped item, so it selects from the same array
                    // the list was built from.
                    listener.onReplaceWord(args.getInt("span_start"), args.getInt("span_end"), suggestions[option]);
                }
            }
        });
	    
	    builder.setPositiveButton(R.string.add_to_dictionary, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int option) {
				SuggestionDialogFragment.this.dialog = dialog;
				Bundle args = getArguments();
				listener.onAddWord(args.getInt("span_start"), args.getInt("span_end"));
			}
        });
	    
	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int option) {
                SuggestionDialogFragment.this.dialog = dialog;
                listener.onIgnoreWord(getArguments().getInt("span_end"));
            }
        });
	    return builder.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
	    super.onDismiss(dialog);
	    // Compares references: if no click stored this dialog, for example when it was dismissed
	    // with back, the word is reported as ignored. After a click, no second callback is sent.
	    if(this.dialog!=dialog)
	    	listener.onIgnoreWord(getArguments().getInt("span_end"));
	}
}
