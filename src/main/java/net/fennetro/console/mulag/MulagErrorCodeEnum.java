/*
 * Maps numeric fault codes to German fault descriptions, one constant per code, with 0 meaning OK.
 * lookup turns a received code, given as an int or as text, back into its constant, and getMessage
 * joins the number and the text for display.
 */
package net.fennetro.console.mulag;

import net.fennetro.util.FennetroConstants;

public enum MulagErrorCodeEnum {
	CODE_OK(0, "OK"),
	CODE_1(1, "Kurzschluß an Sensor-Versorgungsspannung"),
	CODE_2(2, "Störung zwischen Controller und Multifunktionshebel"),
	CODE_3(3, "Störung zwischen Controller und rechten Standard-Joystick (Joystick 1)"),
	CODE_4(4, "Störung zwischen Controller und linken Standard-Joystick (Joystick 2)"),
	CODE_5(5, "Störung zwischen Controller und Display"),
	CODE_6(6, "Drucksensor ohne Verbindung"),
	CODE_7(7, "Wert des Potis am Multifunktionshebel überschritten"),
	CODE_8(8, "Wert des rechten Wegsensors überschritten"),
	CODE_9(9, "Wert des linken Wegsensors überschritten"),
	CODE_10(10, "Keine Verbindung zum rechten Wegsensor"),
	CODE_11(11, "Keine Verbindung zum linken Wegsensor"),
	CODE_12(12, "Mähtronicstecker nicht angeschlossen"),
	CODE_13(13, "Hydrauliköltemperatur im Steuerkreis zu hoch"),
	CODE_14(14, "Hydrauliköltemperatur im Arbeitskreis der Messerwelle zu hoch"),
	CODE_15(15, "Hydrauliköltemperatur im Arbeitskreis des Gebläses zu hoch"),
	CODE_16(16, "Drehzahl der Messerwelle überschritten"),
	CODE_17(17, "Drehzahl des Gebläses überschritten"),
	CODE_18(18, "Drehzahl der Hydraulikpumpe am N05-Antrieb überschritten"),
	CODE_19(19, "Proportionalmagnet 'Ausleger Knicken' ohne Verbindung"),
	CODE_20(20, "Proportionalmagnet 'Messerkopf schwenken' ohne Verbindung"),
	CODE_21(21, "Proportionalmagnet 'Ausleger Drehen' ohne Verbindung"),
	CODE_22(22, "Proportionalmagnet 'Ausleger Heben/Senken' ohne Verbindung"),
	CODE_23(23, "Proportionalmagnet 'Querfahren' ohne Verbindung"),
	CODE_24(24, "Proportionalmagnet 'Teleskop' ohne Verbindung"),
	CODE_25(25, "Störung Ventil 'Querfahren'"),
	CODE_26(26, "Ventil Option"),
	CODE_27(27, "Störung Ventil 'MKS'"),
	CODE_28(28, "Störung Ventil 'Umschaltventile'"),
	CODE_29(29, "Störung Ventil 'Pin 44'"),
	CODE_30(30, "Betriebsspannung zu niedrig"),
	CODE_31(31, "Betriebsspannung zu hoch"),
	CODE_100(100, "CAN-BUS-Unterbrechung zwischen Elektroschaltkasten und Bedienteil");
	
	private final int errorCode;
	
	private final String errorMessage;
	
	private MulagErrorCodeEnum(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Joins the number and the text, e.g. CODE_6 gives "6: Drucksensor ohne Verbindung".
	 */
	public String getMessage() {
		return errorCode + ": " + errorMessage;
	}

	/**
	 * Any value above 100 returns CODE_OK before the scan and ignores defaultValue, so lookup(150,
	 * null) gives CODE_OK. lookup(50, null) gives null, since 32 to 99 have no constant. 100 still
	 * reaches the scan and matches CODE_100.
	 */
	public static MulagErrorCodeEnum lookup(int value, MulagErrorCodeEnum defaultValue) {
		
		if (value > 100) return CODE_OK;
		
		// Each code is used by one constant only, so the first match found is the only match.
		for (MulagErrorCodeEnum value1 : values()) {
			if(value1.errorCode == value)
				return value1;
		}
		return defaultValue;
		
	}
	
	public static MulagErrorCodeEnum lookup(String val, MulagErrorCodeEnum defaultValue) {
		// -1 is the fallback number for the conversion, and no constant has code -1, so text that
		// converts to -1 ends in defaultValue.
		return lookup(FennetroConstants.toInteger(val, -1), defaultValue);
	}
}
