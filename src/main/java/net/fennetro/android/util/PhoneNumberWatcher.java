/*
 * After each edit, cleans phone-number input to an optional leading plus followed by digits only;
 * for example +49 (0)30-1 becomes +490301.
 */
package net.fennetro.android.util;

import android.text.Editable;
import android.text.TextWatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneNumberWatcher implements TextWatcher {
	private final Logger log = LoggerFactory.getLogger(this.getClass().getName());
	/**
	 * Raw text of the last pass, used to skip work when the text has not changed.
	 */
	private String previousText = "";
	public PhoneNumberWatcher() {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(final Editable numberEdt) {
		try {
			final String text = numberEdt.toString();

			if (text == null || text.length() == 0 || text.equals(previousText)) return;

			final StringBuilder sb = new StringBuilder(56);
			boolean first = true;
			for (char next : text.toCharArray()) {
				if (first) {
					first = false;
					if (next == '+') {
						sb.append(next);
						continue;
					}
				}
				if (next != '0' && next != '1' && next != '2' && next != '3' && next != '4' && next != '5' && next != '6' && next != '7' && next != '8' && next != '9') {
					continue;
				}
				sb.append(next);
			}
			// Replacing the content fires afterTextChanged again; the cleaned text then matches
			// its own filtered form, so no further edit happens.
			previousText = text;
			if (!text.equals(sb.toString())) {
				numberEdt.clear();
				numberEdt.append(sb.toString());
			}
		}
		catch (Throwable ex) {
			log.error("Failed to check Phonenumber: '" + numberEdt.toString() + "': " + ex.toString());
			ex.printStackTrace();
		}
	}
}
