/*
 * Singleton of four argument strings: a short and a long form, each also with a trailing -R. All
 * four are built once, when the class is first initialized, from the ServerUrls host. The router
 * host must therefore be configured before first use, and later host changes are not picked up.
 */
package com.dalratra.dalratra.config;

/**
 * Command arguments built against the router host.
 */
public final class PingCommands {
    public static final PingCommands INSTANCE = new PingCommands();
    private PingCommands(){}

    private static final String pingCommand = "-4 -c "
            + ServerUrls.INSTANCE.getHost() + " -t 5 -i 1 -P 2 -J";
    private static final String pingCommandWithReset = pingCommand + " -R";
    private static final String longPingCommand = "-4 -c "
            + ServerUrls.INSTANCE.getHost() + " -t 15 -i 1 -P 16 -N -Z -J";
    private static final String longPingCommandWithReset = longPingCommand + " -R";

    public String getPingCommandWithReset() {
        return pingCommandWithReset;
    }

    public String getPingCommand() {
        return pingCommand;
    }

    public String getLongPingCommandWithReset() {
        return longPingCommandWithReset;
    }

    public String getLongPingCommand() {
        return longPingCommand;
    }
}
