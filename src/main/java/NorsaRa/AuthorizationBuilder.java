package NorsaRa;
public class AuthorizationBuilder {
  public static String build(AuthSettings auth, String method, String url) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
}
