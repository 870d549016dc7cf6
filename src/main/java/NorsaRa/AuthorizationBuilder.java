/*
 * Produces the Authorization header value for one request. Any version other than "1.0" gets a
 * Bearer value made from the token alone. For OAuth 1.0, the oauth_* parameters are gathered in
 * name order and signed, either by HMAC-SHA1 over the signature base string or by using the key
 * itself for PLAINTEXT. They are then written out as an OAuth header. enc and dec do all
 * percent-encoding and decoding through ValueCodec with format 3.
 */
package NorsaRa;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Builds the Authorization header value: a Bearer token (OAuth 2.0) or an OAuth 1.0 signature. */
public class AuthorizationBuilder {
  public static String build(AuthSettings auth, String method, String url) throws ScriptException {
    // A null version also takes this branch, and the token is used exactly as given.
    if (!"1.0".equals(auth.version)) return "Bearer " + auth.token;
    // The TreeMap keeps the parameters sorted by name, which fixes their order in the header.
    // auth.params go in first, so the standard oauth_* values set below replace any entries with
    // the same name.
    Map<String, String> oauth = new TreeMap<String, String>(auth.params);
    oauth.put("oauth_consumer_key", auth.clientId);
    oauth.put("oauth_nonce", auth.nonce);
    oauth.put("oauth_signature_method", auth.signMethod);
    oauth.put("oauth_timestamp", auth.timestamp);
    // Without a token, the parameter is left out entirely rather than sent empty.
    if (!TextHelper.isNullOrEmpty(auth.token)) oauth.put("oauth_token", auth.token);
    oauth.put("oauth_version", "1.0");
    // The signing key is both secrets, each percent-encoded, joined by '&'; for example, secrets
    // cs and ts give "cs&ts".
    String key = enc(auth.clientSecret) + "&" + enc(auth.tokenSecret);
    String signature;
    // PLAINTEXT sends the key itself, so the method and url play no part in the signature.
    if (auth.signMethod.equalsIgnoreCase("PLAINTEXT")) {
      signature = key;
    } else if (auth.signMethod.equalsIgnoreCase("HMAC-SHA1")) {
      try {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The base string covers the method, the url and every parameter gathered so far;
        // oauth_signature is added only after signing.
        byte[] raw = mac.doFinal(baseString(method, url, oauth).getBytes(StandardCharsets.UTF_8));
        signature = Base64.getEncoder().encodeToString(raw);
      } catch (GeneralSecurityException e) {
        throw new ScriptException("Unable to sign the request: " + e.getMessage());
      }
    } else {
      throw new ScriptException("Unsupported OAuth signature method: " + auth.signMethod);
    }
    oauth.put("oauth_signature", signature);
    StringBuilder header = new StringBuilder("OAuth ");
    // header.length() > 6 holds once anything follows the 6 characters of "OAuth ", so ", " goes
    // before every pair but the first. Names and values are both encoded and quoted.
    for (Map.Entry<String, String> e : oauth.entrySet())
      header.append(header.length() > 6 ? ", " : "").append(enc(e.getKey())).append("=\"").append(enc(e.getValue())).append('"');
    return header.toString();
  }

  /** METHOD&enc(base url)&enc(sorted parameters), the url's query parameters included (RFC 5849 3.4.1). */
  private static String baseString(String method, String url, Map<String, String> oauth) throws ScriptException {
    URL u;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      throw new ScriptException("Invalid URL: " + url);
    }
    String scheme = u.getProtocol().toLowerCase();
    int port = u.getPort();
    boolean defaultPort = port < 0 || (port == 80 && scheme.equals("http")) || (port == 443 && scheme.equals("https"));
    String base = scheme + "://" + u.getHost().toLowerCase() + (defaultPort ? "" : ":" + port) + u.getPath();
    List<String[]> pairs = new ArrayList<String[]>();
    for (Map.Entry<String, String> e : oauth.entrySet())
      pairs.add(new String[] {enc(e.getKey()), enc(e.getValue())});
    // Query parameters are decoded and then encoded again, so a value written as a+b or a%20b
    // signs the same way, as a%20b. A part without '=' gets an empty value, and empty parts
    // between "&&" are skipped.
    if (!TextHelper.isNullOrEmpty(u.getQuery()))
      for (String p : TextHelper.splitOn(u.getQuery(), '&')) {
        int eq = p.indexOf('=');
        String k = eq < 0 ? p : p.substring(0, eq);
        String v = eq < 0 ? "" : p.substring(eq + 1);
        if (p.length() > 0) pairs.add(new String[] {enc(dec(k)), enc(dec(v))});
      }
    // Pairs are sorted by encoded name, then by encoded value, so repeated names are ordered by
    // their values.
    pairs.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
    StringBuilder params = new StringBuilder();
    for (String[] p : pairs) params.append(params.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
    // The method is upper-cased, and the base url and the joined parameter string are each encoded
    // once more, so the '&' and '=' inside them become %26 and %3D.
    return method.toUpperCase() + "&" + enc(base) + "&" + enc(params.toString());
  }

  /** RFC 3986 percent-encoding, as OAuth 1.0 requires. */
  private static String enc(String s) throws ScriptException {
    ValueCodec codec = new ValueCodec();
    codec.setFormat(3);
    codec.setDecodedData(s);
    codec.encode();
    return new String(codec.getEncodedData(), StandardCharsets.US_ASCII);
  }

  /** Form decoding of a query part: '+' is a space. */
  private static String dec(String s) throws ScriptException {
    ValueCodec codec = new ValueCodec();
    codec.setFormat(3);
    // '+' is turned into %20 before decoding, so the codec yields a space for it.
    codec.setEncodedData(s.replace("+", "%20"));
    codec.decode();
    return new String(codec.getDecodedData(), StandardCharsets.UTF_8);
  }
}
