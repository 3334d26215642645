/*
 * Base for background tasks tied to the editor activity; when the task finishes, onPostExecute
 * passes the result through handleResult to the subclass's applyResult.
 */
package com.fenlerel.spellcheckerpremium.userdictionary;

import android.os.AsyncTask;

abstract class UserDictionaryAsyncTask extends AsyncTask<Void, Void, Void>
{
    private final UserDictionaryEditorActivity activity;

    UserDictionaryAsyncTask(UserDictionaryEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        handleResult(result);
    }

    protected void handleResult(Void result)
    {
        applyResult(result);
    }

    protected abstract void applyResult(Void result);
}
