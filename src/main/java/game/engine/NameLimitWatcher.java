/*
 * Limits the kind 2 text-entry field to 12 characters and strips '^' as the user types. Unlike the
 * name filter, it leaves letter case and other symbols alone.
 */
package game.engine;

import android.text.Editable;
import android.text.TextWatcher;

class NameLimitWatcher implements TextWatcher {
	final GameSurface owner;

	NameLimitWatcher(GameSurface sur) {
		this.owner = sur;
	}

	public void onTextChanged(CharSequence paramCharSequence, int paramInt1,
							  int paramInt2, int paramInt3) {
	}

	public void beforeTextChanged(CharSequence paramCharSequence,
								  int paramInt1, int paramInt2, int paramInt3) {
	}

	public void afterTextChanged(Editable paramEditable) {
		// A 14-character entry keeps its first 12 characters; text of 12 or fewer is left as it
		// is.
		if (paramEditable.toString().length() > 12) {
			paramEditable.replace(12, paramEditable.toString().length(), "");
		}

		for (int i = 0; i < paramEditable.toString().length(); i++) {
			char c = paramEditable.charAt(i);

			if (c == '^') {
				paramEditable.replace(i, i + 1, "");
			}
		}

	}
}
