package net.fennetro.console;

/**
 * The console protocols, as the parsers put them into the "wProtocol" value (see getProtocol()).
 * Winter service (spreaders, ploughs) or summer service (mowers, MUL and MTRA), as GpsData's
 * hasConsoleProtocolWinter() and hasConsoleProtocolSummer() tell them apart. WIN marks data
 * without a console.
 */
public enum ConsoleProtocolEnum {
    EN1(true),
    LH5000(true),
    VPAD(true),
    AL(true),
    ELMR(true),
    MTRA(false),
    MUL(false),
    WIN(false),
    UNKN(false);

    private final boolean winterdienst;

    ConsoleProtocolEnum(boolean winterdienst) {
        this.winterdienst = winterdienst;
    }

    public boolean isWinterdienst() {
        return winterdienst;
    }

    public boolean isSommerdienst() {
        return this == MTRA || this == MUL;
    }

    /**
     * @return the protocol of the given name, e.g. "EN1", or defaultValue if unknown or null
     */
    public static ConsoleProtocolEnum lookup(String protocol, ConsoleProtocolEnum defaultValue) {
        if (protocol != null) {
            for (ConsoleProtocolEnum e : values()) {
                if (e.name().equals(protocol.trim()))
                    return e;
            }
        }
        return defaultValue;
    }
}
