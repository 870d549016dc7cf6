/*
 * Calls the OAuth procedures through the driver against one OAuthStandIn per class, with settings
 * building the connection string for an OAuth version and token URL. exec binds the values as
 * strings and returns the first row in a map that ignores case. Where the exact request matters, a
 * Fixtures.Recorder takes the place of the token or data server, so the refresh form and the
 * Authorization header can be read back. The last test checks AuthorizationBuilder's OAuth 1.0
 * HMAC-SHA1 signature with a fixed nonce and timestamp.
 */
package NorsaRa;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.OAuthStandIn;

/** The OAuth procedures against the OAuth stand-in, the token on the wire, and the OAuth 1.0 signature. */
public class OAuthTest {
  static OAuthStandIn oauth;

  @BeforeClass
  public static void start() throws Exception {
    oauth = OAuthStandIn.start(0);
  }

  @AfterClass
  public static void stop() {
    oauth.stop();
  }

  static String settings(String version, String tokenUrl) {
    String s = oauth.url();
    // Authorization and request-token URLs always point at OAuthStandIn; only the token URL
    // varies, so a Recorder can take its place.
    return "Url=" + s + ";OAuthVersion=" + version + ";OAuthClientId=cid;OAuthClientSecret=cs;OAuthAuthorizationURL=" + s
        + "authorize;OAuthRequestTokenURL=" + s + "request_token;OAuthAccessTokenURL=" + tokenUrl;
  }

  /** The one row of EXEC sql with the values for its ? in order; names as JDBC matches them, without case. */
  static Map<String, String> exec(String connection, String sql, String... values) throws Exception {
    try (Connection c = Fixtures.connect(connection); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        // Ignoring case lets r.get("URL") match however the driver spells its column names.
        Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // get(0) throws on an empty result, so a procedure that returns no row fails right here.
        row.putAll(Fixtures.rows(rs).get(0));
        return row;
      }
    }
  }

  @Test
  public void authorizationUrl20() throws Exception {
    Map<String, String> r = exec(settings("2.0", oauth.url() + "token") + ";OAuthParams=scope=read",
        "EXEC GetOAuthAuthorizationUrl CallbackURL = ?", "http://localhost/cb");
    // The callback is percent-encoded, and OAuthParams' scope=read comes after response_type.
    assertEquals(oauth.url() + "authorize?client_id=cid&redirect_uri=http%3A%2F%2Flocalhost%2Fcb&response_type=code&scope=read", r.get("URL"));
  }

  @Test
  public void authorizationUrl10() throws Exception {
    Map<String, String> r = exec(settings("1.0", oauth.url() + "access_token"), "EXEC GetOAuthAuthorizationUrl CallbackURL = ?", "http://localhost/cb");
    // With 1.0 a request token is fetched first, and that same token is what the URL carries.
    assertFalse(r.get("AuthToken").isEmpty());
    assertFalse(r.get("AuthSecret").isEmpty());
    assertEquals(oauth.url() + "authorize?oauth_token=" + r.get("AuthToken"), r.get("URL"));
  }

  @Test
  public void accessToken20() throws Exception {
    Map<String, String> r = exec(settings("2.0", oauth.url() + "token"), "EXEC GetOAuthAccessToken Verifier = ?", "code1");
    // Only the length is checked, because each token is new on every call.
    assertEquals(32, r.get("OAuthAccessToken").length());
  }

  @Test
  public void accessToken10() throws Exception {
    Map<String, String> r = exec(settings("1.0", oauth.url() + "access_token"),
        "EXEC GetOAuthAccessToken AuthToken = ?, AuthSecret = ?, Verifier = ?", "rt", "rs", "v1");
    assertEquals(32, r.get("OAuthAccessToken").length());
    assertEquals(32, r.get("OAuthAccessTokenSecret").length());
  }

  @Test
  public void refreshGivesNewTokens() throws Exception {
    String sql = "EXEC RefreshOAuthAccessToken OAuthRefreshToken = ?", con = settings("2.0", oauth.url() + "token");
    // b is sent a's refresh token, so the second refresh only works if the first returned a usable
    // one.
    Map<String, String> a = exec(con, sql, "r1"), b = exec(con, sql, a.get("OAuthRefreshToken"));
    assertEquals("3600", b.get("ExpiresIn"));
    assertEquals(32, a.get("OAuthAccessToken").length());
    assertNotEquals(a.get("OAuthAccessToken"), b.get("OAuthAccessToken"));
    assertNotEquals(a.get("OAuthRefreshToken"), b.get("OAuthRefreshToken"));
    // The refresh token given is the one sent.
    Fixtures.Recorder rec = new Fixtures.Recorder(200, "application/json", "{\"access_token\":\"t\"}");
    // The '+' in "r+1" must go out as %2B, or the server would decode it as a space.
    exec(settings("2.0", rec.url()), sql, "r+1");
    rec.server.stop(0);
    // Only the start of the form is fixed; whatever follows the trailing & is not checked.
    assertTrue(rec.body, rec.body.startsWith("grant_type=refresh_token&refresh_token=r%2B1&"));
  }

  @Test
  public void tokenReachesTheWire() throws Exception {
    Fixtures.Recorder rec = new Fixtures.Recorder(200, "application/atomsvc+xml",
        "<service xmlns='http://www.w3.org/2007/app' xmlns:atom='http://www.w3.org/2005/Atom'><workspace>"
            + "<atom:title>Default</atom:title><collection href='People'><atom:title>People</atom:title></collection></workspace></service>");
    try {
      // Both versions use one Recorder; after each connection closes, header gives the
      // Authorization of the last request, the sys_tables fetch.
      for (String version : new String[] {"2.0", "1.0"}) {
        try (Connection c = Fixtures.connect("Url=" + rec.url() + ";OAuthVersion=" + version + ";OAuthClientId=cid;OAuthAccessToken=tok")) {
          assertEquals("People", Fixtures.rows(c.createStatement().executeQuery("SELECT * FROM sys_tables")).get(0).get("TableName"));
        }
        String h = rec.header("Authorization");
        // 2.0 sends a Bearer header. The 1.0 signature changes with nonce and timestamp, so there
        // only its presence and the quoted token are checked.
        if (version.equals("2.0")) assertEquals("Bearer tok", h);
        else assertTrue(h, h.startsWith("OAuth ") && h.contains("oauth_token=\"tok\"") && h.contains("oauth_signature=\""));
      }
    } finally {
      rec.server.stop(0);
    }
  }

  @Test
  public void hmacSha1Signature() throws Exception {
    AuthSettings a = new AuthSettings();
    a.version = "1.0";
    a.clientId = "ck";
    a.clientSecret = "cs";
    a.token = "tok";
    a.tokenSecret = "ts";
    a.signMethod = "HMAC-SHA1";
    // A fixed nonce and timestamp make the signature repeatable, so it can be compared as text.
    a.nonce = "n1";
    a.timestamp = "1700000000";
    // Base string (host lower-cased, port 80 dropped, query decoded with + as space, then sorted):
    // GET&http%3A%2F%2Fexample.com%2Fsvc%2FPeople&%2524top%3D2%26name%3Da%2520b%26oauth_consumer_key%3Dck
    // %26oauth_nonce%3Dn1%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D1700000000
    // %26oauth_token%3Dtok%26oauth_version%3D1.0 ; key cs&ts
    String h = AuthorizationBuilder.build(a, "GET", "http://Example.COM:80/svc/People?name=a+b&$top=2");
    // The signature is percent-encoded in the header, so its trailing '=' shows as %3D.
    assertTrue(h, h.contains("oauth_signature=\"ArjNrA8QteOyQ2fhUc6s6BfGW0c%3D\""));
  }
}
