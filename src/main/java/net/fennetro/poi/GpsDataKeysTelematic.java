/*
 * Defines the attribute keys shared by two telematics device families, and for each typed key a
 * PoiAttribConfig built by PoiAttribConfigFactory from an id, bounds and further arguments. Each
 * typed key is declared twice: once as a config field ending in "__", and once as a String read
 * from that config's getId(), so the name and the config always agree. FORMATTERS_TELEMATIC maps
 * ids to configs. The two USED_KEYS sets list the plain keys each device family uses, and
 * USED_PREFIX_KEYS lists indexed keys whose ids end in "[". lookupPrefix combines the prefix set
 * and the formatter map to resolve an indexed key such as "rssi[1]" to its config.
 */
package net.fennetro.poi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribConfigFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gemeinsame Telematic-Daten zwischen FT100 und FT300
 * Klasse für Abkürzungen aus den Poi-Daten, die für Telematicgeräte verwendet werden
 */
public interface GpsDataKeysTelematic {

    /**
     * Logger for this interface.
     */
    static final Logger log = LoggerFactory.getLogger("GpsDataKeysTelematic");

    /**
    * Seriennummer des Converters
    */
    String KEY_CONVERTER_SERIALNUMBER = "wsn";
    /**
     * Fehlerprotokoll vom Converter
     */
    String KEY_CONVERTER_LOG_ERROR = "wLogError";

    /**
    * Restartgrund des Gerätes
    */
    String KEY_CONVERTER_RESTARTSTATUS = "rstStat";

    /**
     * Plain key with no config, so it has no formatter entry. The FT100 set below lists it as the
     * literal "wondeEventId" rather than through this constant, so changing the value here does
     * not update that set.
     */
    String KEY_WONDE_EVENTID = "wondeEventId";

    /**
     * A value constant rather than a key. Like KEY_WPROTOCOL and both password keys, it appears in
     * none of the sets or the formatter map below.
     */
    static final String CONVERTER_PROTOCOL_WIN = "WIN";
    String KEY_WPROTOCOL = "wProtocol";
    String KEY_PASSWORD = "pw";
    String KEY_PASSWORD2 = "pw2";

    /**
     * These plain keys have no config. The FT100 set repeats their values as string literals
     * ("plugDetect", "engineStatus" is absent there, "ftemp", "vccSerialEnb", "wMemOvf"), so both
     * places must change together.
     */
    String KEY_CONSOLE_PLUG_DETECT = "plugDetect";
    String KEY_ENGINE_STATUS = "engineStatus";
    String KEY_FRONTPANEL_TEMP = "ftemp";
    String KEY_VCC_SERIAL_ENB = "vccSerialEnb";
    String KEY_WANDLER_MEMORY_OVERFLOW = "wMemOvf";

    /**
     * Poi Konfigurationsid oder name für die Telematic Konfigurationsdatei
     */
    String POICONFIGID_TELEMATICS = "global/gp_telematic";

    // Wenn true, sind Console bzw. WIN-Daten enthalten
    PoiAttribConfig KEY_CURRENT_CONSOLE_DATA__ = PoiAttribConfigFactory.createPoiAttribConfigBool("wCC", null);
    /**
     * Interface fields initialise in textual order, so the config field must stay above the String
     * that calls its getId(). The resulting key equals "wCC".
     */
    String KEY_CURRENT_CONSOLE_DATA = KEY_CURRENT_CONSOLE_DATA__.getId();

    PoiAttribConfig KEY_CURRENT_WIN_DATA__ = PoiAttribConfigFactory.createPoiAttribConfigBool("wCW", null);
    String KEY_CURRENT_WIN_DATA = KEY_CURRENT_WIN_DATA__.getId();

    // Baudrate der Console, Default 9600
    PoiAttribConfig KEY_CONVERTER_CONSOLE_BAUD__ = PoiAttribConfigFactory.createPoiAttribConfigInt("wcBaud", 0, 921600, 9600);
    /**
     * The bounds are 0 and 921600, and the last argument 9600 matches the default named in the
     * comment above.
     */
    String KEY_CONVERTER_CONSOLE_BAUD = KEY_CONVERTER_CONSOLE_BAUD__.getId();
    /**
     * Integer config with bounds 0 to Integer.MAX_VALUE and a last argument of 0.
     */
    PoiAttribConfig KEY_CAN_SETUP__ = PoiAttribConfigFactory.createPoiAttribConfigInt("canSet", 0, Integer.MAX_VALUE, 0);
    String KEY_CAN_SETUP = KEY_CAN_SETUP__.getId();



    /**
     * Console plugged in
     */
    PoiAttribConfig KEY_CONSOLE_PLUGGED_IN__ = PoiAttribConfigFactory.createPoiAttribConfigBool("plug", null);
    /**
     * Resolves to "plug". The deprecated KEY_PLUG_CONSOLE below is only an alias holding the same
     * string.
     */
    String KEY_CONSOLE_PLUGGED_IN = KEY_CONSOLE_PLUGGED_IN__.getId();
    /** @deprecated use KEY_CONSOLE_PLUGGED_IN */
    @Deprecated
    String KEY_PLUG_CONSOLE = KEY_CONSOLE_PLUGGED_IN;

    // Motordrehzahl
    String KEY_RPM = "rpm";
    /**
     * KEY_RPM above is a separate literal and is not read from this config. Both must keep the
     * same "rpm" value, or the formatter lookup by KEY_RPM breaks.
     */
    PoiAttribConfig KEY_RPM__ = PoiAttribConfigFactory.createPoiAttribConfigInt("rpm", 0, Integer.MAX_VALUE, 0);

    // Gesamtkilometer
    String KEY_ODOMETER = "odometer";
    /**
     * Same pattern as rpm: KEY_ODOMETER is a literal that must match this id. The upper bound
     * 2147483647d equals Integer.MAX_VALUE as a double.
     */
    PoiAttribConfig KEY_ODOMETER__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("odometer", 0d, 2147483647d, 3, Double.NaN);

    // verbrauchte Kraftstoffmenge in Liter
    PoiAttribConfig KEY_FUEL_USED_L__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("fuelUsedL", 0d, 2147483647d, 3, Double.NaN);
    /**
     * Fuel used in litres, with the same bounds as the odometer.
     */
    String KEY_FUEL_USED_L = KEY_FUEL_USED_L__.getId();
    // Kraftstoff Tankfüllung in Prozent
    PoiAttribConfig KEY_FUEL_LEVEL_PERCENT__ = PoiAttribConfigFactory.createPoiAttribConfigInt("fuelLevelP", 0, 100, 0);
    /**
     * Percentage, bounded from 0 to 100.
     */
    String KEY_FUEL_LEVEL_PERCENT = KEY_FUEL_LEVEL_PERCENT__.getId();


    /** Analoge Eingänge 1..5 */
    PoiAttribConfig KEY_INANALOG1__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("inAnalog1", 0d, 2147483647d, 5, Double.NaN);
    /**
     * Five analog inputs share identical bounds and arguments; only the id differs. All five are
     * registered in the formatter map and the FT100 set.
     */
    String KEY_INANALOG1 = KEY_INANALOG1__.getId();
    PoiAttribConfig KEY_INANALOG2__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("inAnalog2", 0d, 2147483647d, 5, Double.NaN);
    String KEY_INANALOG2 = KEY_INANALOG2__.getId();
    PoiAttribConfig KEY_INANALOG3__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("inAnalog3", 0d, 2147483647d, 5, Double.NaN);
    String KEY_INANALOG3 = KEY_INANALOG3__.getId();
    PoiAttribConfig KEY_INANALOG4__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("inAnalog4", 0d, 2147483647d, 5, Double.NaN);
    String KEY_INANALOG4 = KEY_INANALOG4__.getId();
    PoiAttribConfig KEY_INANALOG5__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("inAnalog5", 0d, 2147483647d, 5, Double.NaN);
    String KEY_INANALOG5 = KEY_INANALOG5__.getId();

    // Gerätedaten
    String KEY_STATUS = "st";
    /**
     * Status, raw data, firmware and hardware keys appear in both device sets. They have no
     * config.
     */
    String KEY_RAWDATA = "raw";
    String KEY_FIRMWARE = "fw";
    String KEY_HARDWARE = "hw";
    /**
     * Listed only in the FT100 set.
     */
    String KEY_FT100_HW_VERS = "ftHw";


    /**
     * KEY_IN_PREFIX is in no set. KEY_OUT_PREFIX ("out") is listed as a plain key in the FT100
     * set, in addition to out1 to out4.
     */
    String KEY_IN_PREFIX = "in";
    String KEY_OUT_PREFIX = "out";


    /** Digitale Eingänge 1..5 */
    PoiAttribConfig KEY_IN1__ = PoiAttribConfigFactory.createPoiAttribConfigBool("in1", null);
    /**
     * Boolean digital inputs in1 to in5, each built with a null second argument.
     */
    String KEY_IN1 = KEY_IN1__.getId();
    PoiAttribConfig KEY_IN2__ = PoiAttribConfigFactory.createPoiAttribConfigBool("in2", null);
    String KEY_IN2 = KEY_IN2__.getId();
    PoiAttribConfig KEY_IN3__ = PoiAttribConfigFactory.createPoiAttribConfigBool("in3", null);
    String KEY_IN3 = KEY_IN3__.getId();
    PoiAttribConfig KEY_IN4__ = PoiAttribConfigFactory.createPoiAttribConfigBool("in4", null);
    String KEY_IN4 = KEY_IN4__.getId();
    PoiAttribConfig KEY_IN5__ = PoiAttribConfigFactory.createPoiAttribConfigBool("in5", null);
    String KEY_IN5 = KEY_IN5__.getId();

    // Eingänge des Converters (WIN)
    PoiAttribConfig KEY_CONVERTER_IN1__ = PoiAttribConfigFactory.createPoiAttribConfigBool("win1", null);
    /**
     * Boolean converter inputs win1 to win8. All eight are in the formatter map and the FT100 set.
     */
    String KEY_CONVERTER_IN1 = KEY_CONVERTER_IN1__.getId();
    PoiAttribConfig KEY_CONVERTER_IN2__ = PoiAttribConfigFactory.createPoiAttribConfigBool("win2", null);
    String KEY_CONVERTER_IN2 = KEY_CONVERTER_IN2__.getId();
    PoiAttribConfig KEY_CONVERTER_IN3__ = PoiAttribConfigFactory.createPoiAttribConfigBool("win3", null);
    String KEY_CONVERTER_IN3 = KEY_CONVERTER_IN3__.getId();
    PoiAttribConfig KEY_CONVERTER_IN4__ = PoiAttribConfigFactory.createPoiAttribConfigBool("win4", null);
    String KEY_CONVERTER_IN4 = KEY_CONVERTER_IN4__.getId();
    PoiAttribConfig KEY_CONVERTER_IN5__ = PoiAttribConfigFactory.createPoiAttribConfigBool("win5", null);
    String KEY_CONVERTER_IN5 = KEY_CONVERTER_IN5__.getId();
    PoiAttribConfig KEY_CONVERTER_IN6__ = PoiAttribConfigFactory.createPoiAttribConfigBool("win6", null);
    String KEY_CONVERTER_IN6 = KEY_CONVERTER_IN6__.getId();
    PoiAttribConfig KEY_CONVERTER_IN7__ = PoiAttribConfigFactory.createPoiAttribConfigBool("win7", null);
    String KEY_CONVERTER_IN7 = KEY_CONVERTER_IN7__.getId();
    PoiAttribConfig KEY_CONVERTER_IN8__ = PoiAttribConfigFactory.createPoiAttribConfigBool("win8", null);
    String KEY_CONVERTER_IN8 = KEY_CONVERTER_IN8__.getId();

    /**
     * Invert flags exist only for converter inputs 3 to 5. They are plain keys without a config,
     * listed only in the FT100 set.
     */
    String KEY_CONVERTER_WIN3_INVERT = "win3Inv";
    String KEY_CONVERTER_WIN4_INVERT = "win4Inv";
    String KEY_CONVERTER_WIN5_INVERT = "win5Inv";
    /** DOUT1 */
    PoiAttribConfig KEY_OUT1__ = PoiAttribConfigFactory.createPoiAttribConfigBool("out1", null);
    /**
     * Digital outputs out1 to out4 follow the same boolean pattern as the inputs.
     */
    String KEY_OUT1 = KEY_OUT1__.getId();
    /** DOUT2 */
    PoiAttribConfig KEY_OUT2__ = PoiAttribConfigFactory.createPoiAttribConfigBool("out2", null);
    String KEY_OUT2 = KEY_OUT2__.getId();
    /** DOUT3 */
    PoiAttribConfig KEY_OUT3__ = PoiAttribConfigFactory.createPoiAttribConfigBool("out3", null);
    String KEY_OUT3 = KEY_OUT3__.getId();

    /**
     * DOUT4
     */
    PoiAttribConfig KEY_OUT4__ = PoiAttribConfigFactory.createPoiAttribConfigBool("out4", null);
    String KEY_OUT4 = KEY_OUT4__.getId();

    /**
     * Power State des Geräts
     */
    String KEY_POWER_STATE = "pwrState";

    /**
     * Spannung der Versorgung (V)
     */
    PoiAttribConfig PREFIX_BATV__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("batv[", 0d, 2147483647d, 3, Double.NaN);
    /**
     * The id itself ends in "[". That one string therefore serves as the formatter map key, as the
     * USED_PREFIX_KEYS entry and as the startsWith prefix. For example, "batv[2]" resolves here
     * through lookupPrefix.
     */
    String PREFIX_BATV = PREFIX_BATV__.getId();

    /**
     * BBOX available as array eg [x] or easy [1]
     */
    PoiAttribConfig PREFIX_BBOX_AVAIL__ = PoiAttribConfigFactory.createPoiAttribConfigBool("bboxAvail[", null);
    /**
     * Indexed boolean key. Any "bboxAvail[...]" key resolves to this single config whatever its
     * index.
     */
    String PREFIX_BBOX_AVAIL = PREFIX_BBOX_AVAIL__.getId();

    /**
     * Because the "[" follows the digit, "snsSt1[" cannot match "snsSt10[...]" or another sensor
     * number.
     */
    PoiAttribConfig PREFIX_SNS_ST1__ = PoiAttribConfigFactory.createPoiAttribConfigBool("snsSt1[", null);
    String PREFIX_SNS_ST1 = PREFIX_SNS_ST1__.getId();
    PoiAttribConfig PREFIX_SNS_ST2__ = PoiAttribConfigFactory.createPoiAttribConfigBool("snsSt2[", null);
    String PREFIX_SNS_ST2 = PREFIX_SNS_ST2__.getId();
    PoiAttribConfig PREFIX_SNS_ST3__ = PoiAttribConfigFactory.createPoiAttribConfigBool("snsSt3[", null);
    String PREFIX_SNS_ST3 = PREFIX_SNS_ST3__.getId();
    PoiAttribConfig PREFIX_SNS_ST4__ = PoiAttribConfigFactory.createPoiAttribConfigBool("snsSt4[", null);
    String PREFIX_SNS_ST4 = PREFIX_SNS_ST4__.getId();

    /**
     * GPRS Signalstärke (dBm) */
    PoiAttribConfig PREFIX_RSSI__ = PoiAttribConfigFactory.createPoiAttribConfigInt("rssi[", -150, 0, 0);
    /**
     * Signal strength is bounded from -150 to 0 dBm, and the last argument is 0.
     */
    String PREFIX_RSSI = PREFIX_RSSI__.getId();


    /**
     * These three prefixes have no config. lookupPrefix matches them but then returns null,
     * because FORMATTERS_TELEMATIC has no entry for them.
     */
    String PREFIX_MAC_AUTH = "macAuth[";

    String PREFIX_PGMNUM = "pgmnum[";

    String PREFIX_QUEUE = "queue[";

    /**
     * Reverse-geocoding config with the second argument "overlay_sib". It is registered in neither
     * the formatter map nor any used-keys set.
     */
    PoiAttribConfig KEY_SIBDETAILS__ = PoiAttribConfigFactory.createPoiAttribConfigReverseGeocoding("sibDetails", "overlay_sib");
    String KEY_SIBDETAILS = KEY_SIBDETAILS__.getId();

    /**
     * In the formatter map but in neither device set.
     */
    PoiAttribConfig KEY_KMSUM__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("kmsum", 0d, 2147483647d, 3, Double.NaN);
    String KEY_KMSUM = KEY_KMSUM__.getId();

    /**
     * Formatter für die Telematic-Keys (FT100 und FT300)
     */
    Map<String, PoiAttribConfig> FORMATTERS_TELEMATIC = new HashMap<String, PoiAttribConfig>() {
        {
            // An anonymous HashMap subclass fills the map in an instance initializer. This runs
            // when the interface initialises, after every config above exists. Keys come from
            // getId(), so they equal the String constants. A duplicate id would silently overwrite
            // the earlier entry.
            put(KEY_CONVERTER_CONSOLE_BAUD__.getId(), KEY_CONVERTER_CONSOLE_BAUD__);
            put(KEY_CAN_SETUP__.getId(), KEY_CAN_SETUP__);
            put(KEY_CONSOLE_PLUGGED_IN__.getId(), KEY_CONSOLE_PLUGGED_IN__);
            put(KEY_RPM__.getId(), KEY_RPM__);
            put(KEY_ODOMETER__.getId(), KEY_ODOMETER__);
            put(KEY_FUEL_USED_L__.getId(), KEY_FUEL_USED_L__);
            put(KEY_FUEL_LEVEL_PERCENT__.getId(), KEY_FUEL_LEVEL_PERCENT__);
            put(KEY_INANALOG1__.getId(), KEY_INANALOG1__);
            put(KEY_INANALOG2__.getId(), KEY_INANALOG2__);
            put(KEY_INANALOG3__.getId(), KEY_INANALOG3__);
            put(KEY_INANALOG4__.getId(), KEY_INANALOG4__);
            put(KEY_INANALOG5__.getId(), KEY_INANALOG5__);

            put(KEY_IN1__.getId(), KEY_IN1__);
            put(KEY_IN2__.getId(), KEY_IN2__);
            put(KEY_IN3__.getId(), KEY_IN3__);
            put(KEY_IN4__.getId(), KEY_IN4__);
            put(KEY_IN5__.getId(), KEY_IN5__);

            put(KEY_CONVERTER_IN1__.getId(), KEY_CONVERTER_IN1__);
            put(KEY_CONVERTER_IN2__.getId(), KEY_CONVERTER_IN2__);
            put(KEY_CONVERTER_IN3__.getId(), KEY_CONVERTER_IN3__);
            put(KEY_CONVERTER_IN4__.getId(), KEY_CONVERTER_IN4__);
            put(KEY_CONVERTER_IN5__.getId(), KEY_CONVERTER_IN5__);
            put(KEY_CONVERTER_IN6__.getId(), KEY_CONVERTER_IN6__);
            put(KEY_CONVERTER_IN7__.getId(), KEY_CONVERTER_IN7__);
            put(KEY_CONVERTER_IN8__.getId(), KEY_CONVERTER_IN8__);

            put(KEY_OUT1__.getId(), KEY_OUT1__);
            put(KEY_OUT2__.getId(), KEY_OUT2__);
            put(KEY_OUT3__.getId(), KEY_OUT3__);
            put(KEY_OUT4__.getId(), KEY_OUT4__);

            // Prefix configs are stored under their "["-ending ids. lookupPrefix depends on this
            // to turn a matched prefix into a config.
            put(PREFIX_BATV__.getId(), PREFIX_BATV__);
            put(PREFIX_BBOX_AVAIL__.getId(), PREFIX_BBOX_AVAIL__);
            put(PREFIX_SNS_ST1__.getId(), PREFIX_SNS_ST1__);
            put(PREFIX_SNS_ST2__.getId(), PREFIX_SNS_ST2__);
            put(PREFIX_SNS_ST3__.getId(), PREFIX_SNS_ST3__);
            put(PREFIX_SNS_ST4__.getId(), PREFIX_SNS_ST4__);
            put(PREFIX_RSSI__.getId(), PREFIX_RSSI__);

            // Boolean flags marking whether console or converter data are present.
            put(KEY_CURRENT_CONSOLE_DATA__.getId(), KEY_CURRENT_CONSOLE_DATA__);
            put(KEY_CURRENT_WIN_DATA__.getId(), KEY_CURRENT_WIN_DATA__);

            put(KEY_KMSUM__.getId(), KEY_KMSUM__);
        }
    };



    /**
     * Plain keys the FT100 family uses. Indexed keys are handled separately through
     * USED_PREFIX_KEYS. The literal strings here duplicate constant values defined above.
     */
    public static Set<String> USED_KEYS_TELEMATICS_FT100 =
        new HashSet<>(Arrays.asList(
                        KEY_FT100_HW_VERS,
                        KEY_FIRMWARE,
                        KEY_HARDWARE,
                        KEY_CAN_SETUP,
                        KEY_CONVERTER_CONSOLE_BAUD,
                        KEY_CURRENT_CONSOLE_DATA,
                        KEY_CURRENT_WIN_DATA,
                        KEY_RAWDATA,
                        KEY_STATUS,
                        KEY_CONSOLE_PLUGGED_IN,	//ehemals KEY_PLUG_CONSOLE

                        KEY_INANALOG1,
                        KEY_INANALOG2,
                        KEY_INANALOG3,
                        KEY_INANALOG4,
                        KEY_INANALOG5,

                        KEY_OUT_PREFIX,

                        KEY_IN1,
                        KEY_IN2,
                        KEY_IN3,
                        KEY_IN4,
                        KEY_IN5,

                        KEY_CONVERTER_IN1,
                        KEY_CONVERTER_IN2,
                        KEY_CONVERTER_IN3,
                        KEY_CONVERTER_IN4,
                        KEY_CONVERTER_IN5,
                        KEY_CONVERTER_IN6,
                        KEY_CONVERTER_IN7,
                        KEY_CONVERTER_IN8,

                        KEY_CONVERTER_WIN3_INVERT,
                        KEY_CONVERTER_WIN4_INVERT,
                        KEY_CONVERTER_WIN5_INVERT,

                        KEY_OUT1,
                        KEY_OUT2,
                        KEY_OUT3,
                        KEY_OUT4,
                        "ftemp",
                        "rstStat",
                        "wsn",
                        "wLogError",
                        "wMemOvf",
                        "pwrState",
                        "vccSerialEnb",
                        "plugDetect",
                        "wondeEventId"

        ));

    /**
     * The FT300 set is a smaller subset with no digital or analog inputs and no outputs. It adds
     * KEY_CONVERTER_LOG_ERROR, which FT100 lists as the literal "wLogError".
     */
    public static Set<String> USED_KEYS_TELEMATICS_FT300 = new HashSet<>(Arrays.asList(
                    KEY_CAN_SETUP,
                    KEY_CONVERTER_CONSOLE_BAUD,
                    KEY_CURRENT_CONSOLE_DATA,
                    KEY_CURRENT_WIN_DATA,
                    KEY_RAWDATA,
                    KEY_STATUS,
                    KEY_CONSOLE_PLUGGED_IN,	//ehemals KEY_PLUG_CONSOLE

                    KEY_FIRMWARE,
                    KEY_HARDWARE,
                    KEY_CONVERTER_LOG_ERROR,
                    "pwrState",
                    "vccSerialEnb"

    ));

    /**
     * Every entry ends in "[", and none is a prefix of another. So at most one entry matches a
     * key, and HashSet iteration order cannot change the result.
     */
    public static Set<String> USED_PREFIX_KEYS = new HashSet<>(Arrays.asList(
        PREFIX_BATV,
        PREFIX_BBOX_AVAIL,
            PREFIX_MAC_AUTH,
            PREFIX_PGMNUM,
            PREFIX_QUEUE,
            PREFIX_SNS_ST1,
            PREFIX_SNS_ST2,
            PREFIX_SNS_ST3,
            PREFIX_SNS_ST4,
        PREFIX_RSSI
    ));

    /**
     * Looks up the PoiAttribConfig whose prefix the given key starts with.
     * @param key key such as "rssi[1]"
     * @return matching PoiAttribConfig instance or null
     */
    static public PoiAttribConfig lookupPrefix(String key) {

        // A null or empty key returns null before the loop runs.
        if (key==null || key.length()==0) return null;

        // Returns at the first match, even if the map has no config for it. For example, "rssi[1]"
        // starts with "rssi[" and yields PREFIX_RSSI__, while "queue[0]" matches "queue[" and
        // yields null.
        for(String prefix : USED_PREFIX_KEYS) {
            if (key.startsWith(prefix)) return FORMATTERS_TELEMATIC.get(prefix);
        }

        // Reached when no prefix matches. For example, "rssi" without a bracket does not start
        // with "rssi[", so the method returns null.
        return null;
    }
}
