/*
 * Turns a serial text stream of CAN frames into GpsData records for a mower console. onData
 * gathers incoming text in buffer, cuts it into lines and passes each line to parseMessage.
 * parseMessage splits the hex CAN id from the hex payload and hands both to parseCanData.
 * parseCanData maps the first payload byte of four known ids to on/off and control entries on the
 * POI, and gives other ids only the protocol tag. Each result goes to onConsoleData, and a failing
 * line only raises countParserErrors.
 */
package net.fennetro.console;

import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.TelematicsType;
import net.fennetro.util.FennetroRtException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * Parser for M-Trans CAN messages, one per line in the form &lt;CAN id hex&gt;#&lt;data hex&gt;.
 */
public class MtransMessageParser extends ConsoleDataParserBase {

	//5CC#00008606
	private static final int MTRANS_MSG_MAX_LEN = 22;
	/**
	 * Holds text not yet ended by a line feed. It is private and the connection callbacks below do
	 * nothing, so a partial line carries over into later reads, even across a reconnect.
	 */
	private StringBuilder buffer = new StringBuilder(); 
	
	
	public MtransMessageParser() {
		super(null, null);
	}
	
	public MtransMessageParser(I_SerialComm comm, I_ConsoleDataCallback cb) {
		super(comm, cb);
	}

	@Override
	public ProtocolType onData(byte[] data, int len, I_SerialAddress serialAddr) {

		if (data == null)
			return null;
		
		String str = new String(data, 0, len);
		buffer.append(str);
		
		final int n = buffer.length();
		// Complete lines are handled only once at least 22 characters are buffered. The 13
		// characters of 5CC#00008606 plus its line feed therefore wait for the next read.
		if (n < MTRANS_MSG_MAX_LEN)
			return null; //wait for more data

		int eolPos = buffer.indexOf("\n");
		if (eolPos < 0) { //no eol in this buffer
			// With no line feed, only the last 22 characters are kept, so a stream without line
			// ends cannot grow the buffer.
			String truncated = buffer.substring(buffer.length() - MTRANS_MSG_MAX_LEN);
			buffer = new StringBuilder(truncated);
			return null;
		}
		
		// Each pass handles the text before the first line feed and then drops that text and the
		// line feed, so several frames in one read are all delivered in order.
		while (eolPos >= 0) {
			String sentence = buffer.substring(0, eolPos).trim();
			try {
				GpsData gpsData = parseMessage(sentence.getBytes(), null);
				if (gpsData != null) {
					gpsData.setTsToCurrentIfMissing(false);
					this.onConsoleData(MtransMessageParser.this, gpsData);
				}
			} catch (Throwable t) {
				// A bad line is counted and skipped; onData returns null in every case and never
				// reports INVALID_DATA.
				this.countParserErrors++;
			}
			
			String nextSub = buffer.substring(eolPos + 1); 
			buffer = new StringBuilder(nextSub);
			eolPos = buffer.indexOf("\n");
		}
		
		return null;
	}


	@Override
	public void onConnect() {
		//no op
	}

	@Override
	public void onConnectFailed() {
		//no op
	}

	@Override
	public void onConnectLowLevel() {
		//no op
	}

	@Override
	public void onDisconnect() {
		//no op
	}

	@Override
	public GpsData parseMessage(byte[] data, int off, int len, GpsData existingGpsData) {
		try {
			String src = new String(data, "ASCII").substring(off, off + len);
			// StringUtils.split treats adjacent separators as one and drops empty tokens. So
			// "5CC#" or "#01" gives one part and is rejected, while "5CC##01" still yields two.
			String[] parts = StringUtils.split(src, '#');

			if (parts.length != 2)
				throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, this.getProtocol() + " no # found in message");

			long addr = Long.parseLong(parts[0], 16);
			// An odd number of hex digits or a non-hex character makes decodeHex throw, which is
			// wrapped below as an INTERNAL error. FennetroRtException from the check above passes
			// through unchanged.
			byte[] value = Hex.decodeHex(parts[1].trim().toCharArray());
			
			return this.parseCanData(addr, value, existingGpsData);

		} catch (FennetroRtException t) {
			throw t;
		} catch (Throwable t) {
			throw new FennetroRtException(ErrorCode.INTERNAL, "Failed to parse Mtrans message", t);
		}
	}
	
	/**
	 * Fills existingGpsData, or a new GpsData when it is null. For ids 0x710, 0x720 and 0x730, bit
	 * 0 of the first byte gives the on flag and bit 1 picks the control text; 0x740 sets only its
	 * on flag. For example, id 0x710 with first byte 0x03 sets KEY_MOWER_ARM_TAIL_ON true and
	 * armTailCtrl "Maehtronic", and 0x02 sets it false with the same text. An empty payload for
	 * one of these ids throws ArrayIndexOutOfBoundsException.
	 */
	public GpsData parseCanData(long address, byte[] value, GpsData existingGpsData) {
		if (existingGpsData == null) {
			existingGpsData = new GpsData();
		}
		
		PoiInfo poi = existingGpsData.getPoi(true);
		
		if (address == 0x710) {
			poi.putDirect(GpsDataKeysTelematicSd.KEY_MOWER_ARM_TAIL_ON, new GpsDataTrivialValue(Boolean.valueOf((value[0] & 0x1) <= 0 ? false : true)));
			if ((value[0] & 0x2) > 0) {
				poi.putDirect("armTailCtrl", new GpsDataTrivialValue("Maehtronic"));
			} else {
				poi.putDirect("armTailCtrl", new GpsDataTrivialValue("0"));
			}
		} else if (address == 0x720) {
			poi.putDirect(GpsDataKeysTelematicSd.KEY_MOWER_ARM_FRONT_ON, new GpsDataTrivialValue(Boolean.valueOf((value[0] & 0x1) <= 0 ? false : true)));
			if ((value[0] & 0x2) > 0) {
				poi.putDirect("armFrontCtrl", new GpsDataTrivialValue("Maehtronic"));
			} else {
				poi.putDirect("armFrontCtrl", new GpsDataTrivialValue("0"));
			}
		} else if (address == 0x730) {
			poi.putDirect(GpsDataKeysTelematicSd.KEY_MOWER_STRIP_ON, new GpsDataTrivialValue(Boolean.valueOf((value[0] & 0x1) <= 0 ? false : true)));
			if ((value[0] & 0x2) > 0) {
				poi.putDirect("mowerStripLoadCtrl", new GpsDataTrivialValue("Auto"));
			} else {
				poi.putDirect("mowerStripLoadCtrl", new GpsDataTrivialValue("0"));
			}
		} else if (address == 0x740) {
			poi.putDirect(GpsDataKeysTelematicSd.KEY_MOWER_POST_ON, new GpsDataTrivialValue(Boolean.valueOf((value[0] & 0x1) <= 0 ? false : true)));
		}

		// The protocol tag is written for every id, including ids that set no other entry.
		existingGpsData.put(PathId.POI("wProtocol"), this.getProtocol());
		
		return existingGpsData;
	}

	@Override
	public String getProtocol() {
		return "MTRA";
	}
	
	@Override
	public TelematicsType getTelematicsPoiUniqueId() {
		return TelematicsType.SOMMERDIENTS;
	}

	@Override
	public int getProtocolTimeoutSecs() {
		return 3;
	}

}
