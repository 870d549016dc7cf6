/*
 * Implements the JDBC Driver entry point: loading the class registers an instance with
 * DriverManager, which then calls acceptsURL to choose this driver and connect to open a
 * connection. connect strips the URL prefix and lower-cases the caller's Properties keys. It then
 * fills a ConnectionSettings with each known setting, using the caller's value or a default, and
 * lets key/value pairs parsed from the URL overwrite them before validation and
 * ConnectionFactory.create. getPropertyInfo builds the same merged view without connecting and
 * returns it as a sorted DriverPropertyInfo array. The class keeps no mutable state; acceptsURL,
 * connect and getPropertyInfo share the three prefix constants.
 */
package cdata.jdbc.odata;

import NorsaRa.Localization;
import NorsaRa.DriverException;
import NorsaRa.ConnectionStringParser;
import NorsaRa.ConnectionFactory;
import NorsaRa.Licensing;
import NorsaRa.ConnectionSettings;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/** The JDBC Driver class for OData. The driver registers itself with the DriverManager
  * when the class is loaded.
  */

public class ODataDriver implements Driver {
  /**
   * The three accepted URL prefixes; URLs are lower-cased before they are matched against these,
   * so the constants must stay lower case.
   */
  private static final String rssbusUrlPrefix = "jdbc:rssbus:odata";
  private static final String cdataUrlPrefix = "jdbc:cdata:odata";
  private static final String plainUrlPrefix = "jdbc:odata";
  
  static {
	// Set before registering, so the language is already in place before any caller can reach this
	// driver through DriverManager.
	Localization.setLanguage("en");
	try {      
      // Registration failures are swallowed so that loading the class never fails; in that case
      // the driver simply does not appear in DriverManager.
      DriverManager.registerDriver(new ODataDriver());
    } catch (Exception e) {
    }
  }
  
  /**
   * Returns the result of Licensing.checkMachineKey, or an empty string when that call returns
   * null or throws, so callers never receive null.
   */
  public static String getRTK() {
	String rtk = null;
	try {
	  // A throwaway instance is created only to supply the class object.
	  rtk = Licensing.checkMachineKey(14, new ODataDriver().getClass(), new int[1]);
	} catch (Exception e) {}
	return (rtk == null) ? "" : rtk;
  } 
  
  /** Check if the driver understands the given URL
    * @param url
    * @return true if the driver understands the given URL, otherwise false
    */
  public boolean acceptsURL(String url) throws SQLException {
    if (url == null) return false;
    String u = url.toLowerCase();
    return u.startsWith(rssbusUrlPrefix) || u.startsWith(cdataUrlPrefix) || u.startsWith(plainUrlPrefix) && !u.startsWith("jdbc:odata:\\") && !u.startsWith("jdbc:odata://");
  }
  
  /** Obtain a connection 
    * @param url The connection string for the new connection
    * @return A Connection object representing the new JDBC connection
    */
  public Connection connect(String url) throws SQLException {
    // Delegates with an empty Properties, so only the URL and the built-in defaults supply values.
    return connect(url, new Properties());
  }
  
  /** Obtain a connection 
    * @param url The connection string for the new connection
    * @param props A set of connection properties for the new connection to use
    * @return A Connection object representing the new JDBC connection 
    */
  public Connection connect(String url, java.util.Properties props) throws SQLException{
    // Returning null for a URL this driver does not accept is the JDBC contract that lets
    // DriverManager try other registered drivers.
    if (!acceptsURL(url)) return null;

    String urlString = "";
    // Prefix length plus one skips the separator after the prefix; e.g. "jdbc:odata:Url=x;User=a"
    // gives "Url=x;User=a". When the URL is exactly a prefix, urlString stays empty and only props
    // and defaults apply. The prefix test ignores case, but the substring keeps the original case
    // of the values.
    if (url.toLowerCase().startsWith(rssbusUrlPrefix) && url.length() > rssbusUrlPrefix.length()) urlString = url.substring(rssbusUrlPrefix.length() + 1);
    else if (url.toLowerCase().startsWith(plainUrlPrefix) && url.length() > plainUrlPrefix.length()) urlString = url.substring(plainUrlPrefix.length() + 1);
    else if (url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length()) urlString = url.substring(cdataUrlPrefix.length() + 1); 
    
    ConnectionSettings info = null;
    try{
      // Any failure creating the settings object is rethrown as a DriverException that carries
      // only the message.
      info = new ConnectionSettings("JDBC Driver");
    }catch(Exception ex) { 
      throw new DriverException(ex.getMessage());
    }
    
    // Caller keys are normalized by dropping spaces and lower-casing, so "Auth Scheme" and
    // "AUTHSCHEME" both reach the authscheme lookup below. If two keys normalize to the same one,
    // whichever the iteration visits last wins.
    Properties lProps = new Properties();
    Iterator pIter = props.keySet().iterator();
    while (pIter.hasNext()) {
      String key = (String)pIter.next(); 
      lProps.put(key.replace(" ", "").toLowerCase(), props.get(key));
    }
    
    try{
      // The raw URL, prefix included, is kept alongside the parsed settings.
      info.url = url;
      // Each known setting gets the normalized caller value, or the default in the second
      // argument, so it receives a value even when neither props nor the URL names it.
      info.set("AuthScheme",lProps.getProperty("authscheme","NONE"));
      info.set("AutoCache",lProps.getProperty("autocache","false"));
      info.set("CacheConnection",lProps.getProperty("cacheconnection",""));
      info.set("CacheDriver",lProps.getProperty("cachedriver",""));
      info.set("CacheLocation",lProps.getProperty("cachelocation",""));
      info.set("CacheMetadata",lProps.getProperty("cachemetadata","false"));
      info.set("ContinueOnError",lProps.getProperty("continueonerror","False"));
      info.set("CustomHeaders",lProps.getProperty("customheaders",""));
      info.set("CustomUrlParams",lProps.getProperty("customurlparams",""));
      info.set("DataFormat",lProps.getProperty("dataformat",""));
      info.set("FirewallPassword",lProps.getProperty("firewallpassword",""));
      info.set("FirewallPort",lProps.getProperty("firewallport",""));
      info.set("FirewallServer",lProps.getProperty("firewallserver",""));
      info.set("FirewallType",lProps.getProperty("firewalltype","NONE"));
      info.set("FirewallUser",lProps.getProperty("firewalluser",""));
      info.set("InitiateOAuth",lProps.getProperty("initiateoauth","OFF"));
      info.set("KerberosSPN",lProps.getProperty("kerberosspn",""));
      info.set("Location",lProps.getProperty("location",""));
      info.set("Logfile",lProps.getProperty("logfile",""));
      info.set("MaxLogFileSize",lProps.getProperty("maxlogfilesize",""));
      info.set("OAuthAccessToken",lProps.getProperty("oauthaccesstoken",""));
      info.set("OAuthAccessTokenSecret",lProps.getProperty("oauthaccesstokensecret",""));
      info.set("OAuthAccessTokenURL",lProps.getProperty("oauthaccesstokenurl",""));
      info.set("OAuthAuthorizationURL",lProps.getProperty("oauthauthorizationurl",""));
      info.set("OAuthCallbackURL",lProps.getProperty("oauthcallbackurl",""));
      info.set("OAuthClientId",lProps.getProperty("oauthclientid",""));
      info.set("OAuthClientSecret",lProps.getProperty("oauthclientsecret",""));
      info.set("OAuthParams",lProps.getProperty("oauthparams",""));
      info.set("OAuthRequestTokenURL",lProps.getProperty("oauthrequesttokenurl",""));
      // The default here is a Windows-style path containing %APPDATA%, passed on as written
      // without expansion in this method.
      info.set("OAuthSettingsLocation",lProps.getProperty("oauthsettingslocation","%APPDATA%\\CData\\OData Data Provider\\OAuthSettings.txt"));
      info.set("OAuthVersion",lProps.getProperty("oauthversion",""));
      info.set("ODataVersion",lProps.getProperty("odataversion","AUTO"));
      info.set("Offline",lProps.getProperty("offline","false"));
      info.set("Other",lProps.getProperty("other",""));
      info.set("Password",lProps.getProperty("password",""));
      info.set("ProxyAuthScheme",lProps.getProperty("proxyauthscheme",""));
      info.set("ProxyAutoDetect",lProps.getProperty("proxyautodetect","True"));
      info.set("ProxyPassword",lProps.getProperty("proxypassword",""));
      info.set("ProxyPort",lProps.getProperty("proxyport",""));
      info.set("ProxyServer",lProps.getProperty("proxyserver",""));
      info.set("ProxySSLType",lProps.getProperty("proxyssltype",""));
      info.set("ProxyUser",lProps.getProperty("proxyuser",""));
      info.set("PseudoColumns",lProps.getProperty("pseudocolumns",""));
      info.set("QueryCache",lProps.getProperty("querycache",""));
      info.set("Readonly",lProps.getProperty("readonly","false"));
      info.set("RTK",lProps.getProperty("rtk",""));
      info.set("SSLCert",lProps.getProperty("sslcert",""));
      info.set("Tables",lProps.getProperty("tables",""));
      info.set("Timeout",lProps.getProperty("timeout","60"));
      info.set("Url",lProps.getProperty("url",""));
      info.set("UseEtags",lProps.getProperty("useetags","True"));
      info.set("UseIdUrl",lProps.getProperty("useidurl","True"));
      info.set("User",lProps.getProperty("user",""));
      info.set("Verbosity",lProps.getProperty("verbosity","1"));

      // Properties given in the URL override those passed in props
      Hashtable cParts = ConnectionStringParser.parse(urlString);  
      // Each URL pair overwrites the value set above. Keys lose their spaces but are not
      // lower-cased, and values are trimmed; e.g. " Timeout "=" 30 " sets Timeout to "30".
      Enumeration iter = cParts.keys();

      while (iter.hasMoreElements()) {
        String key = (String)iter.nextElement();
        String value = (String)cParts.get(key);
        value = value.trim();
        info.set(key.replace(" ", ""), value);
      }
      // Validation runs only after every source is merged, so it checks the final values.
      info.validate();    
      return ConnectionFactory.create(info);
    }catch(Exception ex){
      // A failure in parsing, setting, validation or connection creation surfaces as a
      // DriverException holding only the message; the original exception is not attached as its
      // cause.
      throw new DriverException(ex.getMessage());
    }
  }
  
  /** Get the driver's major version
    * @return The major version of the driver
    */
  public int getMajorVersion() { 
    // Both the major and the minor version are reported as 0.
    return 0;
  }
  
  /** Get the driver's minor version
    * @return The minor version of the driver
    */
  public int getMinorVersion() { 
    return 0;
  }  
  
  /** Retrieve information about what properties are supported for the connection string
    * @param url The url to the data source
    * @param props The current set of properties (if any) provided by the user
    * @return A list of DriverPropertyInfo objects describing each supported property.
    */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException {
    // A null props is treated as empty so that the default lookups below still work.
    if (props == null) props = new Properties();
    String urlString = "";
    // Same prefix stripping as in connect, including the one-character separator skip.
    if (url.toLowerCase().startsWith(rssbusUrlPrefix) && url.length() > rssbusUrlPrefix.length()) urlString = url.substring(rssbusUrlPrefix.length() + 1);
    else if (url.toLowerCase().startsWith(plainUrlPrefix) && url.length() > plainUrlPrefix.length()) urlString = url.substring(plainUrlPrefix.length() + 1);
    else if (url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length()) urlString = url.substring(cdataUrlPrefix.length() + 1); 
    Hashtable cParts = new Hashtable();
    // This check is case-sensitive, unlike the one above, so a URL with an upper-case prefix
    // contributes no URL properties here.
    if (url != null && (url.startsWith(plainUrlPrefix) || url.startsWith(rssbusUrlPrefix) || url.startsWith(cdataUrlPrefix))){
      try{
        // A parse failure is rethrown as a DriverException carrying only the message.
        cParts = ConnectionStringParser.parse(urlString);
      }catch(Exception ex){
        throw new DriverException(ex.getMessage());
      }
    }
    
    // URL keys are copied with spaces removed and values trimmed, as connect treats them, and
    // lower-cased so that the defaults below find them.
    Hashtable propertyValues = new Hashtable();
    Enumeration iter = cParts.keys();
    
    while (iter.hasMoreElements()) {
      String key = (String)iter.nextElement();
      String value = (String)cParts.get(key);
      value = value.trim();
      propertyValues.put(key.replace(" ", "").toLowerCase(), value);
    }

    {
      // For each known setting, a value already taken from the URL is kept. Otherwise the value
      // comes from props, looked up only by its lower-case, spaceless key, because props is not
      // normalized here as it is in connect. Failing that, the default is used. E.g. with URL
      // "Timeout=30" and props timeout=90, timeout is "30"; with neither, it is "60".
      String c = "AuthScheme";
      String v = props.getProperty("authscheme","NONE");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "AutoCache";
      String v = props.getProperty("autocache","false");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "CacheConnection";
      String v = props.getProperty("cacheconnection","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "CacheDriver";
      String v = props.getProperty("cachedriver","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "CacheLocation";
      String v = props.getProperty("cachelocation","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "CacheMetadata";
      String v = props.getProperty("cachemetadata","false");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "ContinueOnError";
      String v = props.getProperty("continueonerror","False");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "CustomHeaders";
      String v = props.getProperty("customheaders","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "CustomUrlParams";
      String v = props.getProperty("customurlparams","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "DataFormat";
      String v = props.getProperty("dataformat","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "FirewallPassword";
      String v = props.getProperty("firewallpassword","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "FirewallPort";
      String v = props.getProperty("firewallport","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "FirewallServer";
      String v = props.getProperty("firewallserver","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "FirewallType";
      String v = props.getProperty("firewalltype","NONE");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "FirewallUser";
      String v = props.getProperty("firewalluser","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "InitiateOAuth";
      String v = props.getProperty("initiateoauth","OFF");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "KerberosSPN";
      String v = props.getProperty("kerberosspn","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Location";
      String v = props.getProperty("location","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Logfile";
      String v = props.getProperty("logfile","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "MaxLogFileSize";
      String v = props.getProperty("maxlogfilesize","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthAccessToken";
      String v = props.getProperty("oauthaccesstoken","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthAccessTokenSecret";
      String v = props.getProperty("oauthaccesstokensecret","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthAccessTokenURL";
      String v = props.getProperty("oauthaccesstokenurl","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthAuthorizationURL";
      String v = props.getProperty("oauthauthorizationurl","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthCallbackURL";
      String v = props.getProperty("oauthcallbackurl","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthClientId";
      String v = props.getProperty("oauthclientid","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthClientSecret";
      String v = props.getProperty("oauthclientsecret","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthParams";
      String v = props.getProperty("oauthparams","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthRequestTokenURL";
      String v = props.getProperty("oauthrequesttokenurl","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthSettingsLocation";
      String v = props.getProperty("oauthsettingslocation","%APPDATA%\\CData\\OData Data Provider\\OAuthSettings.txt");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "OAuthVersion";
      String v = props.getProperty("oauthversion","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "ODataVersion";
      String v = props.getProperty("odataversion","AUTO");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Offline";
      String v = props.getProperty("offline","false");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Other";
      String v = props.getProperty("other","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Password";
      String v = props.getProperty("password","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "ProxyAuthScheme";
      String v = props.getProperty("proxyauthscheme","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "ProxyAutoDetect";
      String v = props.getProperty("proxyautodetect","True");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "ProxyPassword";
      String v = props.getProperty("proxypassword","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "ProxyPort";
      String v = props.getProperty("proxyport","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "ProxyServer";
      String v = props.getProperty("proxyserver","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "ProxySSLType";
      String v = props.getProperty("proxyssltype","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "ProxyUser";
      String v = props.getProperty("proxyuser","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "PseudoColumns";
      String v = props.getProperty("pseudocolumns","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "QueryCache";
      String v = props.getProperty("querycache","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Readonly";
      String v = props.getProperty("readonly","false");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "RTK";
      String v = props.getProperty("rtk","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "SSLCert";
      String v = props.getProperty("sslcert","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Tables";
      String v = props.getProperty("tables","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Timeout";
      String v = props.getProperty("timeout","60");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Url";
      String v = props.getProperty("url","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "UseEtags";
      String v = props.getProperty("useetags","True");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "UseIdUrl";
      String v = props.getProperty("useidurl","True");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "User";
      String v = props.getProperty("user","");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }
    {
      String c = "Verbosity";
      // Last default. Any URL key outside this list was already copied above and is kept as well.
      String v = props.getProperty("verbosity","1");
      if (!propertyValues.containsKey(c.toLowerCase())) propertyValues.put(c.toLowerCase(),v);
    }

    // Keys are already lower case. They are sorted so the array comes back in alphabetical order,
    // e.g. authscheme, autocache, cacheconnection.
    List cList = new ArrayList();
    Enumeration iter2 = propertyValues.keys();
    while (iter2.hasMoreElements()) {
      cList.add(((String)iter2.nextElement()).toLowerCase());
    }
    Collections.sort(cList);

    List infoList = new ArrayList();
    for (int i = 0; i < cList.size(); i++) {
      String pName = (String)cList.get(i);
      String pVal = (String)propertyValues.get(pName);
      // Only the user and password entries get one trailing space appended to their names, e.g.
      // "user "; their values are unchanged.
      if (pName.equalsIgnoreCase("user")) pName += " ";
      else if (pName.equalsIgnoreCase("password")) pName += " ";
      infoList.add(makePropertyInfo(pName,pVal));
    }
    // One entry per merged key: every listed setting plus any extra key that came from the URL.
    return (DriverPropertyInfo[])infoList.toArray(new DriverPropertyInfo[0]);
  }
  
  private DriverPropertyInfo makePropertyInfo(String name, String value) {
    // The constructor's value argument is null and the value is assigned just after; description
    // and choices stay null and required stays false.
    DriverPropertyInfo info = new DriverPropertyInfo(name, null);
    
    info.value = value;
    return info;
  }
  
  /** Does the driver support compliant SQL
    * @return True if the driver supports full compliant SQL, otherwise False.
    */
  public boolean jdbcCompliant() { 
    // Reports the driver as not JDBC-compliant.
    return false;
  }

  /** The driver logs through the Logfile setting, not java.util.logging.
    * @throws SQLFeatureNotSupportedException always
    */
  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
    throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
  }
}
