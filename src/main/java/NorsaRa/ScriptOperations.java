/*
 * Carries out each operation a script names. run copies the inputs into a fresh OperationContext,
 * picks a case by the lower-cased name, and returns the rows the context emitted; search and
 * insert rows are renamed to plain columns. Most cases build an ODataService through service,
 * which adds the OAuth token and the format and version settings. Insert and update first load the
 * table's metadata in a separate context so that each column gets a type. The OAuth cases build
 * authorization URLs and fetch tokens with RequestClient. They sign 1.0 requests and post form
 * bodies for 2.0 grants, and emit one row each, as the CSRF case does.
 */
package NorsaRa;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The operations the scripts call, each on an OperationContext and ODataService. */
public class ScriptOperations {
  /**
   * Pairs of names: each even entry is a search input whose value is copied to the odd entry after
   * it, so QueryOptions becomes customqueryoptions.
   */
  private static final String[] RENAMES = {"QueryOptions", "customqueryoptions", "InlineColumns", "expand",
      "InlineData", "data", "DirectUrl", "directurl"};

  public static List<Map<String, String>> run(String op, Map<String, String> input, ConnectionSettings settings) throws ScriptException {
    OperationContext ctx = new OperationContext(settings);
    String name = op.toLowerCase();
    // Operation names are matched without regard to case.
    boolean write = name.equals("odataadoexecuteinsert") || name.equals("odataadoexecuteupdate");
    // The columns of an insert or update reach the service only as properties.
    for (Map.Entry<String, String> e : input.entrySet())
      if (!write || e.getKey().equalsIgnoreCase("Table") || e.getKey().equalsIgnoreCase("Id"))
        ctx.set(e.getKey(), e.getValue());
    switch (name) {
      case "odataadotestconnection", "odataadolistentities" -> service(ctx).readEntity();
      case "odataadogetcolumns" -> {
        ctx.set("entityset", ctx.get("TableName"));
        service(ctx).loadMetadata(false);
      }
      case "odataadoexecutesearch" -> {
        ctx.set("entityset", ctx.get("Table"));
        for (int i = 0; i < RENAMES.length; i += 2)
          if (ctx.count(RENAMES[i]) > 0) ctx.set(RENAMES[i + 1], ctx.get(RENAMES[i]));
        service(ctx).executeQuery(ctx.get("url"), "search", "GET");
        return mapped(ctx.getOutputs());
      }
      case "odataadoexecuteinsert" -> {
        columns(ctx, input, false);
        service(ctx).insertEntity("POST");
        return mapped(ctx.getOutputs());
      }
      case "odataadoexecuteupdate" -> {
        columns(ctx, input, true);
        service(ctx).updateEntity(null);
      }
      case "odataadoexecutedelete" -> service(ctx).deleteEntity(null);
      case "odataadoexecuteoperation" -> operation(ctx);
      case "odataadogetsapcsrftoken" -> csrfToken(ctx);
      case "odataadogetoauthauthorizationurl" -> authorizationUrl(ctx, input);
      case "odataadogetoauthaccesstoken" -> accessToken(ctx, input);
      default -> throw new ScriptException("Unknown operation " + op + ".");
    }
    // Cases without their own return give back the rows exactly as the service emitted them, with
    // the service's key names.
    return ctx.getOutputs();
  }

  /** The service for the context, with the token and the DataFormat and ODataVersion settings. */
  private static ODataService service(OperationContext ctx) throws ScriptException {
    ConnectionSettings s = ctx.getSettings();
    // Token inputs from the script win, and the settings fill in only absent ones; once set, even
    // an empty setting counts as present.
    if (ctx.count("token") == 0) ctx.set("token", s.get("OAuthAccessToken"));
    if (ctx.count("token_secret") == 0) ctx.set("token_secret", s.get("OAuthAccessTokenSecret"));
    ODataService service = new ODataService(ctx);
    if (!s.get("DataFormat").isEmpty()) service.setFormat(s.get("DataFormat"));
    String version = s.get("ODataVersion");
    // An empty version and AUTO both leave the choice to the service.
    if (!version.isEmpty() && !version.equalsIgnoreCase("AUTO")) service.setVersion(version);
    return service;
  }

  /** Search and insert rows: Id for entry:id, plain names for properties:X. */
  private static List<Map<String, String>> mapped(List<Map<String, String>> rows) {
    List<Map<String, String>> result = new ArrayList<>();
    for (Map<String, String> row : rows) {
      Map<String, String> m = new LinkedHashMap<>();
      for (Map.Entry<String, String> e : row.entrySet()) {
        // substring(11) drops the 11 characters of "properties:", so properties:Name becomes Name.
        if (e.getKey().equals("entry:id")) m.put("Id", e.getValue());
        else if (e.getKey().startsWith("properties:")) m.put(e.getKey().substring(11), e.getValue());
      }
      // The entry's address wins over a property named Id: updates and deletes need it.
      if (row.containsKey("entry:id")) m.put("Id", row.get("entry:id"));
      result.add(m);
    }
    return result;
  }

  /** Adds each column input as a property typed by the metadata of the table. */
  private static void columns(OperationContext ctx, Map<String, String> input, boolean update) throws ScriptException {
    String table = ctx.get("Table");
    OperationContext meta = new OperationContext(ctx.getSettings());
    meta.set("entityset", table);
    // The metadata is loaded in its own context, so its rows never reach the outputs of ctx.
    service(meta).loadMetadata(true);
    List<Map<String, String>> rows = meta.getOutputs();
    for (Map.Entry<String, String> e : input.entrySet()) {
      String column = e.getKey();
      // On update, Id addresses the entity and is skipped; on insert, an Id input is looked up and
      // sent like any other column.
      if (column.equalsIgnoreCase("Table") || update && column.equalsIgnoreCase("Id")) continue;
      Map<String, String> row = null;
      // If several metadata rows match, the last one is kept.
      for (Map<String, String> r : rows) if (column.equalsIgnoreCase(r.get("ColumnName"))) row = r;
      if (row == null) throw new OperationException("Unknown column " + column + " in " + table);
      // The three lists grow in step, so index i of propertyname, propertyvalue and propertytype
      // describes the same column.
      ctx.add("propertyname", row.get("ColumnName"));
      ctx.add("propertyvalue", e.getValue());
      ctx.add("propertytype", row.get("other:DataSourceDataType"));
    }
    ctx.set("entityset", table);
    // entityname and schemanamespace come from the first metadata row; with no rows they stay
    // unset.
    if (!rows.isEmpty()) {
      ctx.set("entityname", rows.get(0).get("entityname"));
      ctx.set("schemanamespace", rows.get(0).get("schemanamespace"));
    }
  }

  /** The association and search operations, chosen by operationname. */
  private static void operation(OperationContext ctx) throws ScriptException {
    ODataService service = service(ctx);
    String name = ctx.get("operationname"), source = ctx.get("SourceId"), dest = ctx.get("DestinationId");
    // DestinationTable is used unless empty, else DestinationEntitySet.
    String set = first(ctx.get("DestinationTable"), ctx.get("DestinationEntitySet"));
    switch (name.toLowerCase()) {
      case "odatacreateassociation" -> service.addLink(source, dest, set);
      case "odatalistassociations" -> service.deleteLink(source, set);
      case "odataremoveassociation" -> {
        // The link address is the source, a slash if it lacks one, "$links/" and the last path
        // segment of the destination; source "Orders(1)" and destination "Items(5)" give
        // "Orders(1)/$links/Items(5)".
        ctx.set("id", source + (source.endsWith("/") ? "" : "/") + "$links/" + dest.substring(dest.lastIndexOf('/') + 1));
        service.deleteEntity(null);
      }
      case "odatasearch" -> {
        // For urltype direct the url is also passed as directurl.
        if (ctx.get("urltype").equalsIgnoreCase("direct")) ctx.set("directurl", ctx.get("url"));
        service.executeQuery(ctx.get("url"), "search", "GET");
      }
      default -> throw new OperationException("Unknown operation name " + name + ".");
    }
  }

  /** Asks the service for a CSRF token with the token header set to Fetch. */
  private static void csrfToken(OperationContext ctx) throws ScriptException {
    RequestClient client = new RequestClient(ctx.getSettings());
    // The header name defaults to x-csrf-token when TokenHeader is empty.
    String header = first(ctx.get("TokenHeader"), "x-csrf-token");
    client.addHeader(header, "Fetch");
    client.setUrl(ctx.get("URL"));
    client.send();
    Hashtable headers = client.getResponseHeaders();
    List<String> cookies = new ArrayList<>();
    // The merged Set-Cookie value is split only at a comma followed by a name=, so commas inside
    // an Expires value stay. Each cookie keeps its name=value before the first semicolon, and
    // "a=1; Path=/, b=2" gives a=1 and b=2.
    for (String cookie : ((String) headers.getOrDefault("set-cookie", "")).split(",\\s*(?=[^;,=\\s]+=)"))
      if (!cookie.isBlank()) cookies.add(cookie.split(";")[0].trim());
    ctx.put("Success", "true");
    // Response header names are stored in lower case, so the header name is lowered before the
    // lookup.
    ctx.put("CSRFToken", (String) headers.getOrDefault(header.toLowerCase(), ""));
    ctx.put("Cookie", String.join("; ", cookies));
    ctx.emit();
  }

  private static void authorizationUrl(OperationContext ctx, Map<String, String> input) throws ScriptException {
    AuthSettings auth = AuthSettings.from(ctx);
    String callback = first(ctx.get("CallbackURL"), ctx.get("OAuthCallbackURL")), url = ctx.get("OAuthAuthorizationURL");
    // Parameters are appended with & when the URL already has a query, else with ?.
    url += url.contains("?") ? "&" : "?";
    if (auth.version.equals("1.0")) {
      // For OAuth 1.0 the token and secret are cleared and oauth_callback is set before signedPost
      // builds the Authorization header from auth.
      auth.token = "";
      auth.tokenSecret = "";
      auth.params.put("oauth_callback", callback);
      // The reply is form-encoded, and form renames oauth_token and oauth_token_secret to token
      // and token_secret.
      Map<String, String> reply = form(signedPost(ctx, auth, ctx.get("OAuthRequestTokenURL"), extras(ctx, input)));
      String token = reply.getOrDefault("token", "");
      ctx.put("URL", url + "oauth_token=" + encode(token));
      ctx.put("token", token);
      ctx.put("token_secret", reply.getOrDefault("token_secret", ""));
    } else {
      // For OAuth 2.0 the URL is built locally without a request; extras already start with &.
      ctx.put("URL", url + "client_id=" + encode(auth.clientId) + "&redirect_uri=" + encode(callback)
          + "&response_type=code" + extras(ctx, input));
    }
    ctx.emit();
  }

  private static void accessToken(OperationContext ctx, Map<String, String> input) throws ScriptException {
    AuthSettings auth = AuthSettings.from(ctx);
    String extra = extras(ctx, input);
    if (auth.version.equals("1.0")) {
      auth.token = ctx.get("AuthToken");
      auth.tokenSecret = ctx.get("AuthSecret");
      auth.params.put("oauth_verifier", ctx.get("Verifier"));
      for (Map.Entry<String, String> e : form(signedPost(ctx, auth, ctx.get("OAuthAccessTokenURL"), extra)).entrySet())
        ctx.put(e.getKey(), e.getValue());
    } else {
      // Grant_Type defaults to Code and is matched without regard to case.
      String body = switch (first(ctx.get("Grant_Type"), "Code").toLowerCase()) {
        case "code" -> "grant_type=authorization_code&code=" + encode(ctx.get("Verifier")) + "&redirect_uri="
            + encode(first(ctx.get("CallbackURL"), ctx.get("OAuthCallbackURL")));
        case "password" -> "grant_type=password&username=" + encode(ctx.get("User")) + "&password=" + encode(ctx.get("Password"));
        case "client" -> "grant_type=client_credentials";
        case "refresh" -> "grant_type=refresh_token&refresh_token=" + encode(ctx.get("refresh_token"));
        default -> throw new OperationException("Unknown grant type " + ctx.get("Grant_Type") + ".");
      };
      RequestClient client = new RequestClient(ctx.getSettings());
      client.setContentType("application/x-www-form-urlencoded");
      client.setPostData(body + "&client_id=" + encode(auth.clientId) + "&client_secret=" + encode(auth.clientSecret) + extra);
      String reply = client.post(ctx.get("OAuthAccessTokenURL"));
      try {
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(reply).getAsJsonObject().entrySet()) {
          JsonElement v = e.getValue();
          // access_token is renamed to token, other keys are kept, and non-primitive values are
          // stored as their JSON text.
          ctx.put(e.getKey().equals("access_token") ? "token" : e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
      } catch (RuntimeException ex) {
        throw new OperationException("The token reply is not a JSON object: " + reply);
      }
    }
    ctx.emit();
  }

  /** The OAuthParams setting and the Param:name inputs, each as "&name=value". */
  private static String extras(OperationContext ctx, Map<String, String> input) {
    StringBuilder b = new StringBuilder();
    // OAuthParams is appended as given, without encoding; Param: inputs have their name and value
    // encoded, so Param:scope with value read becomes &scope=read.
    if (!ctx.get("OAuthParams").isEmpty()) b.append('&').append(ctx.get("OAuthParams"));
    for (Map.Entry<String, String> e : input.entrySet())
      if (e.getKey().regionMatches(true, 0, "Param:", 0, 6))
        b.append('&').append(encode(e.getKey().substring(6))).append('=').append(encode(e.getValue()));
    return b.toString();
  }

  /** An OAuth 1.0 signed POST; the extra params go in the query, so they are signed. */
  private static String signedPost(OperationContext ctx, AuthSettings auth, String url, String extra) throws ScriptException {
    // extra starts with &; when the URL has no query the & is replaced by ?, so "&a=1" becomes
    // "?a=1".
    if (!extra.isEmpty()) url += url.contains("?") ? extra : "?" + extra.substring(1);
    RequestClient client = new RequestClient(ctx.getSettings());
    client.addHeader("Authorization", AuthorizationBuilder.build(auth, "POST", url));
    client.setContentType("application/x-www-form-urlencoded");
    client.setPostData("");
    return client.post(url);
  }

  /** A form reply, with oauth_token and oauth_token_secret named token and token_secret. */
  private static Map<String, String> form(String reply) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String pair : reply.trim().split("&")) {
      int eq = pair.indexOf('=');
      // Pairs without = or with an empty name are skipped.
      if (eq <= 0) continue;
      String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
      k = k.equals("oauth_token") ? "token" : k.equals("oauth_token_secret") ? "token_secret" : k;
      m.put(k, URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static String first(String a, String b) {
    // Only the empty string counts as missing.
    return a.isEmpty() ? b : a;
  }
}
