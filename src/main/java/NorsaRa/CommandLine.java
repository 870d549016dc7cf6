package NorsaRa;
public class CommandLine {
  public static final String NODE_ID_OPTION = "nodeid";
  public static final String VERSION_OPTION = "version";
  public static final String LICENSE_OPTION = "license";
  public static CommandLineArgs parse(String[] args) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public static void runDaemon(cdata.jdbc.odata.odata2015Daemon daemon, CommandLineArgs args, String title) throws Exception { throw new UnsupportedOperationException("skeleton"); }
}
