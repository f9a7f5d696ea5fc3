/*
 * Decodes fixed-width ASCII sentences from a spreader console into GpsData POI entries. onData
 * buffers serial text, finds each start character and its line feed, and sends sentences of an
 * accepted length to parseMessage. parseMessage strips line ends and dispatches by start character
 * to parseNormalMessage or parseStatisticMessage, and both read their fields through parseValue.
 * Successful results go to onConsoleData. onData counts reads that contain errors or bytes foreign
 * to this protocol; at three it clears the buffer and returns INVALID_DATA, and any successful
 * sentence resets the count.
 */
package net.fennetro.console;

import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.TelematicsType;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for the VPAD protocol of winter service spreader consoles.
 * 
 * Sentences end with '\n' and start with
 * '*' for a normal sentence (57 to 69 characters including line end) or
 * '+' for a statistic sentence (35 characters without line end).
 * 
 * Normal sentence fields are fixed width, offsets are counted from the start character:
 * 1: total dosage g/sqm, 7: wetting ratio %, 14: solid dosage g/sqm, 21: spreading width m,
 * 28: km/h, 35: day spread km, 42: day drive km, 49: street temperature °C,
 * 56: optional fluid dosage g/sqm.
 */
public class VPadMessageParser extends ConsoleDataParserBase { 

	private static Logger log = LoggerFactory.getLogger(VPadMessageParser.class);

	private static final char KWCW_STARTCHAR_NORMAL = '*';
	private static final char KWCW_STARTCHAR_STATISTIC = '+';

	/** Minimum and maximum length of a normal sentence including line end */
	private static final int  KWCW_MIN_LENGTH = 57;
																	  
																	  
	private static final int  KWCW_MAX_LENGTH = 69;
	
	/**
	 * Counts a statistic sentence from its start character up to, but not including, the line end,
	 * so onData accepts 36 characters with the line feed.
	 */
	private static final int KWCW_TRANSMISSION_LENGTH_STATISTIC = 35;
	
	/**
	 * Unparsed serial text. It is private, so the no-op connection callbacks leave it intact
	 * across reconnects, and onData caps it at 69 characters after each read.
	 */
	private StringBuilder buffer = new StringBuilder();

	public VPadMessageParser() {
		super(null, null);
	}
	
	public VPadMessageParser(I_SerialComm comm, I_ConsoleDataCallback cb) {
		super(comm, cb);
	}

	@Override
	public String getProtocol() {
		return "VPAD";
	}
	
	@Override
	public TelematicsType getTelematicsPoiUniqueId() {
		return TelematicsType.WINTERDIENST;
	}
	
	@Override
	public GpsData parseMessage(byte[] data, int off, int len, GpsData existingGpsData) {
		if (data == null  ||  data.length < 2)
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, this.getProtocol() + " Expected sentence, received nothing");
		if (data.length < off + len)
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, this.getProtocol() +  " sentence too short for offset + len");

		// Walks back from the last byte over any trailing CR and LF, so newlineStart ends at the
		// last sentence character; for a sentence ending in CR LF both bytes are skipped. It never
		// goes below off.
		int newlineStart = off + len - 1;
		while (newlineStart > off) {
			byte b = data[newlineStart];
			if (b == '\r'  ||  b == '\n')
				newlineStart--;
			else 
				break;
		}
		
		try {
			GpsData gpsData = null;
			
			if (data[0] == KWCW_STARTCHAR_NORMAL) {
				gpsData = parseNormalMessage(data, off, newlineStart, existingGpsData); 
				log.info(this.getProtocol() + " Parsing sentence spreadingDosageTotal_gsqm=" + gpsData.get(new PathId("poi.spreadingDosageTotal_gsqm"), "?") + " " + gpsData.getGuid());
			} else if (data[0] == KWCW_STARTCHAR_STATISTIC) {
				gpsData = parseStatisticMessage(data, off, newlineStart, existingGpsData);
				log.info(this.getProtocol() + " Parsing statistic sentence " + gpsData.getGuid());
			}
			
			// Any start character other than '*' or '+' leaves gpsData null and is rejected here.
			if (gpsData == null) {
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, this.getProtocol() + " Unexpected sentence start char " + (int)data[0]);
			}
			
			return gpsData;
		} catch (FennetroRtException t) {
			throw t;
		} catch (Throwable t) {
			// Number format and index errors from the field parsing end up here as
			// INTERNAL_ILLEGALARGUMENT, with the cause attached.
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, this.getProtocol() + " Invalid sentence: " + t.getMessage(), t);
		}
	}

	private GpsData  parseNormalMessage(byte[] data,  int start, int end, GpsData existingGpsData) {
		// end is the last character before the line end, so lenTotal counts the start character
		// and the fields and must lie between 56 and 68.
		final int lenTotal = end - start + 1;
		
		//line end is not counted here
		if (lenTotal < KWCW_MIN_LENGTH - 1  ||  lenTotal > KWCW_MAX_LENGTH - 1) 
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, this.getProtocol() + " Not a valid sentence");

		// True for 58 to 68 characters. The fluid field at offset 56 is read only when at least 62
		// characters are present; otherwise liquid_amount stays 0.
		final boolean isLen69 = lenTotal > KWCW_MIN_LENGTH;
		
		GpsData gpsData = existingGpsData;
		
		if (gpsData == null)
			gpsData = new GpsData();
		
		// Dosage, wetting, solid and width default to 0.0 when blank, so the sums below never see
		// null. Speed, day distances and temperature stay null when blank and are then not
		// written.
		Double totalOd_amount = parseValue(data, start + 1, 6, 0.0);
		Double wetter = parseValue(data, start + 7, 7, 0.0);
		Double solid = parseValue(data, start + 14, 7, 0.0);
		Double width = parseValue(data, start + 21, 7, 0.0);
		Double kmh = parseValue(data, start + 28, 7, null);
		Double daySpreadM = parseValue(data, start + 35, 7, null);
		Double dayDriveM = parseValue(data, start + 42, 7, null);
		Double streettemp = parseValue(data, start + 49, 7, null);
		
		Double liquid_amount = 0.0;
		
		if (isLen69) {
			// optional fluid dosage field
			if (lenTotal >= KWCW_MIN_LENGTH + 6 - 1) {
				liquid_amount = parseValue(data, start + 56, 6, 0.0);
			}
			
			if (lenTotal > KWCW_MAX_LENGTH - 1) {
				parseValue(data, start + 62, 6, 0.0);
			}
		}
		
		PoiInfo poi  = gpsData.getPoi(true);
		
		// Example: total 20, wetting 30, solid 5 and fluid field 10 store a total of 20+5+10 = 35
		// and a fluid dosage of 20*30/100+10 = 16.
		poi.putDirect(GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM, totalOd_amount + solid + liquid_amount);
		poi.putDirect(GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM,((totalOd_amount * wetter) / 100) + liquid_amount);
		poi.putDirect(GpsData.KEY_SPREADING_WIDTH_M, width.doubleValue());
		if (kmh != null)
			poi.putDirect(GpsData.KEY_KMH_CONSOLE, kmh.doubleValue());
		if (daySpreadM != null)
			poi.putDirect(GpsData.KEY_DAYSPREADM , daySpreadM * 1000);
		if (dayDriveM != null)
			poi.putDirect(GpsData.KEY_DAYDRIVEM  , dayDriveM * 1000);
		if (streettemp != null)
			poi.putDirect(GpsData.KEY_STREET_TEMPERATURE_CELSIUS, streettemp.doubleValue());

		poi.putDirect("wProtocol", this.getProtocol());
		
		return gpsData;
	}

	private GpsData parseStatisticMessage(byte[] data,  int start, int end, GpsData existingGpsData) {
		final int lenTotal = end - start + 1;
		// A statistic sentence must be exactly 35 characters long, from the start character to the
		// last character before the line end.
		if (lenTotal != KWCW_TRANSMISSION_LENGTH_STATISTIC) 
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, this.getProtocol() + " Got unexpected statistic sentence of length " + data.length);

		GpsData gpsData = existingGpsData;
		
		if (gpsData == null)
			gpsData = new GpsData();
		
		Double odGsqm = parseValue(data, start + 1,6, null); //Wert 1
		// Values 2 and 5 are discarded but still parsed, so a non-numeric field there rejects the
		// whole sentence.
		parseValue(data, start + 7, 7, null); //Wert 2
		Double rdGsqm = parseValue(data, start + 15, 6, null); //Wert 3
		Double odGsqm2 = parseValue(data, start + 22, 6, null); //Wert 4
		parseValue(data, start + 29, 6, null); //Wert 5
		
		PoiInfo poi = gpsData.getPoi(true);
		
		if (odGsqm != null)
			poi.putDirect(GpsData.KEY_DAYDRIVEM,  odGsqm * 1000.0);
		// Both daily distance keys take value 1 multiplied by 1000; values 3 and 4 go unchanged to
		// the two daily dose keys.
		poi.putDirect(GpsData.KEY_DAYSPREADM,  odGsqm * 1000.0);
		if (rdGsqm != null)
			poi.putDirect(GpsData.KEY_DAYDOSEKG1, rdGsqm.doubleValue());
		
		if (odGsqm2 != null)
			poi.putDirect(GpsData.KEY_DAYDOSEKG2, odGsqm2.doubleValue());

		poi.putDirect("wProtocol", this.getProtocol());
		
		return gpsData;
	}
	
	/**
	 * Trims whitespace from both ends of the field running from start to start+len-1. A field made
	 * only of whitespace moves start past end and returns fallbackValue. Any other non-numeric
	 * text makes Double.parseDouble throw NumberFormatException.
	 */
	private Double parseValue(byte[] data, int start, int len, Double fallbackValue) {
		int end = start + len - 1;
		while (Character.isWhitespace(data[start]) && start <= end) 
			start++;
		
		while (Character.isWhitespace(data[end])  &&  end > start) 
			end--;
		
		if (start > end)
			return fallbackValue;
		
		return Double.parseDouble(new String(data, start, end - start + 1));
	}

	@Override
	public void onConnect() {
		//no op
	}

	
	@Override
	public ProtocolType onData(byte[] data, int readBytes, I_SerialAddress serialAddr) {
		String reason = "";
		boolean isError = false;
		
		if (data == null)
			return null;
		
		// The zero-byte check runs only when no SOH is found. Either check marks the read as an
		// error even if its sentences parse.
		boolean hasSoh = contains(data, (byte)1);
		if (hasSoh == true) {
			isError = true;
			reason = "Contains EN1 SOH character";
		} else { //'I' together with 0x0 bytes hints at another protocol
			hasSoh = contains(data, (byte)'I')  &&  contains(data, (byte)0);
			isError = hasSoh;
			reason = isError  ?  "Contains 'I' and 0x0 character, probably AL?"  :  "";
		}
		
		String str = new String(data, 0, readBytes);
		buffer.append(str);
		
		// '*' is searched first, so a '+' sentence is found only when no '*' is left in the
		// buffer.
		int startIdx = buffer.indexOf(KWCW_STARTCHAR_NORMAL + "");
		if (startIdx < 0)
			startIdx = buffer.indexOf(KWCW_STARTCHAR_STATISTIC + "");
		
		int endIdx = buffer.indexOf("\n", startIdx);
		int len = endIdx - startIdx + 1;
		
		// Here the length counts both the start character and the line end, so only 57 to 69
		// characters, or 36 for a statistic sentence, are parsed.
		while (startIdx >= 0  &&  endIdx >= 0  &&  ((len >= KWCW_MIN_LENGTH  &&  len <= KWCW_MAX_LENGTH)  ||  len == KWCW_TRANSMISSION_LENGTH_STATISTIC + 1)) {
			String sentence = this.buffer.substring(startIdx, endIdx + 1);
			try {
				GpsData gpsData = parseMessage(sentence.getBytes(), null);
				if (gpsData != null) {
					// A successful sentence resets the error counter, so failures add up only
					// while no sentence succeeds.
					this.countParserErrors = 0;
					gpsData.setTsToCurrentIfMissing(false);
					this.onConsoleData(VPadMessageParser.this, gpsData);
				} else {
					reason = "Parsing GpsData failed";
					isError = true;
				}
			} catch (Throwable t) {
				log.warn(this.getProtocol() + "Error parsing sentence: " + t.getMessage());
				reason = t.getMessage();
				isError = true;
			}
			// Only the text up to and including the start character is dropped, and the next
			// search then looks for the next start character after it.
			String buff2 = buffer.substring(startIdx + 1);
			buffer = new StringBuilder(buff2);
			startIdx = buffer.indexOf(KWCW_STARTCHAR_NORMAL + "");
			if (startIdx < 0) {
				startIdx = buffer.indexOf(KWCW_STARTCHAR_STATISTIC + "");
			}			
			endIdx = buffer.indexOf("\n", startIdx);
			len = endIdx - startIdx + 1;
		}
		
		// The counter rises at most once per read, however many sentences failed; the read that
		// brings it to three clears the buffer and reports INVALID_DATA.
		if (isError == true) {
			this.countParserErrors++;
			if (countParserErrors >= 3) {
				String msg = this.getProtocol() + " Found " + countParserErrors + " sentence errors, is probably other protocol: " + reason;
				log.info(msg);
				this.buffer.setLength(0);
				this.countParserErrors = 0;
				return ProtocolType.INVALID_DATA;
			}
		}
		
		// Keeps only the last 69 characters, the length of the longest normal sentence, so text
		// that never forms a sentence stays capped.
		if (this.buffer.length() > KWCW_MAX_LENGTH) {
			String substring = this.buffer.substring(this.buffer.length() - KWCW_MAX_LENGTH);
			buffer = new StringBuilder(substring);
		}
		
		return null;
	}
	
	
	@Override
	public int getProtocolTimeoutSecs() {
		return 7;
	}

	@Override
	public void onConnectLowLevel() {
		//no op
	}

	@Override
	public void onConnectFailed() {
		//no op
	}

	@Override
	public void onDisconnect() {
		//no op
	}

}
