/*
 * Builds an about dialog from the app's version name, a premium flag from the settings and an HTML
 * template read from the asset about.txt. The template's @year, @version and @channel placeholders
 * are filled in, and the result is shown in a text view that can scroll. Every constructor step
 * runs once, when the dialog is created. The close button, the positive dialog button and the
 * Enter key each dismiss the dialog, and onDismiss does nothing.
 */
package com.fenlerel.spellcheckerpremium;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.licensing.settings.AppSettings;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Calendar;

public class AboutDialog extends Dialog implements android.content.DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnKeyListener {

    protected AboutDialog(Context ctx) {
        super(ctx);
        setContentView(R.layout.about);

        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView aboutView = (TextView) findViewById(R.id.aboutText);

        Resources res = ctx.getResources();
        // Starts empty, so if the package lookup throws NameNotFoundException the @version
        // placeholder is replaced with nothing.
        String versionString = "";
            try {
                versionString += ctx.getPackageManager().
                        getPackageInfo(ctx.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        String versionText = res.getString(R.string.about_text)  +
                System.getProperty("line.separator") + versionString;

        String channelText = "";
        // version type 2 is the premium version
        if (AppSettings.getInstance(ctx).versionType == 2) {
            channelText = " PREMIUM";
        }
        versionText += channelText;
        StringBuffer sb = new StringBuffer();
        InputStream aboutStream = null;
        Reader aboutReader = null;
        try {
            AssetManager am = ctx.getApplicationContext().getAssets();
            // get Input Stream from file
            aboutStream = am.open("about.txt");
            aboutReader = new InputStreamReader(aboutStream, "UTF-8");
            CharBuffer buf = CharBuffer.allocate(1024);
            int read = 0;
            // read returns -1 at end of stream, and the loop also stops on 0. flip limits the
            // buffer to the chars just read so that only those are appended, and clear resets it
            // for the next pass. For example, a 1500-char file takes a read of 1024 and then one
            // of 476.
            while((read = aboutReader.read(buf)) > 0) {
                sb.append(buf.flip());
                buf.clear(); // Ready for next read
            }
        } catch(Exception ex) {
            Log.d("AboutDialog", "Exception getting about text: " + ex);
        } finally {
            // Each close is guarded by a null check, because open or the reader constructor may
            // have thrown before the variable was set.
            try {
                if(aboutReader!=null)
                    aboutReader.close();
                if(aboutStream!=null)
                    aboutStream.close();
            } catch (Exception ex) {
                Log.d("AboutDialog", "Exception while closing about file: " + ex);
            }
        }

        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // For version type 2, @channel becomes "google_play_premium PREMIUM"; for any other type
        // it becomes "google_play_premium".
        String str = sb.toString().
                replaceAll("@year", year).
                replaceAll("@version", versionString).
                replaceAll("@channel", "google_play_premium"+channelText);
        // Lets text longer than the view scroll inside the TextView.
        aboutView.setMovementMethod(new ScrollingMovementMethod());
        aboutView.setText(Html.fromHtml(str));
    }

    // implementation of DialogInterface.OnClickListener
    @Override
    public void onClick(DialogInterface view, int button) {
        // Only the positive button dismisses; other buttons are ignored here.
        if (DialogInterface.BUTTON_POSITIVE == button) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    // implementation of View.OnKeyListener
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Enter dismisses the dialog and reports the key as handled. Other keys return false,
            // so normal key handling goes on.
            case KeyEvent.KEYCODE_ENTER:
                dismiss();
                handled = true;
            break;
        }
        return handled;
    }

    // implementation of View.OnClickListener
    @Override
    public void onClick(View view) {
        if (R.id.buttonClose == view.getId()) {
            dismiss();
        }
    }
}
