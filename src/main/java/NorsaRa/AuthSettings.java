package NorsaRa;
public class AuthSettings {
  public static AuthSettings from(OperationContext context) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
