/*
 * Filters the kind 3 name field as the user types. It cuts the text to 16 characters and keeps
 * only upper-case letters and the digits 1 to 9, matching the name NameEntryListener builds later.
 */
package game.engine;

import android.text.Editable;
import android.text.TextWatcher;

class NameFilterWatcher implements TextWatcher {
	final GameSurface owner;

	NameFilterWatcher(GameSurface sur) {
		this.owner = sur;
	}

	public void onTextChanged(CharSequence paramCharSequence, int paramInt1,
							  int paramInt2, int paramInt3) {
	}

	public void beforeTextChanged(CharSequence paramCharSequence,
								  int paramInt1, int paramInt2, int paramInt3) {
	}

	public void afterTextChanged(Editable paramEditable) {
		// The text is cut first, so the character loop below runs over at most 16 characters.
		if (paramEditable.toString().length() > 16)
			paramEditable.delete(16, paramEditable.toString().length());

		// upper-case letters and drop everything that is not A-Z or 1-9
		for (int i = 0; i < paramEditable.toString().length(); i++) {
			char j = paramEditable.charAt(i);

			// Each replace re-enters afterTextChanged on the edited text, as TextWatcher does for
			// edits made inside it; typing "a" ends as "A".
			if ((j >= 'a') && (j <= 'z'))
				paramEditable.replace(i, i + 1, "" + Character.toUpperCase(j));
			else if (((j < 'A') || (j > 'Z')) && ((j < '1') || (j > '9')))
				paramEditable.replace(i, i + 1, "");
		}
	}
}
