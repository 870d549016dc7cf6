/*
 * Holds what AuthorizationBuilder.build needs to make an Authorization value, filled from the
 * operation context by from(). The nonce and timestamp are fixed when the object is made, so every
 * signature built from one instance uses the same nonce and time.
 */
package NorsaRa;

import java.util.Hashtable;
import java.util.UUID;

/** What an Authorization value is built from: the OAuth version, token, client and signature values. */
public class AuthSettings {
  /** "1.0" means OAuth 1.0; anything else OAuth 2.0. */
  public String version;
  public String token;
  public String tokenSecret;
  public String clientId;
  public String clientSecret;
  /** HMAC-SHA1 or PLAINTEXT. */
  public String signMethod;
  /**
   * The 32 hex digits of a random UUID with the dashes removed; each new instance gets its own.
   */
  public String nonce = UUID.randomUUID().toString().replace("-", "");
  /** Seconds since 1970. */
  public String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
  /** Extra oauth_* parameters to sign and send, e.g. oauth_callback, oauth_verifier (empty from from()). */
  public Hashtable<String, String> params = new Hashtable<String, String>();

  public static AuthSettings from(OperationContext context) throws ScriptException {
    AuthSettings a = new AuthSettings();
    a.version = context.get("OAuthVersion");
    a.token = context.get("token");
    a.tokenSecret = context.get("token_secret");
    a.clientId = context.get("OAuthClientId");
    a.clientSecret = context.get("OAuthClientSecret");
    // An absent or empty sign_method falls back to HMAC-SHA1.
    a.signMethod = TextHelper.isNullOrEmpty(context.get("sign_method")) ? "HMAC-SHA1" : context.get("sign_method");
    return a;
  }
}
