package net.fennetro.android.ui.inputview;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the labels of inputs with missing mandatory values.
 */
public class MandatoryDetails {
	
	private List<String> labels = new ArrayList<String>();
	
	public void addLabel(String label) {
		labels.add(label);
	}

	public boolean hasErrors() {
		// Duplicate labels also count; one added label is enough.
		return labels.size() > 0;
	}

	/**
	 * @return comma separated labels, skipping labels already contained
	 */
	public String getLabelCsv() {
		StringBuilder sb = new StringBuilder();
		for (String lbl : labels) {
			// The check searches the text built so far, so ["City","Name","City"] yields
			// "City,Name". An empty list yields "".
			if (sb.indexOf(lbl) == -1) {
				if (sb.length() > 0) sb.append(",");
				sb.append(lbl);
			}
		}
		return sb.toString();
	}

	/**
	 * @return newline separated labels, skipping labels already contained
	 */
	public String getLabelLines(int maxLines) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String lbl : labels) {
			if (sb.indexOf(lbl) == -1) {
				if (sb.length() > 0) sb.append("\n");
				sb.append(lbl);
				if (++count > maxLines) break;
			}
		}
		return sb.toString();
	}

}
