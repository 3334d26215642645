/*
 * An EditText that runs the normal cut, copy and paste handling, then logs the action; after a
 * paste it also notifies the EditActivity given through setEditActivity.
 */
package com.fenlerel.spellcheckerpremium;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

public class MonitoringEditText extends EditText {
	
	private EditActivity editActivity;

	public MonitoringEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MonitoringEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MonitoringEditText(Context context) {
		super(context);
	}
	
	public void setEditActivity(EditActivity ea){
		editActivity=ea;
	}	

	/**
	 * The superclass result is returned unchanged, and the hooks run only after the text has
	 * already changed.
	 */
	public boolean onTextContextMenuItem (int id){
		boolean arg = super.onTextContextMenuItem(id);
		switch(id){
		case android.R.id.cut:
			logCut();
			break;
		case android.R.id.copy:
			logCopy();
			break;
		case android.R.id.paste:
			logPaste();
			break;
		}
		return arg;
	}
	
	public void logCut(){
		Log.d("MonitoringEditText", "Cut");
	}
	
	public void logCopy(){
   Log.d("MonitoringEditText", "Copy");
	}
	
	public void logPaste(){
 	 Log.d("MonitoringEditText", "Paste");
   // setEditActivity must be called before any paste reaches this line, because editActivity has
   // no other assignment.
   editActivity.onTextPasted();
	}
}
