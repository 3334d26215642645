/*
 * Wraps an Android Cursor of words; close may be called repeatedly and only closes a cursor that
 * is present and still open.
 */
package com.fenlerel.spellcheckerpremium.userdictionary;

import android.database.Cursor;

public class WordCursor
{
    private final Cursor cursor;

    protected WordCursor(Cursor cursor)
    {
        this.cursor = cursor;
    }

    public Cursor getCursor()
    {
        return this.cursor;
    }

    public void close()
    {
        if(this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
    }
}
