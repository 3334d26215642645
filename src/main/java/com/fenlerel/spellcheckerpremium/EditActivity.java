package com.fenlerel.spellcheckerpremium;

import static android.view.textservice.SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.inputmethod.predictive.context.SpaceToken;
import com.fenlerel.inputmethod.predictive.context.SymbolToken;
import com.fenlerel.inputmethod.predictive.context.Token;
import com.fenlerel.spellcheckerpremium.core.LocaleUtils;
import com.fenlerel.spellcheckerpremium.core.util.LocaleItem;
import com.fenlerel.spellcheckerpremium.userdictionary.AndroidUserDictionary;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SettingsInfo;
import com.fenlerel.view.textservice.SpellCheckerCallbacks;
import com.fenlerel.view.textservice.SpellCheckerSession;
import com.fenlerel.view.textservice.SuggestionsInfo;
import com.fenlerel.view.textservice.TextInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

public class EditActivity extends ActionBarActivity
                          implements AdapterView.OnItemSelectedListener,
                                     SuggestionDialogFragment.PickSuggestionDialogListener,
                                     DictionaryManager.DictionaryUpdateListener {


	private MonitoringEditText editText;
	private List<WordSpan> wordSpans = new ArrayList<WordSpan>();
	private Spinner languageSpinner;
	private ArrayAdapter<LocaleItem> localeAdapter;
	private Language language;
	private DictionaryManager dictionaryManager;

	private String currentLocale = "";
	private String selectedWord = "";
	private SpellCheckListener spellListener = null;
	private AndroidUserDictionary dictionary;
	private SpellCheckerSession spellSession;


	private class MisspellingSpan extends ClickableSpan {

		private final SpellCheckerSession session;


		MisspellingSpan(SpellCheckerSession spellSession) {
			session = spellSession;
		}


		@Override
		public void updateDrawState(TextPaint ds) {
			try {
				// TextPaint.setUnderlineText(int, float) is not public API,
				// so it is looked up via reflection
				TextPaint.class.getMethod("setUnderlineText", Integer.TYPE, Float.TYPE).invoke(
						ds,
						Integer.valueOf(Color.RED),
						Float.valueOf(1.0f)
				);
			} catch (Exception e) {
				// The invocation has failed, we will settle for simply coloring the text
				ds.setColor(Color.RED);
				ds.setUnderlineText(true);
			}
		}


		@Override
		public void onClick(View widget) {
			// request suggestions for the clicked word, unless a request is already pending
			synchronized (EditActivity.this) {
				// A non-empty selectedWord marks a click request in flight. Only onAddWord,
				// onIgnoreWord and onReplaceWord clear it. While it is set, onGetSuggestions sends
				// every result to showSuggestions.
				if(TextUtils.isEmpty(selectedWord)) {
					Editable ts = editText.getText();
					String wordStr = spanText(ts, MisspellingSpan.this);
					// showSuggestions reads the start back from getSequence() and the end from
					// getCookie(). onAddWord and onReplaceWord then use them to find this span, so
					// the end and start must stay in this order.
					session.getSuggestions(
							new TextInfo(
									wordStr,
									ts.getSpanEnd(MisspellingSpan.this),
									ts.getSpanStart(MisspellingSpan.this)
							),
							15
					);
					selectedWord = wordStr;
				}
			}
		}
	}


	/**
	 * Stores information about the spans created by parsing the input.
	 * Used by {@link #markMisspellings()} to set the final spans in the {@link #editText}.
	 */
	private static class WordSpan {
		private final int start;
		private final int end;
		private final boolean joinedToPrevious;
		private final boolean skipped;

		private boolean checked;

		WordSpan(int start, int end) {
			this(start, end, false, false);
		}

		WordSpan(int start, int end, boolean joinedToPrevious, boolean skipped) {
			this.start = start;
			this.end = end;
			this.checked = false;
			this.joinedToPrevious = joinedToPrevious;
			this.skipped = skipped;
		}


		boolean isChecked() {
			return checked;
		}

		void markChecked() {
			checked = true;
		}

		int getStart() {
			return start;
		}

		int getEnd() {
			return end;
		}

		boolean isJoinedToPrevious() {
			return joinedToPrevious;
		}

		boolean isSkipped() {
			return skipped;
		}
	}


	private void markSuggestions(SuggestionsInfo[] si) {

		// 1.a. call mark-word for all
		for(SuggestionsInfo sugi : si) {
			if(sugi.getSuggestionsAttributes() != RESULT_ATTR_IN_THE_DICTIONARY) {
				// The sequence indexes wordSpans, which checkText filled in the same order. A
				// result with RESULT_ATTR_IN_THE_DICTIONARY alone is handled as an in-dictionary
				// word here and in showSuggestions, so its span stays unmarked.
				wordSpans.get(sugi.getSequence()).markChecked();
			}
		}
		// 1.b. run through all spans & highlight the marked ones
		runOnUiThread(new Runnable() { public void run() {
			markMisspellings();			
		}}); 
	}

	private void showSuggestions(final SuggestionsInfo suggestionsInfo) {
		// check if the word is in the dict
		if(suggestionsInfo.getSuggestionsAttributes() == RESULT_ATTR_IN_THE_DICTIONARY) {
			runOnUiThread(new Runnable() { public void run() {
				onAddWord(suggestionsInfo.getSequence(), suggestionsInfo.getCookie());
			}});
		} else {
			// show the suggestions dialog; without suggestions, offer the word itself
			Bundle dialogFragmentArgs = new Bundle();
			dialogFragmentArgs.putInt("span_start", suggestionsInfo.getSequence());
			dialogFragmentArgs.putInt("span_end", suggestionsInfo.getCookie());
			int strings_no = suggestionsInfo.getSuggestionsCount();
			// Even with no suggestions the dialog gets a one-element array holding the clicked
			// word, and word_not_in_dict tells it why.
			if(strings_no==0) {
				strings_no = 1;
			}
			String[] words = new String[strings_no];
			if(suggestionsInfo.getSuggestionsCount()>0) {
				for(int i = 0; i < strings_no; i++) {
					words[i] = suggestionsInfo.getSuggestionAt(i);
				}
			} else {
				words[0] = selectedWord;
			}
			dialogFragmentArgs.putStringArray("suggestions", words);
			dialogFragmentArgs.putBoolean("word_not_in_dict", suggestionsInfo.getSuggestionsCount() == 0);
			SuggestionDialogFragment suggestionDialogFragment = new SuggestionDialogFragment();
			suggestionDialogFragment.setArguments(dialogFragmentArgs);
			suggestionDialogFragment.show(
					getSupportFragmentManager(),
					"com.fenlerel.spellcheckerpremium.PickSuggestionDialogFragment"
					);
		}
	}

	private String spanText(Spanned ts, Object span) {
		return ts.subSequence(
				ts.getSpanStart(span),
				ts.getSpanEnd(span)
		).toString();
	}


	@Override
	public synchronized void onAddWord(int span_start, int span_end) {
		editText.setSelection(span_end);

		Editable ts = editText.getText();
		MisspellingSpan spans[] = ts.getSpans(span_start, span_end, MisspellingSpan.class);
		if(0 < spans.length) {
			MisspellingSpan span = spans[0];
			String wordStr = spanText(ts, span);
			dictionary.addWord(
					wordStr, 
					128
			);
			// Removing the span leaves the word plain; the caret was already moved to its end.
			ts.removeSpan(span);
		}
		selectedWord = "";
	}

	@Override
	public synchronized void onIgnoreWord(int span_end) {
		// ignore word; only move the cursor behind it
		editText.setSelection(span_end);
		selectedWord = "";
	}

	@Override
	public synchronized void onReplaceWord(int span_start, int span_end, String newWord) {
		Editable ts = editText.getText();

		MisspellingSpan spans[] = ts.getSpans(span_start, span_end, MisspellingSpan.class);
		if(0 < spans.length) {
			MisspellingSpan span = spans[0];
			ts.removeSpan(span);
		}
		ts.replace(span_start, span_end, newWord);

		// The caret lands after the replacement: replacing "teh" at 4..7 with "these" puts it at
		// 9.
		editText.setSelection(span_start+newWord.length());
		selectedWord = "";
	}


	/**
	 * Resets the text to a plain copy of itself, which drops all spans,
	 * forcing a real TextView update.
	 */
	public synchronized void refreshText() {
		// The lower selection bound becomes the caret. It is clamped at 0 because a bound can be
		// -1 when there is no selection.
		int selEnd = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
		String bufferCopy = editText.getText().toString();
		editText.setText(bufferCopy);

		int toSelect = Math.min(selEnd, bufferCopy.length());
		editText.setSelection(toSelect);
	}


	private synchronized void markMisspellings() {
		Editable ts = editText.getText();
		for(int i = 0; i < wordSpans.size(); i++) {
			WordSpan nextWordSpan = wordSpans.get(i);
			// A skipped span (the word with its dot) is never underlined. The bare word after it
			// is underlined only when the dotted form was flagged too, so if either form is
			// accepted the word stays plain. i-1 is valid because a joined span is always added
			// right after the span it joins.
			if(nextWordSpan.isChecked()
					&& ! nextWordSpan.isSkipped()
					&&! (nextWordSpan.isJoinedToPrevious() && ! wordSpans.get(i-1).isChecked())
			) {
				ts.setSpan(new MisspellingSpan(spellSession), nextWordSpan.getStart(), nextWordSpan.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		initEditText();

		// keep the soft keyboard hidden in landscape
		if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
		initSession();

		findViewById(R.id.buttonPaste).setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						EditActivity.this.onPasteLongClick(v);
						return true;
					}
				}
		);

		// refreshLocales reads dictionaryManager and localeAdapter, so both must exist before it runs
		// below.
		dictionaryManager = new DictionaryManager(this);
		dictionaryManager.copyBundledDictionaries();
		dictionaryManager.addUpdateListener(this);

		initLanguageSpinner();

		// ensure spinner has contents before we dive into loading locale
		refreshLocales();

		// Restore contents from bundle
		if(savedInstanceState != null) {
			String savedText = savedInstanceState.getString("bundled_text");
			if(savedText != null) {
				int selStartVal = savedInstanceState.getInt("selection_start");
				int selEndVal = savedInstanceState.getInt("selection_end");

				editText.setText(savedText);
				editText.setSelection(Math.max(0,  selStartVal), Math.max(0, selEndVal));
				// Also, if there are any misspellings to be marked, redo the pass
				if(savedInstanceState.getBoolean("has_marked_words"))
					checkText();
			}
		}
	}

	/**
	 * Sets up the {@link SpellCheckerSession}, and the {@link SpellCheckListener},
	 * as appropriate, based on whether the activity is just being created or is restoring from a configuration change.
	 */
	private synchronized void initSession() {
		RetainedState retState = (RetainedState) getLastCustomNonConfigurationInstance();
		if(retState != null) {
			spellSession = retState.getSession();
			spellListener = retState.getListener();
			// The retained listener still points at the destroyed activity, so it must be
			// re-attached before any callback reaches it.
			spellListener.attach(this);
			currentLocale = retState.getLanguage();
			setLanguage(currentLocale);
		} else {
			spellListener = new SpellCheckListener(this);
			// currentLocale is still "" here, so switchSession always opens a session, on the
			// stored default locale.
			switchSession(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DictionaryManager.showPremiumDialog(this);

		// The session is switched only when some dictionary is installed and it differs from the
		// session's locale.
		String selectedLanguage = refreshLocales();
		if(!TextUtils.isEmpty(selectedLanguage)  &&  ! currentLocale.equals(selectedLanguage)) {
			// sets up the spell-check service to a valid locale
			switchSession(selectedLanguage);
		}
	}


	private static class RetainedState {
		private final SpellCheckerSession session;
		private final SpellCheckListener listener;
		private final String language;

		RetainedState(SpellCheckerSession session, SpellCheckListener listener, String language) {
			this.session = session;
			this.listener = listener;
			this.language = language;
		}


		SpellCheckerSession getSession() {
			return session;
		}

		SpellCheckListener getListener() {
			return listener;
		}

		String getLanguage() {
			return language;
		}
	}


	@Override
	public synchronized Object onRetainCustomNonConfigurationInstance() {
		// Session, listener and locale outlive the activity across a configuration change.
		// initSession picks them up, and closeSession leaves the session open for configuration
		// changes.
		return new RetainedState(
				spellSession,
				spellListener,
				currentLocale
		);
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// bundle text contents
		savedInstanceState.putString("bundled_text", editText.getText().toString());
		savedInstanceState.putInt("selection_start", editText.getSelectionStart());
		savedInstanceState.putInt("selection_end", editText.getSelectionEnd());
		// also bundle whether it contains any marked words
		Editable ts = editText.getText();
		// Only this flag survives; the spans themselves are lost, and onCreate rebuilds them by
		// running checkText again.
		savedInstanceState.putBoolean("has_marked_words", ts.getSpans(0, ts.length(), MisspellingSpan.class).length  >= 1);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// make sure to refresh text so we unmark any highlighted words
		refreshText();
		
		closeDictionary();
		closeSession();
		dictionaryManager.removeUpdateListener(this);
	}

	private void closeDictionary() {
		if(dictionary != null) {
			dictionary.close();
			dictionary = null;
		}
	}

	@SuppressLint("NewApi")
	private void closeSession() {
		// keep the session when it is retained across a configuration change;
		// never close it on APIs that can't tell
		if(spellSession != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
			&& ! isChangingConfigurations()) {
				spellSession.close();
			}
		}
		// The reference is dropped even when the session stays open; the retained state holds it
		// then.
		spellSession = null;
	}
	private synchronized void initEditText() {
		editText = (MonitoringEditText)findViewById(R.id.editText);
		editText.setEditActivity(this);

		editText.setTypeface(Typeface.createFromAsset(getAssets(), "RobotoSlab-Regular.ttf"));
		// The transparent background is skipped only on API 11 to 13.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			editText.setBackgroundColor(Color.TRANSPARENT); // setting by theme turns field non-editable
		}

		editText.setOnTouchListener(
				new View.OnTouchListener() {
					// the span touched on ACTION_DOWN; a click only fires if
					// ACTION_UP lands on the same span
					private MisspellingSpan spanPressedAt = null;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						synchronized (EditActivity.this) {

							if (v.equals(editText)) {
								Spannable buffer = editText.getText();
								int action = event.getAction();
								if ((action == MotionEvent.ACTION_UP) | (action == MotionEvent.ACTION_DOWN)) {
									int x = (int) event.getX();
									int y = (int) event.getY();

									// corrected the touched point for padding and scrolling
									x -= editText.getTotalPaddingLeft();
									y -= editText.getTotalPaddingTop();
									x += editText.getScrollX();
									y += editText.getScrollY();
									Layout layout = editText.getLayout();
									// Map the touch to the text offset
									int line = layout.getLineForVertical(y);
									int lineOff = layout.getOffsetForHorizontal(line, x);

									// we need to make sure the marker is actually on
									// the text and not in the whitespace right or left 
									MisspellingSpan[] touchedSpans = new MisspellingSpan[0];
									if( lineOff < layout.getLineEnd(line)  &&  lineOff > layout.getLineStart(line) ) {
										touchedSpans = buffer.getSpans(lineOff, lineOff, MisspellingSpan.class);
									}

									// A click needs ACTION_DOWN and ACTION_UP on the same span.
									// Every other touch returns false, so the EditText still
									// places the cursor and selects text.
									if (0 < touchedSpans.length) {
										if (action == MotionEvent.ACTION_UP) {
											boolean retVal = false;
											// the tap was released on the span it started on
											if(spanPressedAt == touchedSpans[0]) {
												Selection.setSelection(buffer, buffer.getSpanStart(spanPressedAt), buffer.getSpanEnd(spanPressedAt));
												spanPressedAt.onClick(editText);
												retVal = true;
											}
											spanPressedAt = null;
											return retVal;
										} else if (action == MotionEvent.ACTION_DOWN){
											spanPressedAt = touchedSpans[0];
										}
									}
								}
							}
							return false;
						}
					}
				} 
				);
	}


	private void initLanguageSpinner() {
		languageSpinner = (Spinner) findViewById(R.id.spinner_language);
		localeAdapter = new ArrayAdapter<LocaleItem>(this, android.R.layout.simple_spinner_item);
		localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(localeAdapter);
		languageSpinner.setOnItemSelectedListener(this);
		languageSpinner.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Clearing focus is posted to the UI thread; returning false lets the
						// spinner open as usual.
						runOnUiThread(new Runnable() { public void run() {
							synchronized (EditActivity.this) {
								editText.clearFocus();
							}
						}}); 
						return false;
					}
				}
				);

	}

	private void setLanguage(String localeCode) {
		try {
			// An unknown locale falls back to English for tokenizing, while the user dictionary is
			// still opened under localeCode. The previous dictionary is closed first.
			language = Language.findByLocaleName(localeCode);
		} catch (Language.LanguageNotFoundException e) {
			language = Language.ENGLISH;
		}
		closeDictionary();
		dictionary = new AndroidUserDictionary(
				this,
				localeCode
		);
	}

	private synchronized void switchSession(String locale) {
		if(locale == null) {
			locale = loadDefaultLocale();
		}
		// Asking for the current locale again is a no-op: no new session and no dictionary reopen.
		if(! locale.equals(currentLocale)) {
			setLanguage(locale);
			// the session being replaced is closed
			if(spellSession != null) {
				spellSession.close();
			}
			spellSession = new SpellCheckerSession(
					getApplicationContext(),
					null,
					LocaleUtils.parseLocale(locale),
					spellListener,
					true,
					true
			);
			currentLocale = locale;
		}
	}

	private synchronized boolean changeLanguage(String newLocale) {
		boolean hasChanged = false;
		// Case is ignored here, unlike in switchSession and refreshLocales. Only a language picked
		// in the spinner is saved as the default.
		if( ! newLocale.equalsIgnoreCase(currentLocale)) {
			setLanguage(newLocale);
			spellSession.setLocale(
					LocaleUtils.parseLocale(newLocale)
					);
			currentLocale = newLocale;
			saveDefaultLocale(currentLocale);
			hasChanged = true;
		}
		return hasChanged;
	}


	private synchronized String refreshLocales() {

		final List<LocaleItem> items = new ArrayList<LocaleItem>(localeAdapter.getCount());
		for (String loc_code : dictionaryManager.listInstalledDictionaries()) {
			items.add(new LocaleItem(loc_code));
		}
		Collections.sort(items);  // done BEFORE changing the spinner

		// Finding out which item was previously selected, and identifying it again
		// into the right position from the new set of spinner items;
		// falls back to the first item if the current locale is gone
		final int selectedIndex;
		int itemsCount = items.size();
		// With no installed dictionaries the index is -1, the spinner selection is left alone and
		// "" is returned. Callers treat "" as "no locale".
		if (0 < itemsCount) {
			int index = 0;
			while (index < itemsCount) {
				if (items.get(index).getLocale().equals(currentLocale)) {
					break;
				}
				index++;
			}
			if (index >= itemsCount) {
				index = 0;
			}
			selectedIndex = index;
		} else {
			selectedIndex = -1;
		}

		String newCurrentLocale = selectedIndex >= 0 ? items.get(selectedIndex).getLocale() : "";

		// The adapter is changed on the UI thread. The returned locale is computed from items
		// beforehand, so callers do not depend on when this runs.
		runOnUiThread(new Runnable() {
			public void run() {
				localeAdapter.clear();
				for (LocaleItem loc : items) {
					localeAdapter.add(loc);
				}
				// Restore the previous, now new, selected item
				if (selectedIndex >= 0) {
					languageSpinner.setSelection(selectedIndex);
				}
				localeAdapter.notifyDataSetChanged();
			}
		});
		return newCurrentLocale;
	}


	public synchronized void copyToClipboard(View v) {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		if (editText.hasSelection()) {
			int selStart = editText.getSelectionStart();
			int selEnd = editText.getSelectionEnd();
			// The selection bounds can come in either order, so min and max sort them.
			CharSequence selectedText = editText.getText().subSequence(Math.min(selStart, selEnd), Math.max(selStart, selEnd));
			clipboard.setText(selectedText);
		} else {
			clipboard.setText(editText.getText());
		}
	}

	public synchronized void pasteFromClipboard(View v) {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

		CharSequence paste = clipboard.getText();
		if (!TextUtils.isEmpty(paste)) {
			String pasteText = paste.toString();
			// As in copying, the selection bounds can come in either order.
			int selStart = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
			int selEnd = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());

			editText.getText().replace(selStart, selEnd, pasteText);
			// The caret ends after the pasted text: pasting "abc" at 5 leaves it at 8.
			editText.setSelection(selStart+pasteText.length());

		}
	}

	public synchronized void send(View v) {
		String text = editText.getText().toString();
		if (!TextUtils.isEmpty(text)) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.msg_send_to)));
		}
	}

	public synchronized void clear(View v) {
		editText.setText("");
	}


	private synchronized void onPasteLongClick(View v) {
		pasteFromClipboard(v);
	}

	/**
	 * Called by {@link MonitoringEditText} after a paste from the text's context menu.
	 */
	public void onTextPasted() {
		checkText();
	}


	/**
	 * The saved edit language falls back to pref_default_dict, and that falls back to the
	 * default_dictionary resource.
	 */
	private String loadDefaultLocale() {
		return getSharedPreferences("com.fenlerel.spellchecker_preferences", MODE_PRIVATE)
		.getString(
				"pref_default_edit_dict",
				readFallbackLocale()
				);
	}

	private void saveDefaultLocale(String localeCode) {
		// commit writes synchronously, so the next loadDefaultLocale sees the new value.
		getSharedPreferences("com.fenlerel.spellchecker_preferences", MODE_PRIVATE).edit()
		.remove("pref_default_edit_dict")
		.putString("pref_default_edit_dict", localeCode)
		.commit();
	}

	private String readFallbackLocale() {
		return getSharedPreferences("com.fenlerel.spellchecker_preferences", MODE_PRIVATE)
		.getString(
				"pref_default_dict",
				getResources().getString(R.string.default_dictionary));
	}


	public void checkText(View v) {
		checkText();
	}



	private synchronized void checkText() {
		// wordSpans is cleared before the empty-text return, so an empty field leaves no spans
		// from an earlier pass to be marked.
		wordSpans.clear();

		/*
		 * Rebuilds the text from its tokens and creates the 2 structures we care about:
		 * 
		 * 1 the list of TextInfo sent to the spell checker
		 * 
		 * 2 the list of offsets that correspond to the words to be highlighted
		 */
		if (editText.getText().length() < 1) return;

		SpannableStringBuilder parsedText = new SpannableStringBuilder();
		List<TextInfo> textInfos = new ArrayList<TextInfo>();
		List<Token> parsedTokens = Token.tokenize(editText.getText().toString(), language);

		// Each TextInfo's sequence must equal the index of its WordSpan in wordSpans, because
		// markSuggestions looks the span up by sequence. Every add to textInfos is paired with an
		// add to wordSpans in the same order.
		int sequence = 0;

		// unpack the set of tokens for the string
		for (int tokenIndex = 0; tokenIndex < parsedTokens.size(); tokenIndex++) {
			Token token = parsedTokens.get(tokenIndex);

			int seqstart = parsedText.length();
			if(token.isWord()) {
				String wordString = token.getText();
				parsedText.append(wordString);
				// if we have at least 2 tokens left
				if(tokenIndex <= parsedTokens.size()-3 
					&& parsedTokens.get(tokenIndex+1) instanceof SymbolToken 
					&& parsedTokens.get(tokenIndex+2).getText().equals(".")
				) {
					// check if we have an abbreviation;
					textInfos.add(new TextInfo(wordString+".", 0, sequence));
					// A word followed by a symbol token and a "." is sent twice. First it goes
					// with the dot, under a skipped span that also covers the dot. Then it goes
					// alone, under a span joined to the first. E.g. "Dr" at offset 0 gives "Dr."
					// at sequence 0 with span 0..3, and "Dr" at sequence 1 with span 0..2.
					wordSpans.add(new WordSpan(seqstart, parsedText.length()+1, false, true));
					// we have increased sequence by one
					sequence++;

					// also send just the word part
					wordSpans.add(new WordSpan(seqstart, parsedText.length(), true, false));
				} else wordSpans.add(new WordSpan(seqstart, parsedText.length()));

				textInfos.add(new TextInfo(wordString, 0, sequence));
				sequence++;

			} else {
				if(token instanceof SymbolToken) {
					boolean hasNoPrevious = (tokenIndex <= 0 ||
						! (parsedTokens.get(tokenIndex-1) instanceof SpaceToken)
					);
					boolean hasNoNext = (tokenIndex > parsedTokens.size()-2 ||
						! (parsedTokens.get(tokenIndex+1) instanceof SpaceToken)		
					);

					// symbols next to a space token are dropped
					if(hasNoPrevious && hasNoNext) {
						// A symbol is kept only when neither neighbour is a space token. Token
						// gives a symbol only where punctuation touches the word before it, so
						// "Hi, there" stays "Hi, there".
						parsedText.append(token.getText());
					}
				} else {
					parsedText.append(token.getText());
				}
			}
		}
		
		runOnUiThread(new Runnable() { public void run() {
			synchronized (EditActivity.this) {
				// Offsets in wordSpans refer to parsedText, so parsedText must replace the field
				// content before markMisspellings sets spans. The old selection is shifted by the
				// length change: rebuilding 20 chars into 18 moves a caret at 20 to 18.
				int deltaLength = parsedText.length() - editText.getText().length();
				
				// setText resets the selection, so shift the old one by the length change
				int selStart = Math.max(0, editText.getSelectionStart() + deltaLength);
				int selEnd = Math.max(selStart, editText.getSelectionEnd() + deltaLength);
				editText.setText(parsedText);
				editText.setSelection(selStart, selEnd);
			} 
		}});

			// try sending text to spell-checker;
			// in the case of a problem, just refresh the whole list (we won't recover otherwise)
			if(! sendToSpellChecker(textInfos)) {
				String selectedLocale = refreshLocales();
				if( ! TextUtils.isEmpty(selectedLocale)) {
					// currentLocale is cleared so that switchSession does not skip the rebuild
					// when the spinner's locale is the same one that just failed.
					currentLocale = "";
					// sets up the spell-check service to a valid locale
					switchSession(selectedLocale);
				}
				// The result of the second attempt is ignored; a repeated failure is only logged.
				sendToSpellChecker(textInfos);
			}
	}


	/**
	 * Does not throw, even if things go wrong in the session object handling.
	 * @return <code>true</code> if everything was OK and
	 * 			<br /><code>false</code> otherwise
	 */
	private boolean sendToSpellChecker(List<TextInfo> textInfos) 
	{
		try {
			spellSession.getSuggestionsForAll(
					textInfos.toArray(new TextInfo[0]),
					1,
					false
			);
			return true;
		} catch (Exception e) {
			Log.e("EditActivity", "while sending text for spell-check:"+e);
			return false;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_activity_action_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			bRet = true;
			break;
		case R.id.action_help:
			try {
				Intent helpIntent = new Intent(Intent.ACTION_VIEW);
				helpIntent.setData(Uri.parse(getResources().getString(R.string.pref_help_http_url)));
				startActivity(helpIntent);
			} catch (Exception e) {
				Log.d("EditActivity", "Oops, while trying to launch http.", e);
			}			
			bRet = true;
			break;
		case R.id.action_about:
			AboutDialog aboutDialog = new AboutDialog(this);
			aboutDialog.setTitle(R.string.title_activity_about);
			aboutDialog.show();
			bRet = true;
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}


	private static class SpellCheckListener implements SpellCheckerCallbacks.ExtendedResultListener {

		private EditActivity activity;

		public SpellCheckListener(EditActivity activity) { 
			this.activity = activity;
		}

		/**
		 * Attaches the listener to a new activity instance after a configuration change.
		 * 
		 * @param activity
		 */
		void attach(EditActivity activity) {
			this.activity = activity;
		}


		/**
		 * @param suggestionsInfos
		 * @return <code>true</code> if there is exactly one result and it has suggestions
		 * 		   <br /><code>false</code> otherwise
		 */
		private boolean hasSingleSuggestion(final SuggestionsInfo[] suggestionsInfos) {
			return (
					1 == suggestionsInfos.length   &&
					suggestionsInfos[0].getSuggestionsCount() > 0
			);
		}


		@Override
		public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] arg0) {
			Log.e("EditActivity", "EditActivity.MobiSpellCheckerInfoListener.onGetSentenceSuggestions called back, though it never should have been!");
			// Reaching this throws an AssertionFailedError.
			Assert.assertTrue("This method isn't implemented!", false);
		}



		@Override
		public void onGetSuggestions(SuggestionsInfo[] suggestionsInfo) {
			// A lone result with suggestions, or any result while a clicked word is pending, opens
			// the dialog. Anything else is treated as the answer to a whole-text check.
			if(hasSingleSuggestion(suggestionsInfo) || ! TextUtils.isEmpty(activity.selectedWord)) {
				activity.showSuggestions(suggestionsInfo[0]);
			} else {
				activity.markSuggestions(suggestionsInfo);
			}
		}

		@Override
		public void onInstalledDictionaries(String[] dicts) {
			// not used here
		}

		@Override
		public void onSettingsInfo(SettingsInfo settingsInfo) {
			// not used here
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// Nothing happens until a session exists. A real change drops the marks from the old
		// language.
		if(spellSession != null && changeLanguage(((LocaleItem)adapterView.getItemAtPosition(position)).getLocale())) { 
			// drop the marks made for the previous language
			refreshText();
		}
	}


	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}


	@Override
	public void onDictionariesChanged() {
		refreshLocales();
	}
}
