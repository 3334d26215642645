package com.fenlerel.spellcheckerpremium.userdictionary;

import android.app.Activity;

/**
 * The user dictionary's editor screen; UserDictionaryAsyncTask holds one.
 */
public class UserDictionaryEditorActivity extends Activity
{
}
