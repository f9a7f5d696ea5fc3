/*
 * Parses a dotted input expression into a PoiKey plus a queue of trailing modifiers, which callers
 * consume front to back with peekFirst and popFirst. Input containing "/" goes through
 * PoiKey.parse; any other input becomes a key whose input id is the whole string. The input id is
 * then split by splitFormatModifiers: the first part stays as the id and the rest become
 * modifiers.
 */
package net.fennetro.poireplacevariable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.fennetro.util.PoiKey;
import net.fennetro.util.FennetroConstants;

@Deprecated
public class PoiReplaceModifiers {
	private List<String> modifiers = new LinkedList<String>();
	private String inputComplete;
	private PoiKey poiKey;

	public PoiReplaceModifiers(String inputComplete) {
		// inputId: OrderUid.PmmAddress.'My Address'.ToCamel.Encoding.of.'utf-8'.In.'mysql'
		this.inputComplete = inputComplete;
		this.poiKey = parsePoiKey(inputComplete);

		if (poiKey.getInputId() != null) {
			// First part is the input id, the remaining parts are the modifiers
			List<String> splitFormatModifiers = FennetroConstants.splitFormatModifiers(poiKey.getInputId());
			// get(0) requires the split to return at least one part.
			poiKey.setInputId(splitFormatModifiers.get(0));
			for (int i = 1; i < splitFormatModifiers.size(); i++) {
				modifiers.add(splitFormatModifiers.get(i));
			}
		}
	}

	// Copy constructor (the modifier list is copied, the poiKey is shared)
	public PoiReplaceModifiers(PoiReplaceModifiers orig) {
		this.inputComplete = orig.inputComplete;
		this.poiKey = orig.poiKey;
		this.modifiers = new ArrayList<String>(orig.modifiers);
	}

	private PoiKey parsePoiKey(String inputIdParam) {
		if (!inputIdParam.contains("/")) {
			PoiKey poiKey = new PoiKey();
			poiKey.setInputId(inputIdParam);
			return poiKey;
		}
		return PoiKey.parse(inputIdParam);
	}

	public int count() {
		return modifiers.size();
	}

	/**
	 * Throws IndexOutOfBoundsException when no modifiers remain, so check count first; peekFirst
	 * behaves the same.
	 */
	public String popFirst() {
		String firstModifier = modifiers.get(0);
		modifiers.remove(0);
		return firstModifier;
	}

	public String peekFirst() {
		return modifiers.get(0);
	}

	public PoiKey getPoiKey() {
		return poiKey;
	}

	public List<String> getModifiers() {
		return modifiers;
	}

	public String getInputIdComplete() {
		return inputComplete;
	}

	public String getModifiersStr() {
		// For modifiers [ToCamel, Encoding], this returns "ToCamel.Encoding".
		return String.join(".", modifiers);
	}

	@Override
	public String toString() {
		return "inputComplete=" + inputComplete + ", modifiers=" + modifiers.toString();
	}
}
