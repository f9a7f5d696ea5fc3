package net.fennetro.genui;

import net.fennetro.util.FennetroConstants;

public enum LIST_MIME_TYPE {
	CSV_SIMPLE, JSON, XML;

	/**
	 * guess type from extension, works for full qualified pathNames
	 * default is csv
	 */
	public static LIST_MIME_TYPE guessFromExtension(String pathName) {
		if (pathName == null) {
			return CSV_SIMPLE;
		}
		
		// Lower-cased so ".JSON" and ".Xml" match. Any other or missing extension falls back to
		// CSV_SIMPLE.
		pathName = pathName.toLowerCase();
		if (pathName.endsWith(".json")) {
			return JSON;
		}
		
		if (pathName.endsWith(".xml")) {
			return XML;
		}
		
		return CSV_SIMPLE;
		
	}

	/**
	 * guess type from the body
	 * @return type or csv as default
	 */
	public static LIST_MIME_TYPE guessFromContent(String body) {
		if (body == null) {
			return CSV_SIMPLE;
		}

		// JSON is tested before XML, so a body that passes both checks counts as JSON.
		if (FennetroConstants.isJson(body)) {
			return JSON;
		}
		
		if (FennetroConstants.isXml(body)) {
			return XML;
		}
				
		return CSV_SIMPLE;
	}
	
	public static LIST_MIME_TYPE toEnum(String mimeType, LIST_MIME_TYPE ifNotFound) {
		if (mimeType != null) {
			// Substring match checked in order JSON, XML, CSV. Example: "application/json" gives
			// JSON. Text containing none of these gives ifNotFound.
			String mimeTypeUC = mimeType.toUpperCase();
			if (mimeTypeUC.contains("JSON")) {
				return JSON;
			}
			if (mimeTypeUC.contains("XML")) {
				return XML;
			}
			if (mimeTypeUC.contains("CSV")) {
				return CSV_SIMPLE;
			}
		}

		return ifNotFound;
	}
}
