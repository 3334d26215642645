/*
 * Gives the user two buttons that open system settings screens for setting up the spell checker.
 * The first button launches the settings app's language screen by its explicit class name. The
 * second opens the main settings screen and asks it to show the spell checkers fragment. Nothing
 * is kept between clicks.
 */
package com.fenlerel.spellcheckerpremium;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class AndroidSetupActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_android_setup);
		findViewById(R.id.button_setup_step1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						// Targets the component directly by package and class name. NO_HISTORY
						// keeps the screen off the back stack once the user leaves it.
						intent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
		findViewById(R.id.button_setup_step2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onClick(View v) {
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						// These extras ask the settings screen to open straight on the named
						// fragment instead of its top level.
						intent.putExtra(
								":android:show_fragment", //$NON-NLS-1$
								"com.android.settings.inputmethod.SpellCheckersSettings"); //$NON-NLS-1$
						intent.putExtra(
								":android:show_fragment_args", intent.getExtras()); //$NON-NLS-1$
						startActivity(intent);
					}
				});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

}
