/*
 * Receives parsed console data and protocol timeout notices from a console data parser.
 */
package net.fennetro.console;

import net.fennetro.util.GpsData;

public interface I_ConsoleDataCallback {
    void onProtocolTimeout(ConsoleDataParserBase parser);

    void onConsoleData(ConsoleDataParserBase parser, GpsData gpsData);
}
