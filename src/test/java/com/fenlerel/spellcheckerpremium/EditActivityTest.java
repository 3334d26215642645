package com.fenlerel.spellcheckerpremium;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.style.ClickableSpan;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class EditActivityTest extends AppTestSupport {

	private static List<String> marked(Editable text) {
		List<String> words = new ArrayList<String>();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
			words.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		return words;
	}

	@Test
	public void checkUnderlinesMisspellingsAndKeepsText() {
		EditActivity activity = Robolectric.buildActivity(EditActivity.class).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_language);
		assertEquals("English (United States)", spinner.getSelectedItem().toString());
		MonitoringEditText editText = (MonitoringEditText) activity.findViewById(R.id.editText);
		String typed = "Teh cat sat on teh mat, Dr. Smith said.";
		editText.setText(typed);
		activity.checkText(editText);
		idle();
		assertEquals(typed, editText.getText().toString());
		assertEquals("[Teh, teh]", marked(editText.getText()).toString());
	}
}
