/*
 * Drives the editor screen through Robolectric as a user would: open() builds and resumes the
 * activity and caches its text field, check() types text and presses the check button, and
 * marked() reads back the words that carry clickable spans, which is how misspellings are flagged.
 * tap() turns a character offset into screen coordinates, sends a finger tap and returns the
 * suggestion dialog it opens. The tests cover marking, rotation, the suggestion and add-word
 * dialogs, the clipboard and share buttons, language switching, the menu and the unpaid gate.
 * open() may be called again within one test to see what a new activity restores.
 */
package com.fenlerel.spellcheckerpremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.UserDictionary;
import android.text.Editable;
import android.text.Layout;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dictionaryserver.DictionaryServer;

public class EditActivityTest extends AppTestSupport {

	/**
	 * Set by open() and again after a configuration change, so the helpers always act on the
	 * current activity instance.
	 */
	private EditActivity activity;
	/**
	 * The current activity's text field; tap() and marked() read layout and spans from it, so it
	 * must be found again whenever the activity is replaced.
	 */
	private MonitoringEditText editText;

	/**
	 * setup() runs create, start and resume, so the view hierarchy exists when the field is looked
	 * up; the controller is returned for tests that later drive a configuration change.
	 */
	private ActivityController<EditActivity> open() {
		ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class).setup();
		activity = controller.get();
		editText = (MonitoringEditText) activity.findViewById(R.id.editText);
		return controller;
	}

	/**
	 * Marks come from pressing the check button rather than from typing, so setText alone leaves
	 * no spans; idle() follows so callers read marks only after the click's work has run.
	 */
	private void check(String text) {
		editText.setText(text);
		button(0).performClick();
		idle();
	}

	/** The buttons below the text: check, copy, paste, send, clear. */
	private View button(int index) {
		// Reaches the row through the paste button's parent and indexes its children, so
		// reordering that row in the layout changes which button every test presses.
		return ((ViewGroup) activity.findViewById(R.id.buttonPaste).getParent()).getChildAt(index);
	}

	/**
	 * Returns the covered text of every ClickableSpan in the order getSpans gives them; unmarked
	 * text gives an empty list, printed as "[]".
	 */
	private List<String> marked() {
		Editable text = editText.getText();
		List<String> words = new ArrayList<String>();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
			words.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		return words;
	}

	/** Taps the text at offset, as a finger would, and returns the suggestion dialog. */
	private AlertDialog tap(int offset) {
		// Maps the offset to view coordinates: x is the character's horizontal position plus left
		// padding minus horizontal scroll, y is the middle of its line plus top padding minus
		// vertical scroll, so the touch lands on the character even when the field is scrolled.
		Layout layout = editText.getLayout();
		int line = layout.getLineForOffset(offset);
		float x = layout.getPrimaryHorizontal(offset) + editText.getTotalPaddingLeft() - editText.getScrollX();
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + editText.getTotalPaddingTop() - editText.getScrollY();
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a short tap, not a long press or a drag.
		editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		editText.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// Returns whichever dialog was shown last; if the tap opened none, this is an earlier
		// dialog or null.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void checkUnderlinesMisspellingsAndKeepsText() {
		open();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_language);
		assertEquals(1, spinner.getCount());
		assertEquals("English (United States)", spinner.getSelectedItem().toString());
		// Only the two spellings of teh may be marked: the abbreviation, parentheses, number,
		// hyphenated word and contraction must pass, and checking must not alter the text.
		String typed = "Teh cat sat on teh mat, Dr. Smith said (twice): 42 well-known it's.";
		check(typed);
		assertEquals(typed, editText.getText().toString());
		assertEquals("[Teh, teh]", marked().toString());
	}

	@Test
	public void rotationKeepsTextAndMarks() {
		ActivityController<EditActivity> controller = open();
		check("A smal dog barkd.");
		// Switches resource qualifiers to landscape so the screen after the change loads landscape
		// resources.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The activity and text field are read again because the controller may hand back a new
		// instance; the marks must survive along with the text.
		activity = controller.configurationChange(landscape).get();
		editText = (MonitoringEditText) activity.findViewById(R.id.editText);
		idle();
		assertEquals("A smal dog barkd.", editText.getText().toString());
		assertEquals("[smal, barkd]", marked().toString());
	}

	@Test
	public void suggestionReplacesWordAndCancelLeavesIt() {
		open();
		check("Teh cat sat on teh mat.");
		// Offset 16 in "Teh cat sat on teh mat." falls inside the lowercase teh (t at 15, e at
		// 16), so choosing "the" replaces only that word and clears only its mark.
		AlertDialog dialog = tap(16);
		List<String> suggestions = new ArrayList<String>();
		for (CharSequence item : shadowOf(dialog).getItems())
			suggestions.add(item.toString());
		assertTrue(suggestions.toString(), suggestions.contains("the"));
		shadowOf(dialog).clickOnItem(suggestions.indexOf("the"));
		idle();
		assertEquals("Teh cat sat on the mat.", editText.getText().toString());
		assertEquals("[Teh]", marked().toString());

		// Offset 1 lies inside the capitalised Teh, whose first suggestion must start with T; the
		// negative button and a cancel must both leave text and marks unchanged.
		dialog = tap(1);
		assertTrue(shadowOf(dialog).getItems()[0].toString(), shadowOf(dialog).getItems()[0].toString().startsWith("T"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		dialog = tap(1);
		dialog.cancel();
		idle();
		assertEquals("Teh cat sat on the mat.", editText.getText().toString());
		assertEquals("[Teh]", marked().toString());
	}

	@Test
	public void addToDictionaryStoresWordAndCheckerAcceptsIt() {
		open();
		check("Zorbly sat.");
		assertEquals("[Zorbly]", marked().toString());
		// Offset 2 lies inside Zorbly; the positive button stores the word, its mark disappears at
		// once, and a fresh check passes it.
		tap(2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[]", marked().toString());
		Cursor words = app.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
				new String[] { UserDictionary.Words.WORD, UserDictionary.Words.FREQUENCY, UserDictionary.Words.LOCALE }, null, null, null);
		assertTrue(words.moveToFirst());
		// The stored row must carry frequency 128 and locale en_US.
		assertEquals("Zorbly 128 en_US", words.getString(0) + " " + words.getInt(1) + " " + words.getString(2));
		words.close();
		check("Zorbly sat.");
		assertEquals("[]", marked().toString());
	}

	@Test
	public void copyPasteSendAndClear() {
		open();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		editText.setText("one two");
		// Selects "two", offsets 4 to 7, before copying.
		editText.setSelection(4, 7);
		button(1).performClick();
		assertEquals("two", clipboard.getText().toString());
		editText.setSelection(0);
		// Pasting at offset 0 inserts the clipboard text, so "one two" becomes "twoone two"; a
		// long click on the same button pastes as well.
		button(2).performClick();
		assertEquals("twoone two", editText.getText().toString());
		editText.setSelection(3);
		button(2).performLongClick();
		assertEquals("twotwoone two", editText.getText().toString());
		// A reversed selection, 9 back to 6, covers "one" in "twotwoone two", and the paste
		// replaces it, giving "twotwotwo two".
		editText.setSelection(9, 6);
		button(2).performClick();
		assertEquals("twotwotwo two", editText.getText().toString());

		clipboard.setText("Teh ");
		editText.setSelection(0);
		// Pasting through the text field's own menu must also trigger checking, so the pasted Teh
		// gets marked.
		editText.onTextContextMenuItem(android.R.id.paste);
		idle();
		assertTrue(marked().toString(), marked().contains("Teh"));

		// Drains activities started earlier so the next one read is the share chooser.
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		button(3).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The send intent sits in the chooser's EXTRA_INTENT and carries the whole text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(editText.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));

		button(4).performClick();
		assertEquals("", editText.getText().toString());
		// With the field cleared, the send button starts nothing.
		button(3).performClick();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void switchingLanguageMovesSessionDropsMarksAndIsSaved() throws Exception {
		// A generated German dictionary file is written beside the bundled ones before the
		// activity opens, so the spinner lists two languages.
		new DictionaryManager(app).copyBundledDictionaries();
		FileOutputStream german = new FileOutputStream(new File(DictionaryManager.resolveDictionaryDir(app), "main_de_DE.jet"));
		german.write(DictionaryServer.makeJet("de_DE"));
		german.close();
		open();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_language);
		assertEquals("[English (United States), German (Germany)]",
				"[" + spinner.getItemAtPosition(0) + ", " + spinner.getItemAtPosition(1) + "]");
		check("Das Haus ist schön.");
		// Under English the German words are marked, but schön is not.
		assertEquals("[Das, Haus, ist]", marked().toString());

		// Selecting German drops the old marks at once, before any new check; afterwards only the
		// unknown Hunx is marked.
		spinner.setSelection(1);
		idle();
		assertEquals("[]", marked().toString());
		check("Das Haus ist schön, der Hund nicht.");
		assertEquals("[]", marked().toString());
		check("Das Hause ist Schule und Hunx.");
		assertEquals("[Hunx]", marked().toString());

		// A fresh activity still shows German, so the choice was saved.
		open();
		spinner = (Spinner) activity.findViewById(R.id.spinner_language);
		assertEquals("German (Germany)", spinner.getSelectedItem().toString());
	}

	@Test
	public void menuOpensSettingsHelpAndAbout() {
		open();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		assertEquals("http://dictionaries.example/spellcheck/help.html", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		Dialog about = ShadowDialog.getLatestDialog();
		String text = ((TextView) about.findViewById(R.id.aboutText)).getText().toString();
		assertTrue(text, text.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		// The about text must contain the current year, 1.0 and PREMIUM, and no @ character.
		assertTrue(text, text.contains("1.0") && text.contains("PREMIUM") && !text.contains("@"));
		about.findViewById(R.id.buttonClose).performClick();
		assertFalse(about.isShowing());
		// The about item stays in the options menu after the dialog is closed.
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_about));
	}

	@Test
	public void unpaidShowsPremiumDialogOnResume() {
		setUnpaid();
		// When unpaid, the premium dialog shows by itself after setup, and its negative button
		// finishes the activity.
		ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.premium_dialog_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(controller.get().isFinishing());
	}
}
