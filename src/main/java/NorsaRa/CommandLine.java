/*
 * Turns the program's arguments into a CommandLineArgs map and starts the odata2015Daemon with the
 * port and connection string found in it. The option-name constants are names that map can be
 * queried with.
 */
package NorsaRa;

/** Reads the command line of the driver's program and starts its daemon. */
public class CommandLine {
  public static final String NODE_ID_OPTION = "nodeid";
  public static final String VERSION_OPTION = "version";
  public static final String LICENSE_OPTION = "license";

  /**
   * Options are "-name [value]": the name is lower-cased without dashes; the next token is its
   * value unless it starts with '-'. Any other token is refused.
   */
  public static CommandLineArgs parse(String[] args) throws ScriptException {
    CommandLineArgs ca = new CommandLineArgs();
    for (int i = 0; i < args.length; i++) {
      if (!args[i].startsWith("-")) throw new ScriptException("Unexpected argument: " + args[i]);
      // Every dash is removed, not only the leading ones, so "--Node-Id" becomes "nodeid".
      String name = args[i].replace("-", "").toLowerCase();
      // A repeated option keeps its last value, and "-a -b x" gives a "" and b "x".
      ca.values.put(name, i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "");
    }
    return ca;
  }

  /** Serves the driver on option "port" with the connection string of option "connection"; blocks. */
  public static void runDaemon(cdata.jdbc.odata.odata2015Daemon daemon, CommandLineArgs args, String title) throws Exception {
    String usage = "Usage: -port N -connection \"Url=...\" (the local port to listen on and the connection string).";
    int port;
    try {
      // A missing port reads as "", which parseInt refuses, so it also reports the usage text.
      port = Integer.parseInt(args.get("port"));
    } catch (NumberFormatException e) {
      throw new ScriptException(usage);
    }
    if (args.get("connection").isEmpty()) throw new ScriptException(usage);
    daemon.serve(port, args.get("connection"), title);
  }
}
