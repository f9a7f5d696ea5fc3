/*
 * Holds one import problem: a log level, a line and column position, and a message, plus a guid
 * that can only be set after construction. getMessage renders it through the translation key
 * "PoiImportParser.prefix" in the default language.
 */
package net.fennetro.importer;

import java.util.logging.Level;

import net.fennetro.util.Translations;

public class ErrorDetail
{
	/**
	 * Not set by the constructor; it stays null until setGuid is called.
	 */
	private String guid;
	private Level logLevel;
	private int lineNumber;
	private int colNumber;
	private String message;

	public ErrorDetail(Level levelEnum, int lineNumber, int colNumber, String message)
	{
		this.logLevel = levelEnum;
		this.lineNumber = lineNumber;
		this.colNumber = colNumber;
		this.message = message;
	}

	public Level getLevel()
	{
		return this.logLevel;
	}

	public int getLineNumber()
	{
		return this.lineNumber;
	}
	
	public String getRawMessage()
	{
		return this.message;
	}
	
	public int getColNumber()
	{
		return this.colNumber;
	}

	@Override
	public String toString()
	{
		// Prints the raw column, so 0 appears as "Col=0", unlike getMessage.
		return logLevel.toString() + " Line=" + lineNumber + " Col=" + colNumber + ": " + message;
	}

	public String getMessage(Translations trans)
	{
		String levelName = logLevel.getLocalizedName();
		// Replace 0 with unknown
		String colNumberString = colNumber < 1 ? "" : (""+colNumber);
		Object[] args = { levelName, lineNumber, colNumberString, message };
		String key = "PoiImportParser.prefix";

		String allTogether = logLevel.toString() + " Line=" + lineNumber + " Column=" + colNumberString + ": " + message;
		
		// The four args (localized level name, line, column text, message) and the composed
		// English text go to the lookup together.
		String localized = trans.getTranslation(trans.getDefaultLang(), key, allTogether, args);
		
		
		return localized;
	}
	
    public String getGuid() { return this.guid; }
    public void setGuid(String guid) { this.guid = guid; }
}
