/*
 * Holds a fixed catalogue of RSBScript XML documents, grouped under a source name and keyed by
 * upper-cased file-style names such as SYS_TABLES.RSD or SEARCH.RSB. A static initializer builds
 * the one group, "OData", when the class loads. Nothing else in the class writes to the shared
 * table, so after that it is only read. Callers get an instance through getDefault or forSource,
 * which point the instance's script map at the shared group for that source. They then look up
 * scripts by name without regard to case, test whether a script exists, or list the stored names.
 * An instance made for an unknown source keeps its own empty map, so every lookup on it returns
 * null.
 */
package NorsaRa;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An instance is a thin view over one group of the shared table. After forSource finds a group,
 * the instance's map is that same Hashtable object, not a copy, so every instance for one source
 * reads the same entries.
 */
public class ODataScriptSet {

  /**
   * Script tables keyed by upper-cased source name, filled by the static
   * block below.
   */
  private static Hashtable<String, Hashtable<String, String>> tables =
      new Hashtable<String, Hashtable<String, String>>();

  /**
   * Current scripts for this <code>ScriptSet</code>.
   */
  private Hashtable<String, String> scripts = new Hashtable<String, String>();


  // Adds every script to the Hashtable.
  static {
    // The group is registered in the shared table before it is filled. This works because the
    // table stores a reference, so scripts added below are still visible through it.
    // "OData".toUpperCase() yields "ODATA", the same key that forSource builds from "OData" or any
    // other casing of it.
    Hashtable<String, String> odata = new Hashtable<String, String>();
    tables.put("OData".toUpperCase(), odata);

    // Every key in this group is written fully upper-cased because getScript upper-cases the
    // requested name before the lookup, so a mixed-case key here could never be matched. This
    // script sets _input.prefix to "odata" and then hands _input to the odataadoTestConnection
    // operation.
    odata.put("SYS_CONNECT.RSD",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that you can use to test a connection.\">" + 
  "  </rsb:info>" + 
  "  " + 
  "  <rsb:set attr=\"_input.prefix\" value=\"odata\"/>" + 
  "  <rsb:call op=\"odataadoTestConnection\"  in=\"_input\">" + 
  "  </rsb:call>" +
  "</rsb:script>");

    // One document holds four method-specific sub-scripts: GET runs odataadoExecuteSearch, MERGE
    // runs odataadoExecuteUpdate, POST runs odataadoExecuteInsert and DELETE runs
    // odataadoExecuteDelete. Each sub-script passes _input to its operation and pushes every item
    // the operation produces. The info block declares Table as the only required input and Id as
    // the key attribute.
    odata.put("SYS_DATA.RSD",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified OData service. Normally you do not use this table directly. It is used when you access data from custom lists.\">" + 
  "    <attr name=\"Id\" desc=\"Name of the item being passed in.\" key=\"true\" />" + 
  "    <input name=\"*\" desc=\"Input varies depending on the table.\" />" + 
  "    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />" + 
  "    <input name=\"Filter\" desc=\"An optional custom filter that can be used instead of the one generated from the query.\"/>" + 
  "    <input name=\"QueryOptions\" desc=\"\"/>" + 
  "    <input name=\"InlineColumns\" desc=\"In-line columns to return. In-line columns are entities associated with the row.\"/>" + 
  "    <input name=\"InlineData\" desc=\"The content of the in-line data. If this parameter is set, the product will parse this data instead of getting data from the source.\"/>" + 
  "    <input name=\"DirectUrl\" desc=\"A direct URL to get data from. Overrides all other inputs other than InlineData and gets data from this URL.\"/>" + 
  "  </rsb:info>" + 
  "  <rsb:script method=\"GET\">" + 
  "    <rsb:call op=\"odataadoExecuteSearch\" in=\"_input\">" + 
  "      <rsb:push/>" + 
  "    </rsb:call>" + 
  "  </rsb:script>" + 
  "  <rsb:script method=\"MERGE\">" + 
  "    <rsb:call op=\"odataadoExecuteUpdate\" input=\"_input\">" + 
  "      <rsb:push />" + 
  "    </rsb:call>" + 
  "  </rsb:script>" + 
  "  <rsb:script method=\"POST\">" + 
  "    <rsb:call op=\"odataadoExecuteInsert\" input=\"_input\">" + 
  "     <rsb:push />" + 
  "    </rsb:call>" + 
  "  </rsb:script>" + 
  "  <rsb:script method=\"DELETE\">" + 
  "    <rsb:call op=\"odataadoExecuteDelete\" input=\"_input\">" + 
  "      <rsb:push />" + 
  "    </rsb:call>  " + 
  "  </rsb:script>" +
  "</rsb:script>");

    // Copies the requested TableName into global and calls odataadoGetColumns with that scope,
    // naming each result item column. Before a column is pushed, it is checked: when its
    // other:DataSourceDataType equals Edm.Time, its SystemDataType is overwritten with "time". All
    // other columns are pushed with the type the operation gave them.
    odata.put("SYS_TABLECOLUMNS.RSD",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"sys_tablecolumns\" description=\"This script lists the table columns.\">  " + 
  "    <attr name=\"ColumnName\" desc=\"The name of the column.\" />" + 
  "    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />" + 
  "    <attr name=\"SystemDataType\" desc=\"The data type of the column.\" />" + 
  "    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />" + 
  "    <attr name=\"Description\" desc=\"The description of the column.\" />" + 
  "    <input name=\"TableName\" desc=\"The name of the table to describe.\" />" + 
  "  </rsb:info>" + 
  "  <rsb:set attr=\"global.TableName\" value=\"[_input.TableName]\" />" + 
  "  <rsb:call op=\"odataadoGetColumns\" in=\"global\" output=\"column\" >" + 
  "    <rsb:equals attr=\"column.other:DataSourceDataType\" value=\"Edm.Time\">" + 
  "      <rsb:set attr=\"column.SystemDataType\" value=\"time\"/>" + 
  "    </rsb:equals>" + 
  "    <rsb:push item=column />" + 
  "  </rsb:call>" +
  "</rsb:script>");

    // Two paths produce table rows. If the connection has a Tables attribute, that value is split
    // on commas and one row is pushed per entry, with only TableName set. For example,
    // "Customers,Orders" gives two rows. Otherwise odataadoListEntities is called, and its name,
    // href and kind values become TableName, TableHref and TableKind on each pushed row.
    odata.put("SYS_TABLES.RSD",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"sys_tables\" description=\"This lists the available tables.\">" + 
  "  <attr name=\"Id\" />" + 
  "  <attr name=\"SchemaName\" />" + 
  "  <attr name=\"CatalogName\" />" + 
  "  <attr name=\"Type\" />" + 
  "  <attr name=\"TableName\" desc=\"The name of the table.\" />" + 
  "  </rsb:info>" + 
  "  " + 
  "  <rsb:check attr=\"_connection.Tables\">" + 
  "    <rsb:enum list=\"[_connection.Tables]\" sep=\",\">" + 
  "      <rsb:set attr=\"table.TableName\" value=\"[_value]\" />" + 
  "      <rsb:push item=\"table\" />" + 
  "    </rsb:enum>" + 
  "    <rsb:else>" + 
  "      <rsb:call op=\"odataadoListEntities\"  in=\"_input\">" + 
  "        <rsb:set attr=\"table.TableName\" value=\"[name]\" />" + 
  "        <rsb:set attr=\"table.TableHref\" value=\"[href]\" />" + 
  "        <rsb:set attr=\"table.TableKind\" value=\"[kind]\" />" + 
  "        <rsb:push item=\"table\" />" + 
  "      </rsb:call>" + 
  "    </rsb:else>" + 
  "  </rsb:check>" + 
  "</rsb:script>");

    // This document contains only an info block declaring a TableName attribute. It has no call or
    // push step.
    odata.put("SYS_VIEWS.RSD",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"sys_views\" description=\"This lists the views (called TableName) available.\">" + 
  "    <attr name=\"TableName\" desc=\"The name of the table.\" />" + 
  "  </rsb:info>" +
  "</rsb:script>");

    // SourceTable and DestinationTable are copied into SourceEntitySet and DestinationEntitySet
    // only when the caller supplied them. Next, operationname is set to odataCreateAssociation and
    // the generic odataadoExecuteOperation is run on _input. Each resulting out item is pushed
    // unchanged.
    odata.put("CREATEASSOCIATION.RSB",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"CreateAssociation\" description=\"Creates an association between two entities. This will only work for tables that have in-line columns.\">" + 
  "    <input name=\"SourceId\" description=\"The Id of the entity you are listing associations for.\" required=\"true\"/>" + 
  "\t\t<input name=\"DestinationId\" description=\"The Id of the entity you are associating with the SourceId.\" required=\"true\"/>" + 
  "    <input name=\"SourceTable\" description=\"The table where the SourceId is listed. For example, if the SourceId was from a table called Customers, enter: Customers.\" />" + 
  "    <input name=\"DestinationTable\" description=\"The table where the DestinationId is listed. For example, if the DestinationId comes from a table called Orders, enter: Orders.\" required=\"true\"/>" + 
  "\t\t" + 
  "    <output name=\"*\" description=\"Output will vary for each entity.\"/>" + 
  "  </rsb:info>" + 
  "\t\t<rsb:check attr=_input.SourceTable>" + 
  "    <rsb:set attr=_input.SourceEntitySet  value=\"[_input.SourceTable]\" />" + 
  "\t</rsb:check>" + 
  "\t<rsb:check attr=_input.DestinationTable>" + 
  "    <rsb:set attr=_input.DestinationEntitySet  value=\"[_input.DestinationTable]\" />" + 
  "\t</rsb:check>" + 
  "    <rsb:set attr=\"_input.operationname\" value=\"odataCreateAssociation\"/>" + 
  "\t  <rsb:call op=\"odataadoExecuteOperation\" input=_input output=\"out\">" + 
  "    <rsb:push item=out />" + 
  "  </rsb:call>" +
  "</rsb:script>");

    // Calls odataadoGetOAuthAccessToken and renames its raw fields on every output item. The token
    // becomes OAuthAccessToken and token_secret becomes OAuthAccessTokenSecret, each defaulting to
    // an empty string when absent. The original token and token_secret attributes are then unset,
    // so only the renamed ones are pushed.
    odata.put("GETOAUTHACCESSTOKEN.RSB",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "\t<rsb:info title=\"GetOAuthAccessToken\" description=\"Gets the auth token used to authenticate to the service.\">" + 
  "\t\t<input name=\"AuthMode\"           description=\"The type of authentication you are attempting. Use App for a Windows application, or Web for Web-based applications.\" default=\"APP\" />" + 
  " " + 
  "    <input name=\"Verifier\"           description=\"A verifier returned by the service that must be input to return the access token. Needed only when using the Web auth mode. Obtained by navigating to the URL returned in GetOAuthAuthorizationUrl.\" />" + 
  " " + 
  "    <input name=\"CallbackUrl\"        description=\"The URL the user will be redirected to after authorizing your application.\"  default=\"http://127.0.0.1/\" />" + 
  " " + 
  "    <input name=\"Other_Options\"      description=\"Other options to control behavior of OAuth.\" />" + 
  " " + 
  "    <!-- v1 -->" + 
  "    <input name=\"Cert\"               description=\"Path for a personal certificate .pfx file. Only available for OAuth 1.0.\" />" + 
  " " + 
  "    <input name=\"Cert_Password\"      description=\"Personal certificate password. Only available for OAuth 1.0.\" />" + 
  " " + 
  "    <input name=\"AuthToken\"          description=\"The request token returned by navigating to the URL returned by OAuthGetUserAuthorizationURL. Available only for OAuth 1.0.\" />" + 
  " " + 
  "    <input name=\"AuthSecret\"         description=\"The request secret key returned by OAuthGetUserAuthorizationURL. Available only for OAuth 1.0.\" />" + 
  " " + 
  "    <input name=\"Sign_Method\"        description=\"The signature method used to calculate the signature for OAuth 1.0.\" values=\"HMAC-SHA1,PLAINTEXT\"  default=\"HMAC-SHA1\"/>" + 
  "" + 
  "    <!-- end v1 -->" + 
  "" + 
  "    <input name=\"Grant_Type\"         description=\"Authorization grant type. Only available for OAuth 2.0.\" values=\"Code,Password,Client,Refresh\" default=\"Code\"/>" + 
  " " + 
  "    <input name=\"Post_Data\"          description=\"The post data to submit, if any.\" />" + 
  " " + 
  "    <input name=\"Param:*\"            description=\"Other parameters may be defined in the format 'param:paramname'.\" />" + 
  "" + 
  "         " + 
  "    <output name=\"OAuthAccessToken\"       description=\"The OAuth access token.\"/>" + 
  "    <output name=\"OAuthAccessTokenSecret\" description=\"The OAuth access token secret.\"/>" + 
  "    <output name=\"*\"                      description=\"Other outputs that may be returned by the data source.\"/>" + 
  "\t</rsb:info>" + 
  "\t\t" + 
  "\t<rsb:call op=\"odataadoGetOAuthAccessToken\" output=\"out\">" + 
  "\t  <rsb:set attr=\"out.OAuthAccessToken\" value=\"[out.token | def('')]\"/>" + 
  "    <rsb:set attr=\"out.OAuthAccessTokenSecret\" value=\"[out.token_secret | def('')]\"/>" + 
  "    <rsb:unset attr=\"out.token\"/>" + 
  "    <rsb:unset attr=\"out.token_secret\"/>" + 
  "    " + 
  "\t\t<rsb:push item=out />" + 
  "\t\t\t</rsb:call>" + 
  "\t</rsb:script>");

    // Follows the same renaming pattern as GETOAUTHACCESSTOKEN.RSB but calls
    // odataadoGetOAuthAuthorizationURL. Here token maps to AuthToken and token_secret maps to
    // AuthSecret, each with an empty-string default, and the raw fields are removed before the
    // push.
    odata.put("GETOAUTHAUTHORIZATIONURL.RSB",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "\t<rsb:info title=\"GetOAuthAuthorizationUrl\" description=\"Gets an authorization URL from the data source. The authorization URL can be used to generate a verifier required to obtain the OAuth token.\">" + 
  "" + 
  "    <input name=\"CallbackURL\"        description=\"The URL the user will be redirected to after authorizing your application.\"  default=\"http://127.0.0.1/\" />" + 
  " " + 
  "    <input name=\"Other_Options\"      description=\"Other options to control the behavior of OAuth.\" />" + 
  " " + 
  "    <!-- v1 -->" + 
  "    <input name=\"Cert\"               description=\"Path for a personal certificate .pfx file. Only available for OAuth 1.0.\" />" + 
  " " + 
  "    <input name=\"Cert_Password\"      description=\"Personal certificate password. Only available for OAuth 1.0.\" />" + 
  " " + 
  "    <input name=\"Sign_Method\"        description=\"The signature method used to calculate the signature for OAuth 1.0.\" values=\"HMAC-SHA1,PLAINTEXT\"  default=\"HMAC-SHA1\"/>" + 
  "" + 
  "    <!-- end v1 -->" + 
  "" + 
  "    <input name=\"Param:*\"            description=\"Other parameters may be defined in the format 'param:paramname'.\" />" + 
  "" + 
  "     " + 
  "    <output name=\"AuthToken\"    description=\"The authorization token, passed into the GetOAuthAccessToken stored procedure.\"/>" + 
  "    <output name=\"AuthSecret\"   description=\"The authorization secret token, passed into the GetOAuthAccessToken stored procedure.\"/>" + 
  "    <output name=\"URL\"          description=\"The authorization URL. This URL will need to be navigated to so that the user can authorize your application to have access. A verifier may be returned when the CallbackURL is redirected to, which will be used in GetOAuthAccessToken.\"/>" + 
  "    <output name=\"*\"            description=\"Other outputs that may be returned by the data source.\"/>" + 
  "\t</rsb:info>" + 
  "\t\t" + 
  "  " + 
  "\t<rsb:call op=\"odataadoGetOAuthAuthorizationURL\" output=\"out\">" + 
  "\t  <rsb:set attr=\"out.AuthToken\"  value=\"[out.token | def('')]\"/>" + 
  "    <rsb:set attr=\"out.AuthSecret\" value=\"[out.token_secret | def('')]\"/>" + 
  "    <rsb:unset attr=\"out.token\"/>" + 
  "    <rsb:unset attr=\"out.token_secret\"/>" + 
  "    " + 
  "\t\t<rsb:push item=out />" + 
  "\t\t\t</rsb:call>" + 
  "\t</rsb:script>");

    // Passes each output item of odataadoGetSAPCSRFToken through unchanged. The declared Success,
    // CSRFToken and Cookie outputs therefore come straight from that operation.
    odata.put("GETSAPCSRFTOKEN.RSB",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"GetSAPCSRFToken\"  description=\"Returns a CSRF token and cookie for authentication to SAP.\">" + 
  "    <input name=\"URL\"          description=\"The base URL of the SAP OData service.\" />" + 
  " " + 
  "    <input name=\"TokenHeader\"  description=\"The name of the HTTP header for the SAP CSRF token.\" default=\"x-csrf-token\" />" + 
  " " + 
  "    " + 
  "    <output name=\"Success\"     description=\"Whether or not the request was successful.\" />" + 
  " " + 
  "    <output name=\"CSRFToken\"   description=\"The Cross-Site Request Forgery token to be set in the header for subsequent requests.\" />" + 
  " " + 
  "    <output name=\"Cookie\"      description=\"The SAP cookie to be set in the header for subsequent requests.\" />" + 
  "" + 
  "    " + 
  "  </rsb:info>" + 
  "  <rsb:call op=\"odataadoGetSAPCSRFToken\" output=\"out\">" + 
  "    <rsb:push item=out />" + 
  "  </rsb:call>" + 
  "  " +
  "</rsb:script>");

    // Prepares its input the same way as CREATEASSOCIATION.RSB, copying the table inputs into
    // entity-set attributes only when present. It then runs odataadoExecuteOperation with
    // operationname odataListAssociations. Each out item is passed through a map step using the
    // pattern "* = links:*" into a new item, data, and data is pushed instead of out.
    odata.put("LISTASSOCIATIONS.RSB",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"ListAssociations\" description=\"Lists associations for a given entity Id. This will only work for tables that have in-line columns.\">" + 
  "    <input name=\"SourceId\" description=\"The Id of the entity you are listing associations for.\" required=\"true\"/>" + 
  "    <input name=\"SourceTable\" description=\"The table where the entity comes from that you are listing entities for. For example, if the SourceId was from a table called Customers, set this parameter to: Customers.\"/>" + 
  "    <input name=\"DestinationTable\" description=\"The table you are looking for associations with. For example, if you are looking for associations with the Orders table, set this parameter to: Orders.\" required=\"true\"/>" + 
  "\t\t" + 
  "    <output name=\"*\" description=\"Output will vary for each entity.\"/>" + 
  "  </rsb:info>" + 
  "\t<rsb:check attr=_input.SourceTable>" + 
  "    <rsb:set attr=_input.SourceEntitySet  value=\"[_input.SourceTable]\" />" + 
  "\t</rsb:check>" + 
  "\t<rsb:check attr=_input.DestinationTable>" + 
  "    <rsb:set attr=_input.DestinationEntitySet  value=\"[_input.DestinationTable]\" />" + 
  "\t</rsb:check>" + 
  "  <rsb:set attr=\"_input.operationname\" value=\"odataListAssociations\"/>" + 
  "\t  <rsb:call op=\"odataadoExecuteOperation\" input=_input output=\"out\">" + 
  "    <rsb:map from=\"out\" to=\"data\" map=\"* = links:*\"/>" + 
  "    <rsb:push item=data />" + 
  "  </rsb:call>" +
  "</rsb:script>");

    // Sets grant_type to Refresh, authMode to WEB and refresh_token to the caller's
    // OAuthRefreshToken, then calls odataadoGetOAuthAccessToken. The token, token_secret,
    // refresh_token and expires_in results are copied to OAuthAccessToken, OAuthAccessTokenSecret,
    // OAuthRefreshToken and expiresin, each defaulting to an empty string. Unlike the two token
    // scripts above, it does not unset the raw fields before pushing.
    odata.put("REFRESHOAUTHACCESSTOKEN.RSB",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"RefreshOAuthAccessToken\" description=\"Obtains an updated OAuthAccessToken if passed a token to refresh.\">" + 
  "    <input name=\"OAuthRefreshToken\"  desc=\"The refresh token returned from the original authorization code exchange.\" required=true />" + 
  "    <output name=\"OAuthAccessToken\"          desc='The new OAuthAccessToken returned from the service.'/>" + 
  "    <output name=\"OAuthAccessTokenSecret\"    desc='The new OAuthAccessTokenSecret returned from the service.'/>" + 
  "    <output name=\"OAuthRefreshToken\" desc='A token that may be used to obtain a new access token.'/>" + 
  "    <output name=\"ExpiresIn\"         desc='The remaining lifetime on the access token.'/>" + 
  "  </rsb:info>" + 
  "  <rsb:set attr=\"grant_type\" value=\"Refresh\" />" + 
  "  <rsb:set attr=\"authMode\" value=\"WEB\"/>" + 
  "  <rsb:set attr=\"refresh_token\" value=\"[_input.OAuthRefreshToken]\"/>" + 
  "  <rsb:call op=\"odataadoGetOAuthAccessToken\" out=\"out\">" + 
  "\t  <rsb:set attr=\"out.OAuthAccessToken\" value=\"[out.token | def('')]\"/>" + 
  "    <rsb:set attr=\"out.OAuthAccessTokenSecret\" value=\"[out.token_secret | def('')]\"/>" + 
  "    <rsb:set attr=\"out.OAuthRefreshToken\" value=\"[out.refresh_token | def('')]\"/>" + 
  "    <rsb:set attr=\"out.expiresin\" value=\"[out.expires_in | def('')]\"/>" + 
  "    <rsb:push item=\"out\" />" + 
  "  </rsb:call>" + 
  "\t</rsb:script>");

    // Takes no table inputs and does no entity-set copying. It only sets operationname to
    // odataRemoveAssociation and pushes each out item from odataadoExecuteOperation.
    odata.put("REMOVEASSOCIATION.RSB",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"RemoveAssociation\" description=\"Removes an association between two entities. This will only work for tables that have in-line columns.\">" + 
  "    <input name=\"SourceId\" description=\"The Id of the entity you are removing an association from.\" required=\"true\"/>" + 
  "\t\t<input name=\"DestinationId\" description=\"The Id of the entity you are removing as an association.\" required=\"true\"/>" + 
  "\t" + 
  "    <output name=\"*\" description=\"Output will vary for each entity.\"/>" + 
  "  </rsb:info>" + 
  "\t  <rsb:set attr=\"_input.operationname\" value=\"odataRemoveAssociation\"/>" + 
  "    <rsb:call op=\"odataadoExecuteOperation\" input=_input output=\"out\">" + 
  "    <rsb:push item=out />" + 
  "  </rsb:call>" +
  "</rsb:script>");

    // Builds its request in global rather than _input. The caller's url is copied there, urltype
    // is set to "direct" and operationname to odataSearch. Each result is mapped through the
    // pattern "* = properties:*" into data before it is pushed.
    odata.put("SEARCH.RSB",
  "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
  "  <rsb:info title=\"Search\" description=\"Searches OData using the given URL.\">" + 
  "    <input name=\"Url\" description=\"Full URL to use while searching OData.\" required=\"true\"/>" + 
  "\t\t" + 
  "    <output name=\"*\" description=\"Output will vary for each entity.\"/>" + 
  "  </rsb:info>" + 
  "  " + 
  "  <rsb:set attr=global.url  value=\"[_input.url]\" />" + 
  "\t  <rsb:set attr=global.urltype  value=\"direct\" />" + 
  "\t" + 
  "\t  <rsb:set attr=\"global.operationname\" value=\"odataSearch\"/>" + 
  "    <rsb:call op=\"odataadoExecuteOperation\" input=global output=\"out\">" + 
  "    <rsb:map from=\"out\" to=\"data\" map=\"* = properties:*\"/>" + 
  "    <rsb:push item=data />" + 
  "  </rsb:call>" +
  "</rsb:script>");

  }

  /**
   * Private, so instances come only from getDefault or forSource. A fresh instance starts with its
   * own empty scripts map, which stays in place when the source is unknown.
   */
  private ODataScriptSet() { }

  /**
   * Returns the script text for a name in any casing, or null. For example, "sys_tables.rsd" is
   * upper-cased to "SYS_TABLES.RSD", which matches a stored key.
   */
  public String getScript(String name) {
    String result = null;
    // A null name would throw inside toUpperCase, and Hashtable rejects null keys. An empty name
    // is also answered with null here, without touching the map.
    if (name != null && name.length() > 0) {
      String key = name.toUpperCase();
      if (scripts.containsKey(key)) {
        result = scripts.get(key);
      }
    }
    return result;
  }

  /**
   * True exactly when getScript finds a value. Hashtable cannot hold null values, so a non-null
   * result always means the key is present.
   */
  public boolean hasScript(String name) {
    return getScript(name) != null;
  }

  /**
   * Returns the stored upper-cased keys in Hashtable enumeration order, which is not the order the
   * scripts were added. An instance for an unknown source yields a zero-length array.
   */
  public String[] getScriptNames() {
    Enumeration<String> enumeration = scripts.keys();
    // The array is sized from size() before enumerating. Because the static initializer is the
    // only writer, the count and the enumeration agree, and i never runs past the end.
    String[] names = new String[scripts.size()];
    int i = 0;

    while (enumeration.hasMoreElements()) {
      names[i++] = enumeration.nextElement();
    }

    return names;
  }

  /**
   * Delegates to forSource with "OData", which resolves to the group built in the static
   * initializer. The shown body does not itself raise ScriptException.
   */
  public static ODataScriptSet getDefault() throws ScriptException {
    return forSource("OData");
  }

  /**
   * Matches the source name without regard to case, so "odata" and "OData" both resolve to the
   * "ODATA" group. A null source throws NullPointerException at toUpperCase. An unknown source
   * does not throw; it returns a set with no scripts.
   */
  public static ODataScriptSet forSource(String source) throws ScriptException {
    String key = source.toUpperCase();
    ODataScriptSet set = new ODataScriptSet();
    if (tables.containsKey(key)) {
      // Assigns the shared group by reference, replacing the instance's empty default map.
      set.scripts = tables.get(key);
    }
    return set;
  }
}
