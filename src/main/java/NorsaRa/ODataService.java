/*
 * Sends OData requests over HTTP for one operation context and hands each response body to a
 * reader that emits records through that context. Query, metadata, service-document, insert,
 * update, delete, batch and link calls all build a URL from named settings, add the version,
 * custom and auth headers, and go through getResponse or postRequest. The instance fields
 * serviceUrl, format and odataVersion are shared by every call, and detectVersion rewrites
 * odataVersion after each successful send, so a later call's headers, namespaces and body shape
 * follow the server's last reported version. Insert and update first run loadProperties to split
 * the parallel name/value/type lists into primitive and complex properties, then write them as an
 * Atom entry or a JSON object. Server errors are turned into readable messages and thrown as
 * OperationException.
 */
package NorsaRa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ODataService {

    /**
     * Pattern for Edm.DateTime and Edm.DateTimeOffset values. It is static and not final, so the
     * configured constructor overwrites it for every instance in the process, not just the new
     * one.
     */
    protected static String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
    protected static String dateFormat = "yyyy-MM-dd";
    protected static String timeFormat = "HH:mm:ss";
    /**
     * Root namespace used for Atom bodies and link uris from version 4 on; metadataNamespace below
     * it is used before version 4. Both end with a slash, and dataNamespace depends on that when
     * it cuts the last character.
     */
    public static String odataNamespace = "http://docs.oasis-open.org/odata/ns/";
    public static String metadataNamespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/";

    /**
     * Supplies every named setting, the HTTP settings and the record that readers and the emit
     * calls write to. The no-argument constructor leaves it null, so it must be set before any
     * request method runs.
     */
    protected OperationContext config;
    /**
     * Primitive and collection properties keyed by property name, filled by loadProperties.
     * Hashtable enumeration order decides the order of properties in the written body, not the
     * order of the input lists.
     */
    protected Hashtable entityProperties = new Hashtable();
    /**
     * Holds two kinds of values: a ComplexType keyed by its complex name, whose members are
     * written as one nested element or object, or a single typed EntityProperty keyed by its own
     * name. Both serializers test the value with instanceof to choose the form.
     */
    protected Hashtable complexProperties = new Hashtable();
    /**
     * Replaced by getResponse whenever the charset setting is present.
     */
    protected String charset = "utf-8";
    protected String serviceUrl = "";
    /**
     * Either empty, "ATOM" or "JSON", because setFormat accepts only those two. It picks the
     * Accept header in setAcceptHeader and the body form in insertEntity and updateEntity.
     */
    protected String format = "";
    /**
     * Starts at 3.0 and is replaced by setVersion, including from response headers. The checks
     * against 4 and 3 choose headers, namespaces, error paths, the m:type "#" prefix and default
     * verbs.
     */
    protected double odataVersion = 3.0;
    /**
     * Parses the user-supplied date strings that formatDateTime, formatDate and formatTime then
     * format with the static patterns.
     */
    protected DateConverter converter = new DateConverter();

    public ODataService() throws ScriptException {
    }

    /**
     * Keeps the context and lets the DateTimeFormat and DateFormat settings replace the static
     * patterns; an empty setting leaves the current pattern. The time pattern cannot be set here.
     */
    public ODataService(OperationContext config) throws ScriptException {
        this.config = config;

        if (!TextHelper.isNullOrEmpty(this.config.get("DateTimeFormat")))
            dateTimeFormat = this.config.get("DateTimeFormat");

        if (!TextHelper.isNullOrEmpty(this.config.get("DateFormat")))
            dateFormat = this.config.get("DateFormat");
    }

    /**
     * Reads entries for a query. When the data setting already holds a body, no request is sent
     * and that body is parsed with the format setting as its content type. Otherwise the URL comes
     * from buildUrl for search, id and entityhref, or from url as given for other actions, and the
     * response Content-Type then replaces the format. Finally serviceUrl is filled from baseurl
     * and given a trailing slash, and the body goes either into odata:count or to an EntryReader.
     */
    public void executeQuery(String url, String action, String method) throws ScriptException {
        RequestClient httpClient = new RequestClient(this.config.getSettings());
        String queryUrl = "";
        String resultResponse = this.config.get("data");
        String responseFormat = this.config.get("format");
        String postdata = "";

        // An empty method means GET. Any other verb is upper-cased, so "patch" and "PATCH" take
        // the same path below.
        if (TextHelper.isNullOrEmpty(method))
            method = "GET";
        else
            method = method.toUpperCase();

        // A count setting of "countonly", in any letter case, changes three things: no Accept
        // header is sent, buildUrl adds /$count, and the raw body is stored as the count instead
        // of being parsed.
        String operation = this.config.get("count");

        if (TextHelper.isNullOrEmpty(resultResponse)) {
            if (!action.equals("search") && !action.equals("id") && !action.equals("entityhref"))
                queryUrl = this.validateUrl(url);
            else if (!TextHelper.isNullOrEmpty(this.serviceUrl))
                queryUrl = this.buildUrl(this.serviceUrl, action);
            else
                queryUrl = this.buildUrl(url, action);

            //If this isn't a countonly request, then add accept header
            if (TextHelper.isNullOrEmpty(operation) || !operation.toLowerCase().equals("countonly"))
                this.setAcceptHeader(httpClient);

            // The version and custom headers are added after Accept, so a custom header is the
            // last one added under its name.
            this.setVersionHeader(httpClient);
            this.applyCustomHeaders(httpClient);

            // Turns XML-escaped apostrophes back into quotes, so a filter given as Name eq
            // &apos;A&apos; reaches the server as Name eq 'A'.
            queryUrl = TextHelper.replace(queryUrl, "&apos;", "'");

            if (method.equals("POST"))
                resultResponse = this.postRequest(queryUrl, postdata, httpClient);
            else if (method.equals("GET"))
                resultResponse = this.getResponse(queryUrl, httpClient);
            else {
                // Verbs other than GET and POST are tunneled. The request goes out as POST with an
                // empty body, and the real verb is carried in the x-http-method header.
                httpClient.addHeader("x-http-method", method);
                resultResponse = this.postRequest(queryUrl, postdata, httpClient);
            }
            // The reader below uses the server's Content-Type, not the format setting, whenever a
            // request was actually made.
            responseFormat = httpClient.getContentType();
        }
        // serviceUrl is only filled when it is still empty. If both it and baseurl are empty, the
        // slash step below leaves it as "/".
        if (TextHelper.isNullOrEmpty(this.serviceUrl) && !TextHelper.isNullOrEmpty(this.config.get("baseurl")))
            this.serviceUrl = this.config.get("baseurl");

        if (!this.serviceUrl.endsWith("/"))
            this.serviceUrl += "/";


        // In the count-only case the response text, such as "42", is put into the record as is and
        // emitted; no reader runs.
        if (!TextHelper.isNullOrEmpty(operation) && operation.toLowerCase().equals("countonly")) {

            this.config.getRecord().put("odata:count", resultResponse);
            this.config.emit();
        } else {
            // The reader gets the slash-terminated serviceUrl set just above.
            EntryReader entryReader = new EntryReader(this.config);

            entryReader.setServiceUrl(this.serviceUrl);

            // Action "id" tells the reader to expect one entry instead of a feed. A kind setting
            // of "Singleton" (exact case) sets the singleton flag.
            if (action.equals("id"))
                entryReader.singleEntry = true;

            if ("Singleton".equals(this.config.get("kind")))
                entryReader.singleton = true;

            // Only a non-empty collectionformat setting is passed on, and it is passed
            // lower-cased.
            if (!TextHelper.isNullOrEmpty(this.config.get("collectionformat")))
                entryReader.collectionFormat = this.config.get("collectionformat").toLowerCase();

            //Attempt to read the entries.
            entryReader.read(resultResponse, responseFormat);

        }
    }

    /**
     * Fetches $metadata from serviceUrl, or from the url setting when serviceUrl is empty, and
     * gives the body, the detected version and the format to a MetadataReader.
     * valueCompletionSource goes to the reader unchanged.
     */
    public void loadMetadata(boolean valueCompletionSource) throws ScriptException {

        // This value stays on the instance after the call, so later calls that use setAcceptHeader
        // ask for Atom until setFormat changes it.
        this.format = "ATOM";//Metadata is always atom format
        String metadataUrl = "";


        if (!TextHelper.isNullOrEmpty(this.serviceUrl))
            metadataUrl = this.buildUrl(this.serviceUrl, "metadata");
        else
            metadataUrl = this.buildUrl(this.config.get("url"), "metadata");


        RequestClient httpClient = new RequestClient(this.config.getSettings());

        // setAcceptHeader is not called here, so the request carries only the version and custom
        // headers.
        this.setVersionHeader(httpClient);

        this.applyCustomHeaders(httpClient);

        if (httpClient.getHeaders().contains("accept"))
            httpClient.getHeaders().remove("accept");
        // getResponse calls detectVersion after sending, so the version logged and passed on below
        // is the one the server reported, when it sent a version header.
        String resultResponse = this.getResponse(metadataUrl, httpClient);


        MetadataReader metadataReader = new MetadataReader(this.config);

        this.logMessage(8, "Parsing metadata. Detected ODataVersion: " + this.odataVersion);

        // The double is turned into text by concatenation, so 4.0 is passed as "4.0".
        metadataReader.setVersion(this.odataVersion + "");

        metadataReader.setFormat(this.format);

        metadataReader.read(resultResponse, valueCompletionSource);


    }

    /**
     * Fetches the service document from serviceUrl, or from the url setting, after the http(s)
     * check and with a trailing slash added. When serviceUrl was empty, that slash-terminated URL
     * is stored in it, so later calls that use serviceUrl target it.
     */
    public void readEntity() throws ScriptException {
        RequestClient httpClient = new RequestClient(this.config.getSettings());

        String queryUrl = "";
        String resultResponse = "";

        if (!TextHelper.isNullOrEmpty(this.serviceUrl)) {
            queryUrl = this.validateUrl(this.serviceUrl);
        } else {
            queryUrl = this.validateUrl(this.config.get("url"));
        }
        if (!queryUrl.endsWith("/"))
            queryUrl += "/";


        if (TextHelper.isNullOrEmpty(this.serviceUrl))
            this.serviceUrl = queryUrl;

        this.setAcceptHeader(httpClient);

        // From version 4 the header map's accept entry is set to plain application/json, after the
        // format-based value was added above.
        if (this.odataVersion >= 4) {
            httpClient.getHeaders().put("accept", "application/json");
        }


        this.setVersionHeader(httpClient);

        this.applyCustomHeaders(httpClient);


        resultResponse = this.getResponse(queryUrl, httpClient);

        ServiceDocumentReader entry = new ServiceDocumentReader(this.config);

        // The reader gets the same serviceUrl this method may have just stored.
        entry.serviceUrl = this.serviceUrl;
        entry.read(resultResponse, httpClient.getContentType());
    }

    /**
     * Creates an entity. The URL is the entity set under serviceUrl or the url setting, the body
     * is built from the property lists as Atom or JSON, and the request is POST or a verb tunneled
     * through POST. A returned etag is stored. A "204 No Content" status emits at once, with the
     * entity id header when present; any other status needs a body, which is parsed as one entry,
     * and an empty body throws with the decoded URL and the server's error text.
     */
    public void insertEntity(String method) throws ScriptException {
        RequestClient httpClient = new RequestClient(this.config.getSettings());

        // JSON bodies are only written from version 4 on, and only after setFormat("JSON"). Before
        // version 4, or with no format set, the body is always Atom.
        if (this.odataVersion < 4 || this.format.equals(""))
            this.format = "ATOM";

        if (TextHelper.isNullOrEmpty(method))
            method = "POST";
        else
            method = method.toUpperCase();

        String postdata = "";

        String resultResponse = "";
        String postUrl = "";


        if (!TextHelper.isNullOrEmpty(this.serviceUrl))
            postUrl = this.buildUrl(this.serviceUrl, "insert");
        else
            postUrl = this.buildUrl(this.config.get("url"), "insert");

        // loadProperties must run before either serializer. It throws when the three property
        // lists differ in length or when a name repeats.
        this.loadProperties();
        this.setAcceptHeader(httpClient);

        this.setVersionHeader(httpClient);
        this.applyCustomHeaders(httpClient);
        // Link fragments are taken from the link setting as they stand. Atom separates them with
        // CRLF, JSON with a comma and CRLF.
        String links = this.linkList(this.config, this.format);

        if (this.format.equals("ATOM")) {
            httpClient.setContentType("application/atom+xml");

            String props = "";
            // Collection values are inserted verbatim, so the value must already be complete XML
            // markup for the property.
            for (Enumeration enumerator = this.entityProperties.keys(); enumerator.hasMoreElements(); ) {
                String key = (String) enumerator.nextElement();
                EntityProperty prop = (EntityProperty) this.entityProperties.get(key);
                if (prop.type.startsWith("#Collection(")) {
                    props += prop.value + "\r\n";
                } else {
                    String value = this.atomProperty(prop, "      ");
                    props += value;
                }

            }

            for (Enumeration enumerator = this.complexProperties.keys(); enumerator.hasMoreElements(); ) {
                String key = (String) enumerator.nextElement();
                // A complex property becomes a wrapper element typed with the complex type name,
                // with each member indented eight spaces. For example, name Address, typeName
                // NS.Address, version 4 gives <d:Address m:type="#NS.Address"> around the members.
                if (this.complexProperties.get(key) instanceof ComplexType) {
                    ComplexType t = (ComplexType) this.complexProperties.get(key);
                    Enumeration pEnum = t.properties.keys();
                    props += "      <d:" + t.name + " m:type=\"" + (this.odataVersion >= 4 ? "#" : "") + t.typeName + "\">\r\n";
                    while (pEnum.hasMoreElements()) {
                        String vKey = (String) pEnum.nextElement();
                        String value = this.atomProperty((EntityProperty) t.properties.get(vKey), "        ");
                        props += value;
                    }
                    props += "      </d:" + t.name + ">\r\n";
                } else if (this.complexProperties.get(key) instanceof EntityProperty) {
                    EntityProperty t = (EntityProperty) this.complexProperties.get(key);
                    props += "      <d:" + t.name + " m:type=\"" + (this.odataVersion >= 4 ? "#" : "") + t.type + "\">";
                    props += t.value;
                    props += "</d:" + t.name + ">\r\n";
                }
            }

            //Format the postdata
            String namespace = odataNamespace;
            // Before version 4 the metadata namespace is used for m:, scheme and d:; from version
            // 4 the odata namespace is used.
            if (this.odataVersion < 4)
                namespace = metadataNamespace;

            // The category term joins schemanamespace and entityname with a dot and XML-encodes
            // the result, so "NS" and "Customer" give term="NS.Customer". Links sit between
            // category and content.
            postdata = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" +
                    "<entry xmlns:d=\"" + this.dataNamespace(namespace) + "\"\r\n" +
                    "  xmlns:m=\"" + namespace + "metadata\"\r\n" +
                    "  xmlns=\"http://www.w3.org/2005/Atom\">\r\n" +
                    "  <category scheme=\"" + namespace + "scheme\" term=\"" + TextHelper.xmlEncode(this.config.get("schemanamespace") + "." + this.config.get("entityname")) + "\"/>\r\n" +
                    (TextHelper.isNullOrEmpty(links) ? "" : links + "\r\n") +
                    "  <content type=\"application/xml\">\r\n" +
                    "    <m:properties>\r\n" +
                    props +
                    "    </m:properties>\r\n" +
                    "  </content>\r\n" +
                    "</entry>";

        } else {
            // The JSON body always starts with @odata.type, so props is never empty and every
            // later member can start with ",\r\n".
            httpClient.setContentType("application/json");
            String props = "  \"@odata.type\": " + TextHelper.jsonQuote("#" + this.config.get("schemanamespace") + "." + this.config.get("entityname"));
            for (Enumeration enumerator = this.entityProperties.keys(); enumerator.hasMoreElements(); ) {
                String key = (String) enumerator.nextElement();
                EntityProperty prop = (EntityProperty) this.entityProperties.get(key);
                // A collection value is inserted as the raw JSON text after the property name, so
                // it must already be a valid JSON array.
                if (prop.type.startsWith("#Collection(")) {
                    props += ",\r\n  \"" + prop.name + "\": " + prop.value;
                } else {
                    String value = this.jsonProperty(prop, "  ");
                    props += ",\r\n" + value;
                }
            }

            for (Enumeration enumerator = this.complexProperties.keys(); enumerator.hasMoreElements(); ) {
                String key = (String) enumerator.nextElement();
                if (this.complexProperties.get(key) instanceof ComplexType) {
                    ComplexType t = (ComplexType) this.complexProperties.get(key);
                    Enumeration pEnum = t.properties.keys();
                    // count marks the first member, so the comma-and-CRLF separator goes only
                    // between members and never before the first one.
                    props += ",\r\n  \"" + t.name + "\": {\r\n";
                    int count = 1;
                    while (pEnum.hasMoreElements()) {
                        if (count > 1) props += ",\r\n";
                        String vKey = (String) pEnum.nextElement();
                        String value = this.jsonProperty((EntityProperty) t.properties.get(vKey), "    ");
                        props += value;
                        count++;

                    }
                    props += "\r\n  }\r\n";
                } else if (this.complexProperties.get(key) instanceof EntityProperty) {
                    EntityProperty t = (EntityProperty) this.complexProperties.get(key);
                    // A single typed value is written as raw JSON text, so a string value must
                    // carry its own quotes.
                    props += ",\r\n  \"" + t.name + "\": " + t.value + "\r\n";
                }

            }

            // The comma before links is added only when both links and props are non-empty. Since
            // props always holds @odata.type, only the links decide it, for example
            // {props,\r\nlinks\r\n}.
            postdata = "{\r\n" + props + ((TextHelper.isNullOrEmpty(links) || TextHelper.isNullOrEmpty(props)) ? "" : ",\r\n") + (TextHelper.isNullOrEmpty(links) ? "" : links) + "\r\n}";

        }

        // POST is sent as is. Any other verb, such as PUT, is tunneled through POST with the
        // x-http-method header.
        if (method.equals("POST")) {
            resultResponse = this.postRequest(postUrl, postdata, httpClient);
        } else {
            httpClient.addHeader("x-http-method", method);
            resultResponse = this.postRequest(postUrl, postdata, httpClient);
        }


        // A returned etag is stored under entry:entry@etag, so it can be used in a later update or
        // delete.
        if (httpClient.getResponseHeaders().containsKey("etag")) {
            this.config.put("entry:entry@etag", (String) httpClient.getResponseHeaders().get("etag"));
        }


        // The status is matched by its ending, so any protocol prefix before "204 No Content" is
        // accepted.
        if (httpClient.getStatusLine().endsWith("204 No Content")) {
            if (httpClient.getResponseHeaders().containsKey("odata-entityid")) {
                this.config.put("entry:id", (String) httpClient.getResponseHeaders().get("odata-entityid"));
            }
            this.config.emit();
        } else //Process Response Here
        {
            if (resultResponse == null || resultResponse.equals(""))
                throw new OperationException("Unable to post data to " + this.decodeValue(postUrl) + "\r\n" + httpClient.getErrorResponse());
            else {
                //Attempt to read the entry.
                EntryReader entryReader = new EntryReader(this.config);

                // The response of a create is read as exactly one entry.
                entryReader.singleEntry = true;
                if (!TextHelper.isNullOrEmpty(this.config.get("collectionformat")))
                    entryReader.collectionFormat = this.config.get("collectionformat").toLowerCase();
                entryReader.read(resultResponse, httpClient.getContentType());
            }
        }
    }

    /**
     * Updates the entity at the URL in the id setting, which must be http(s). The method defaults
     * to PATCH from version 4 and to MERGE below it; verbs other than POST are tunneled. The body
     * repeats the insert format plus the target id, the response body is ignored, and success is
     * emitted. A missing id throws before any request is sent.
     */
    public void updateEntity(String method) throws ScriptException {
        RequestClient httpClient = new RequestClient(this.config.getSettings());

        if (this.odataVersion < 4 || this.format.equals(""))
            this.format = "ATOM";

        if (TextHelper.isNullOrEmpty(method)) {
            if (this.odataVersion >= 4) method = "PATCH";
            else method = "MERGE";
        } else
            method = method.toUpperCase();

        String postdata = "";
        String postUrl = "";

        if (!TextHelper.isNullOrEmpty(this.config.get("id"))) {
            postUrl = this.validateUrl(this.config.get("id"));

            //Append custom query parameters if necessary
            if (!TextHelper.isNullOrEmpty(this.config.get("customurlparams")))
                postUrl += "?" + this.config.get("customurlparams");

            this.setAcceptHeader(httpClient);

            this.setVersionHeader(httpClient);

            this.applyCustomHeaders(httpClient);

            // The serialization branch below sets the content type again, so the one that is sent
            // is the type chosen there.
            if (this.format.equals("JSON")) {
                httpClient.setContentType("application/json");
            } else {
                httpClient.setContentType("application/xml");
            }

            //Allow Update entities with no if-match header.
            boolean enableUpdateEtag = true;
            // With useetags unset, an If-Match header is always sent. Only an explicit value that
            // BoolHelper parses as false turns it off.
            if (!TextHelper.isNullOrEmpty(this.config.get("useetags")))
                enableUpdateEtag = BoolHelper.parse(this.config.get("useetags"));

            // The stored etag is used when present; otherwise "*" is sent, which matches any
            // current version of the entity.
            if (enableUpdateEtag) {
                if (!TextHelper.isNullOrEmpty(this.config.get("etag")))
                    httpClient.addHeader("If-Match", this.config.get("etag"));
                else
                    httpClient.addHeader("If-Match", "*");
            }

            // Same property loading and the same error rules as insertEntity.
            this.loadProperties();

            String links = this.linkList(this.config, this.format);
            if (this.format.equals("ATOM")) {
                httpClient.setContentType("application/atom+xml");
                String props = "";
                for (Enumeration enumerator = this.entityProperties.keys(); enumerator.hasMoreElements(); ) {
                    String key = (String) enumerator.nextElement();
                    EntityProperty prop = (EntityProperty) this.entityProperties.get(key);

                    if (prop.type.startsWith("#Collection(")) {
                        props += prop.value + "\r\n";
                    } else {
                        String value = this.atomProperty(prop, "      ");
                        props += value;
                    }


                }

                for (Enumeration enumerator = this.complexProperties.keys(); enumerator.hasMoreElements(); ) {
                    String key = (String) enumerator.nextElement();
                    if (this.complexProperties.get(key) instanceof ComplexType) {
                        ComplexType t = (ComplexType) this.complexProperties.get(key);
                        Enumeration pEnum = t.properties.keys();
                        props += "      <d:" + t.name + " m:type=\"" + (this.odataVersion >= 4 ? "#" : "") + t.typeName + "\">\r\n";
                        while (pEnum.hasMoreElements()) {
                            String vKey = (String) pEnum.nextElement();
                            String value = this.atomProperty((EntityProperty) t.properties.get(vKey), "        ");
                            props += value;
                        }
                        props += "      </d:" + t.name + ">\r\n";
                    } else if (this.complexProperties.get(key) instanceof EntityProperty) {
                        EntityProperty t = (EntityProperty) this.complexProperties.get(key);
                        props += "      <d:" + t.name + " m:type=\"" + (this.odataVersion >= 4 ? "#" : "") + t.type + "\">";
                        props += t.value;
                        props += "</d:" + t.name + ">\r\n";
                    }
                }


                //Format the postdata
                String namespace = odataNamespace;
                if (this.odataVersion < 4)
                    namespace = metadataNamespace;

                // Unlike the insert body, this entry carries an <id> with the XML-encoded target
                // URL ahead of the category.
                postdata = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" +
                        "<entry xmlns:d=\"" + this.dataNamespace(namespace) + "\"\r\n" +
                        "  xmlns:m=\"" + namespace + "metadata\"\r\n" +
                        "  xmlns=\"http://www.w3.org/2005/Atom\">\r\n" +
                        "  <id>" + TextHelper.xmlEncode(postUrl) + "</id>\r\n" +
                        "  <category scheme=\"" + namespace + "scheme\" term=\"" + TextHelper.xmlEncode(this.config.get("schemanamespace") + "." + this.config.get("entityname")) + "\" />\r\n" +
                        (TextHelper.isNullOrEmpty(links) ? "" : links + "\r\n") +
                        "  <content type=\"application/xml\">\r\n" +
                        "    <m:properties>\r\n" +
                        props +
                        "    </m:properties>\r\n" +
                        "  </content>\r\n" +
                        "</entry>";

            } else {
                httpClient.setContentType("application/json");
                String props = "  \"@odata.type\": " + TextHelper.jsonQuote("#" + this.config.get("schemanamespace") + "." + this.config.get("entityname"));
                // The JSON body names its target through @odata.id, right after @odata.type.
                props += ",\r\n  \"@odata.id\": " + TextHelper.jsonQuote(postUrl);
                for (Enumeration enumerator = this.entityProperties.keys(); enumerator.hasMoreElements(); ) {

                    String key = (String) enumerator.nextElement();
                    EntityProperty prop = (EntityProperty) this.entityProperties.get(key);

                    if (prop.type.startsWith("#Collection(")) {
                        props += ",\r\n  \"" + prop.name + "\": " + prop.value;
                    } else {
                        String value = this.jsonProperty(prop, "  ");
                        props += ",\r\n" + value;
                    }
                }

                for (Enumeration enumerator = this.complexProperties.keys(); enumerator.hasMoreElements(); ) {
                    String key = (String) enumerator.nextElement();
                    if (this.complexProperties.get(key) instanceof ComplexType) {
                        ComplexType t = (ComplexType) this.complexProperties.get(key);
                        Enumeration pEnum = t.properties.keys();
                        props += ",\r\n  \"" + t.name + "\": {\r\n";
                        int count = 1;
                        while (pEnum.hasMoreElements()) {
                            if (count > 1) props += ",\r\n";
                            String vKey = (String) pEnum.nextElement();
                            String value = this.jsonProperty((EntityProperty) t.properties.get(vKey), "    ");
                            props += value;
                            count++;

                        }
                        props += "\r\n  }\r\n";
                    } else if (this.complexProperties.get(key) instanceof EntityProperty) {
                        EntityProperty t = (EntityProperty) this.complexProperties.get(key);
                        props += ",\r\n  \"" + t.name + "\": " + t.value + "\r\n";
                    }
                }

                postdata = "{\r\n" + props + ((TextHelper.isNullOrEmpty(links) || TextHelper.isNullOrEmpty(props)) ? "" : ",\r\n") + (TextHelper.isNullOrEmpty(links) ? "" : links) + "\r\n}";

            }

            // The response body is not read. A failed request surfaces only as the exception
            // thrown by postRequest.
            if (method.equals("POST")) {
                this.postRequest(postUrl, postdata, httpClient);
            } else {
                httpClient.addHeader("x-http-method", method);
                this.postRequest(postUrl, postdata, httpClient);
            }

            this.config.put("success", "true");
            this.config.put("id", this.config.get("id"));
            this.config.emit();

        } else {
            // Thrown before any header or body is built when the id setting is empty.
            throw new OperationException("You must specify the id in order to perform an update operation.");
        }
    }

    /**
     * Deletes the entity at the URL in the id setting, with an empty body and no Accept header.
     * DELETE is the default verb and is always tunneled through POST with x-http-method unless
     * POST itself is asked for. If-Match follows the same etag rules as updateEntity, and success
     * is emitted afterwards.
     */
    public void deleteEntity(String method) throws ScriptException {
        RequestClient httpClient = new RequestClient(this.config.getSettings());

        String postUrl = "";

        if (TextHelper.isNullOrEmpty(method))
            method = "DELETE";
        else
            method = method.toUpperCase();


        if (!TextHelper.isNullOrEmpty(this.config.get("id"))) {
            postUrl = this.validateUrl(this.config.get("id"));

            //Append custom query parameters if necessary
            if (!TextHelper.isNullOrEmpty(this.config.get("customurlparams")))
                postUrl += "?" + this.config.get("customurlparams");

            this.setVersionHeader(httpClient);

            this.applyCustomHeaders(httpClient);
            //Allow delete entities without specifying the etag
            boolean enableDeleteEtag = true;
            // An unset useetags keeps If-Match on; only a value parsed as false removes it.
            if (!TextHelper.isNullOrEmpty(this.config.get("useetags")))
                enableDeleteEtag = BoolHelper.parse(this.config.get("useetags"));

            if (enableDeleteEtag) {
                if (!TextHelper.isNullOrEmpty(this.config.get("etag")))
                    httpClient.addHeader("If-Match", this.config.get("etag"));
                else
                    httpClient.addHeader("If-Match", "*");
            }

            String postdata = "";

            if (method.equals("POST")) {
                this.postRequest(postUrl, postdata, httpClient);
            } else {
                httpClient.addHeader("x-http-method", method);
                this.postRequest(postUrl, postdata, httpClient);
            }
            this.config.put("success", "true");
            this.config.put("id", this.config.get("id"));
            this.config.emit();

        } else {
            throw new OperationException("You must specify the id in order to perform a delete operation.");
        }
    }

    /**
     * Posts a multipart batch body that was built elsewhere and emits one result per response
     * part. The body comes from postdata, the boundary from batchid, and the URL is serviceUrl or
     * the url setting plus "$batch". The reply is split into parts whose headers are dropped. Each
     * part then either emits its parsed error, throws it, reports success when empty, or is parsed
     * as one entry.
     */
    public void executeBatch() throws ScriptException {
        RequestClient httpClient = new RequestClient(this.config.getSettings());

        String postUrl = "";

        // Custom headers go in before the version and Prefer headers here, unlike the other
        // request methods.
        this.applyCustomHeaders(httpClient);

        String postdata = "";

        //Build the batch url, adding a / before $batch if needed
        if (!TextHelper.isNullOrEmpty(this.serviceUrl))
            postUrl = this.serviceUrl + (this.serviceUrl.endsWith("/") ? "" : "/") + "$batch";
        else
            postUrl = this.config.get("url") + (this.config.get("url").endsWith("/") ? "" : "/") + "$batch";

        //Append custom query parameters if necessary
        if (!TextHelper.isNullOrEmpty(this.config.get("customurlparams")))
            postUrl += "?" + this.config.get("customurlparams");

        //Allow continue on error
        boolean continueOnError = false;
        // The continueonerror setting defaults to false when it is missing or cannot be read as a
        // boolean.
        if (!TextHelper.isNullOrEmpty(this.config.get("continueonerror")))
            continueOnError = TextHelper.toBoolean(this.config.get("continueonerror"), false);

        this.setVersionHeader(httpClient);
        // The continue-on-error preference is sent only from version 4. Before that,
        // continueOnError only affects how error parts are handled below.
        if (this.odataVersion >= 4 && continueOnError)
            httpClient.addHeader("Prefer", "odata.continue-on-error=\"true\"");


        String batchid = this.config.get("batchid");
        postdata = this.config.get("postdata");
        // The boundary must match the one used inside postdata. For example, batchid "b1" gives
        // "multipart/mixed; boundary=batch_b1".
        httpClient.setContentType("multipart/mixed; boundary=batch_" + batchid);
        String resultResponse = this.postRequest(postUrl, postdata, httpClient);


        BatchResponse batch = new BatchResponse();
        // parse must follow load; partCount and part read what parse produced.
        batch.load(resultResponse);

        batch.parse();

        String contentType = "";
        Vector data = new Vector();

        // Each part keeps only the text after its first blank line. The kept text starts at the
        // second CRLF of that separator, which is why an empty body appears as "\r\n" below; a
        // part with no blank line is left out.
        for (int i = 0; i < batch.partCount(); i++) {
            String part = TextHelper.asString(batch.part(i));

            //The first Content-Type header found decides the format of all parts
            String[] lines = TextHelper.splitBy(part, "\r\n");
            for (int j = 0; j < lines.length; j++) {
                if (contentType.equals("") && lines[j].startsWith("Content-Type:")) {
                    // indexOf > 0 holds whenever the word appears after the header name. json is
                    // tested last, so "Content-Type: application/json;odata.metadata=minimal"
                    // gives "json".
                    if (lines[j].indexOf("atom") > 0 || lines[j].indexOf("xml") > 0)
                        contentType = "atom";
                    if (lines[j].indexOf("json") > 0)
                        contentType = "json";
                }
            }
            //Remove the Response Headers from the data
            if (part.indexOf("\r\n\r\n") > -1)
                data.add(part.substring(part.indexOf("\r\n\r\n") + 2));
        }
        for (int i = 0; i < data.size(); i++) {
            EntryReader entryReader = new EntryReader(this.config);

            String response = (String) data.elementAt(i);
            // parseErrorMessage returns "" for a body with no recognised error shape, including
            // one that fails to parse, so normal parts fall through to the else branch.
            String errorMessage = this.parseErrorMessage(response, contentType);

            // With continueOnError each error is emitted as a record and the loop goes on. Without
            // it, the first error part stops the whole batch with an exception.
            if (!TextHelper.isNullOrEmpty(errorMessage) && continueOnError) {
                this.config.put("error_message", errorMessage);
                this.config.emit();
            } else if (!TextHelper.isNullOrEmpty(errorMessage))
                throw new OperationException(errorMessage);
            else {
                //An empty part only reports success.
                if (TextHelper.isNullOrEmpty(response) || response.equals("\r\n")) {
                    this.config.put("success", "true");
                    this.config.emit();
                } else {
                    // Each non-empty part is read as a single object.
                    entryReader.singleton = true;

                    //Attempt to read the entry.
                    entryReader.read(response, contentType);
                }
            }


        }
    }

    public void deleteLink(String postUrl, String resultId) throws ScriptException {
        RequestClient httpClient = new RequestClient(this.config.getSettings());
        this.applyCustomHeaders(httpClient);
        if (!postUrl.endsWith("/")) postUrl += "/";
        String resultResponse = this.getResponse(postUrl + "$links/" + resultId, httpClient);

        EntityReferenceReader referenceReader = new EntityReferenceReader(this.config);

        //Attempt to handle a bound entity reference.
        referenceReader.read(resultResponse);

    }

    //Function to create (or add) a link
    public void addLink(String postUrl, String url, String linkName) throws ScriptException {
        // Posts an XML <uri> element holding url to <postUrl>/$links/<linkName> and emits success.
        // url is inserted without XML encoding, so it must already be valid element text.
        RequestClient httpClient = new RequestClient(this.config.getSettings());

        httpClient.setContentType("application/xml");

        this.applyCustomHeaders(httpClient);

        if (!postUrl.endsWith("/")) postUrl += "/";
        postUrl += "$links/" + linkName;

        String namespace = odataNamespace;
        if (this.odataVersion < 4)
            namespace = metadataNamespace;

        // The uri namespace comes from dataNamespace, so it follows the same version rule as the
        // d: prefix in entity bodies.
        String data = "<uri xmlns=\"" + this.dataNamespace(namespace) + "\">" + url + "</uri>";

        this.postRequest(postUrl, data, httpClient);

        this.config.put("success", "true");
        this.config.emit();

    }

    //Function to set or change the target of a link
    public void setLink(String postUrl, String url) throws ScriptException {
        // Sends a PUT to <postUrl>/$links/ followed by the last path segment of url, then emits
        // success. No body is set here; only the XML content type and the custom headers are
        // applied.
        RequestClient httpClient = new RequestClient(this.config.getSettings());

        httpClient.setContentType("application/xml");

        this.applyCustomHeaders(httpClient);

        if (!postUrl.endsWith("/")) postUrl += "/";
        postUrl += "$links/";

        //Keep only the last path segment of the url.
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (url.startsWith("http")) {
            url = url.substring(url.lastIndexOf('/') + 1, url.length());
        }

        httpClient.put(postUrl + url);

        this.config.put("success", "true");
        this.config.emit();

    }

    private String validateUrl(String url) throws ScriptException {
        if (url.toLowerCase().indexOf("https://") == -1 && url.toLowerCase().indexOf("http://") == -1)
            throw new OperationException("The url must be a valid http or https url.");

        return url;
    }


    public String buildUrl(String url, String action) throws ScriptException {
        String queryUrl;
        url = this.validateUrl(url);
        String baseUrl = "";


        // id and entityhref URLs point at a single resource and are used without an added slash;
        // every other action gets one so that a path can follow.
        if (!url.endsWith("/") && !action.equals("id") && !action.equals("entityhref"))
            url += "/";

        if (action.equals("metadata")) {
            queryUrl = url + "$metadata";

            if (!TextHelper.isNullOrEmpty(this.config.get("customurlparams")))
                queryUrl += "?" + this.config.get("customurlparams");

        } else if (action.equals("insert")) {
            queryUrl = url + this.encodeValue(this.config.get("entityset"));

            if (!TextHelper.isNullOrEmpty(this.config.get("customurlparams")))
                queryUrl += "?" + this.config.get("customurlparams");

        } else if (action.equals("search") || action.equals("id") || action.equals("entityhref")) {
            // A non-empty directurl replaces the whole query: no entity set, options, custom
            // parameters or skip token are added.
            if (!TextHelper.isNullOrEmpty(this.config.get("directurl"))) {
                return this.validateUrl(this.config.get("directurl"));
            } else {
                String expand = "";

                if (!TextHelper.isNullOrEmpty(this.config.get("expand"))) {
                    expand = this.config.get("expand");
                    // An expand value starting with "Inline" loses that prefix and each ",Inline",
                    // so "InlineCustomer,InlineItems" becomes "Customer,Items". Other values pass
                    // through unchanged.
                    if (expand.startsWith("Inline"))
                        expand = TextHelper.replace(expand.substring(6, expand.length()), ",Inline", "");
                }

                String operation = this.config.get("count");

                if (action.equals("id")) {
                    // For "id" only the options added after this branch apply: expand, custom
                    // options, custom parameters and skip token.
                    queryUrl = url + "?";
                } else {
                    if (action.equals("entityhref"))
                        baseUrl = url;
                    else {
                        // A search with no directurl needs an entity set. entityhref uses the
                        // given URL as the base instead.
                        if (TextHelper.isNullOrEmpty(this.config.get("entityset")))
                            throw new OperationException("Either specify a directurl, or enter the entityset and url to the Odata services file.");
                        else
                            baseUrl = url + this.encodeValue(this.config.get("entityset"));

                    }

                    if (!TextHelper.isNullOrEmpty(operation) && operation.toLowerCase().equals("countonly"))
                        baseUrl = baseUrl + "/$count";

                    queryUrl = baseUrl + "?";

                    // An inline count is requested as $count=true from version 4 and as
                    // $inlinecount=allpages below it.
                    if (!TextHelper.isNullOrEmpty(operation) && operation.toLowerCase().equals("inlinecount"))
                        if (this.odataVersion >= 4)
                            queryUrl += "$count=true&";
                        else
                            queryUrl += "$inlinecount=allpages&";

                    // A select of 1000 characters or more is left out. Spaces are removed before
                    // encoding, so "Name, Price" becomes "Name,Price".
                    if (!TextHelper.isNullOrEmpty(this.config.get("select")) && this.config.get("select").length() < 1000)
                        queryUrl += "$select=" + this.encodeValue(TextHelper.replace(this.config.get("select"), " ", "")) + "&";

                    if (!TextHelper.isNullOrEmpty(this.config.get("filter")))
                        queryUrl += "$filter=" + this.encodeValue(this.config.get("filter")) + "&";

                    if (!TextHelper.isNullOrEmpty(this.config.get("orderby")) && !operation.toLowerCase().equals("countonly"))
                        queryUrl += "$orderby=" + this.encodeValue(this.config.get("orderby")) + "&";

                    if (!TextHelper.isNullOrEmpty(this.config.get("skip")) && !operation.toLowerCase().equals("countonly"))
                        queryUrl += "$skip=" + this.encodeValue(TextHelper.replace(this.config.get("skip"), " ", "")) + "&";

                    if (!TextHelper.isNullOrEmpty(this.config.get("top")) && !operation.toLowerCase().equals("countonly"))
                        queryUrl += "$top=" + this.encodeValue(TextHelper.replace(this.config.get("top"), " ", "")) + "&";
                }

                //Append expand unless only the count is requested.
                if (!TextHelper.isNullOrEmpty(expand) && !operation.toLowerCase().equals("countonly")) queryUrl += "$expand=" + this.encodeValue(expand) + "&";

                // Custom options lose one leading "&" and get no "&" after them. customurlparams
                // and skiptoken are then appended as given, so each must supply its own separator.
                if (!TextHelper.isNullOrEmpty(this.config.get("customqueryoptions"))) {
                    String customoptions = this.config.get("customqueryoptions");
                    if (customoptions.startsWith("&"))
                        customoptions = customoptions.substring(1);
                    queryUrl += customoptions;
                }


                //Append custom query parameters if necessary
                if (!TextHelper.isNullOrEmpty(this.config.get("customurlparams")))
                    queryUrl += this.config.get("customurlparams");

                //Append the skip token if given
                if (!TextHelper.isNullOrEmpty(this.config.get("skiptoken")))
                    queryUrl += this.config.get("skiptoken");

                // Only one trailing "&" is removed. A query with no options still ends in "?".
                if (queryUrl.endsWith("&"))
                    queryUrl = queryUrl.substring(0, queryUrl.length() - 1);

            }
        } else
            queryUrl = "";

        return queryUrl;

    }

    /**
     * Encodes through ValueCodec set to its format 3 and returns the result as text. decodeValue
     * below uses the same format, in the other direction.
     */
    private String encodeValue(String value) throws ScriptException {

        ValueCodec codec = new ValueCodec();
        codec.setFormat(3);

        codec.setDecodedData(value);
        codec.encode();
        return TextHelper.asString(codec.getEncodedData());

    }

    private String decodeValue(String value) throws ScriptException {
        ValueCodec codec = new ValueCodec();
        codec.setFormat(3);
        codec.setEncodedData(value);
        codec.decode();
        return TextHelper.asString(codec.getDecodedData());

    }


    /**
     * Sends a GET through the given client and returns the body as text. Cookie and Authorization
     * headers come from settings, the version is read from the response, and the client is closed
     * in every case. Failures become an OperationException, using the parsed server error when
     * there is one. The body is decoded with the charset setting when present, and an empty body
     * throws.
     */
    private String getResponse(String queryUrl, RequestClient httpClient) throws ScriptException {

        String result = "";

        httpClient.setUrl(queryUrl);

        try {
            String cookieHeader = this.config.get("cookies");

            if (!TextHelper.isNullOrEmpty(cookieHeader)) {

                //Get the SPOIDCRL Cookie
                int startCookie1 = cookieHeader.indexOf("SPOIDCRL=");
                if (startCookie1 > -1)
                    httpClient.addCookie("SPOIDCRL", cookieHeader.substring(startCookie1 + 9));

            }

            // The Authorization value is built for each request from the context's settings, the
            // verb "GET" and this exact URL.
            if (!TextHelper.isNullOrEmpty(this.config.get("token")))
                httpClient.addHeader("Authorization", AuthorizationBuilder.build(AuthSettings.from(this.config), "GET", queryUrl));

            httpClient.send();
            // Only a successful send updates the version. A request that throws leaves
            // odataVersion unchanged.
            this.detectVersion(httpClient);
        } catch (Exception ex) {
            // The response Content-Type picks JSON or XML parsing. An empty parse result falls
            // back to the exception's own message.
            String errorResponse = httpClient.getErrorResponse();
            if (!TextHelper.isNullOrEmpty(errorResponse)) {
                String parsed = this.parseErrorMessage(errorResponse, httpClient.getContentType());
                if (!parsed.equals(""))
                    throw new OperationException(parsed);
            }
            String message = ex.getMessage();
            throw new OperationException(message);

        } finally {
            // Closing sits in finally so the client is released on success and on each exception
            // path.
            if (!httpClient.isClosed())
                httpClient.close();
        }
        if (!TextHelper.isNullOrEmpty(this.config.get("charset"))) {
            result = TextHelper.decodeBytesAs(httpClient.getResponseData(), this.config.get("charset"));
            this.charset = this.config.get("charset");
        } else
            result = TextHelper.decodeBytes(httpClient.getResponseData());


        // An empty or null body is treated as a failure even when the request itself succeeded.
        if (result == null || result.equals(""))
            throw new OperationException("Unable to get data from " + queryUrl);
        else
            return result;

    }

    /**
     * Posts postdata to queryUrl and returns the reply. Authorization is always built for "POST",
     * including when the real verb is tunneled in x-http-method. Unlike getResponse, an empty
     * reply is returned without error, so callers decide what an empty body means.
     */
    private String postRequest(String queryUrl, String postdata, RequestClient httpClient) throws ScriptException {
        String result = "";

        try {
            if (!TextHelper.isNullOrEmpty(this.config.get("token")))
                httpClient.addHeader("Authorization", AuthorizationBuilder.build(AuthSettings.from(this.config), "POST", queryUrl));

            //POST the string
            httpClient.setUrl(queryUrl);
            httpClient.setPostData(postdata);
            result = httpClient.post(queryUrl);
            this.detectVersion(httpClient);
        } catch (Exception ex) {
            String errorResponse = httpClient.getErrorResponse();
            // When the response has no content type, the lower-cased format, such as "json",
            // stands in, so parseErrorMessage still picks the right parser.
            String defaultFormat = TextHelper.isNullOrEmpty(httpClient.getContentType()) ? this.format.toLowerCase() : httpClient.getContentType();

            if (!TextHelper.isNullOrEmpty(errorResponse)) {

                String parsed = this.parseErrorMessage(errorResponse, defaultFormat);
                if (!parsed.equals(""))
                    throw new OperationException(parsed);
            }
            String message = ex.getMessage();
            throw new OperationException(message);

        } finally {
            if (!httpClient.isClosed())
                httpClient.close();
        }
        // With a charset set, the reply is re-decoded from the raw bytes. Otherwise the text
        // returned by post is kept.
        if (!TextHelper.isNullOrEmpty(this.config.get("charset")))
            result = TextHelper.decodeBytesAs(httpClient.getResponseData(), this.config.get("charset"));

        return result;
    }

    /**
     * Scans the response headers for the first one named OData-Version or DataServiceVersion, in
     * any case, and hands its value to setVersion. With no such header the version stays as it
     * was, and a message is logged instead.
     */
    private void detectVersion(RequestClient httpClient) throws ScriptException {
        this.logMessage(8, "Setting ODataVersion based on response headers.");
        //Set the OData Version
        boolean detected = false;
        if (httpClient.getResponseHeaders() != null) {
            //If Header exists with key "OData-Version" or "DataServiceVersion", then set the OData version to that.
            Enumeration keyEnum = httpClient.getResponseHeaders().keys();

            while (keyEnum.hasMoreElements()) {
                String key = (String) keyEnum.nextElement();

                if (key.equalsIgnoreCase("OData-Version") || key.equalsIgnoreCase("DataServiceVersion")) {
                    String value = (String) httpClient.getResponseHeaders().get(key);
                    //The DataServiceVersion string may end with ';'
                    if (value.endsWith(";")) value = value.substring(0, value.length() - 1);
                    this.logMessage(8, "Setting ODataVersion based on header " + key + " to value : '" + value + "'");
                    this.setVersion(value);

                    detected = true;
                    break;
                }
            }

        }

        if (!detected)
            this.logMessage(8, "Unable to locate an appropriate header in the response to auto detect the OData Version from out of " + httpClient.getResponseHeaders().size() + " headers.");
    }


    /**
     * Extracts a readable message from an error body, or returns "" when none is found. A format
     * containing "json" is read as JSON, at /json/odata.error/message/value before version 4 and
     * /json/error/message from 4 on; an inner error value is preferred over an inner error
     * message. Anything else is read as XML at /error/message and /error/innererror/message. Any
     * exception during parsing is swallowed, so the method returns whatever was built so far.
     */
    private String parseErrorMessage(String data, String format) {
        String errorMessage = "";
        try {

            if (!TextHelper.isNullOrEmpty(format) && format.toLowerCase().contains("json")) {
                JsonPathReader jr = new JsonPathReader();

                jr.load(data);
                if (this.odataVersion < 4) {
                    if (jr.hasPath("/json/odata.error/message/value")) {
                        jr.selectPath("/json/odata.error/message/value");
                        // Quotes around the selected JSON value are removed after unescaping, so
                        // "\"Not found\"" gives "Server reported error: Not found".
                        errorMessage = "Server reported error: " + this.stripQuotes(TextHelper.jsonUnescape(jr.getValue()));

                        if (jr.hasPath("/json/odata.error/innererror/value")) {
                            jr.selectPath("/json/odata.error/innererror/value");
                            if (!TextHelper.isNullOrEmpty(jr.getValue()))
                                errorMessage += " Inner Exception: " + this.stripQuotes(TextHelper.jsonUnescape(jr.getValue()));
                        } else if (jr.hasPath("/json/odata.error/innererror/message")) {
                            jr.selectPath("/json/odata.error/innererror/message");
                            if (!TextHelper.isNullOrEmpty(jr.getValue()))
                                errorMessage += " Inner Exception: " + this.stripQuotes(TextHelper.jsonUnescape(jr.getValue()));
                        }
                    }
                } else {
                    if (jr.hasPath("/json/error/message")) {
                        jr.selectPath("/json/error/message");
                        errorMessage = "Server reported error: " + this.stripQuotes(TextHelper.jsonUnescape(jr.getValue()));

                        if (jr.hasPath("/json/error/innererror/value")) {
                            jr.selectPath("/json/error/innererror/value");
                            if (!TextHelper.isNullOrEmpty(jr.getValue()))
                                errorMessage += " Inner Exception: " + this.stripQuotes(TextHelper.jsonUnescape(jr.getValue()));
                        } else if (jr.hasPath("/json/error/innererror/message")) {
                            jr.selectPath("/json/error/innererror/message");
                            if (!TextHelper.isNullOrEmpty(jr.getValue()))
                                errorMessage += " Inner Exception: " + this.stripQuotes(TextHelper.jsonUnescape(jr.getValue()));
                        }
                    }

                }


            } else {
                XmlPathReader xmlDocument = new XmlPathReader();

                xmlDocument.configure("ResolveXPathOnSet=true");
                xmlDocument.load(data);
                if (xmlDocument.hasPath("/error/message")) {

                    xmlDocument.selectPath("/error/message");
                    // In XML both parts are appended independently, so an inner message alone
                    // gives a string starting with " Inner Exception: ".
                    errorMessage += "Server reported error: " + TextHelper.xmlDecode(xmlDocument.getText());
                }
                if (xmlDocument.hasPath("/error/innererror/message")) {

                    xmlDocument.selectPath("/error/innererror/message");
                    errorMessage += " Inner Exception: " + TextHelper.xmlDecode(xmlDocument.getText());
                }
            }

        } catch (Exception ex) {
        }
        return errorMessage;

    }

    /**
     * Returns true only when the reader's current node has an attribute named "null" with value
     * "true". The scan stops at the first "null" attribute that has any other value.
     */
    protected boolean isNullValue(XmlPathReader reader) {
        boolean isNull = false;
        for (int i = 0; i < reader.attributeCount(); i++) {
            if (reader.attributeName(i).equals("null")) {
                if (reader.attributeValue(i).equals("true"))
                    isNull = true;
                else
                    break;
            }

        }
        return isNull;
    }

    /**
     * Joins every value of the repeated link setting in order, separated by CRLF for ATOM and by a
     * comma and CRLF otherwise. With no links it returns "".
     */
    private String linkList(OperationContext config, String format) throws ScriptException {
        StringBuilder links = new StringBuilder();

        for (int j = 0; j < config.count("link"); j++) {
            if (links.length() > 0 && format.equals("ATOM"))
                links.append("\r\n");
            else if (links.length() > 0)
                links.append(",\r\n");
            links.append(config.getAt("link", j));
        }
        return links.toString();
    }


    /**
     * Reads the parallel propertyname, propertyvalue and propertytype lists, matched by index, and
     * sorts each entry by its type. Collections and Edm.* primitives go to entityProperties; other
     * types go to complexProperties, either as a member of a named complex type or as a single
     * typed value. Duplicate primitive names and duplicate members of one complex type throw.
     */
    protected void loadProperties() throws ScriptException {

        int counter = this.config.count("propertyname");

        int valuecount = this.config.count("propertyvalue");

        //Check that the number of property names, values and types are equal
        if (counter == valuecount && counter == this.config.count("propertytype")) {
            //Add each property and values to the entity properties dictionary.
            for (int i = 0; i < counter; i++) {
                EntityProperty ep = new EntityProperty();

                String propname = this.config.getAt("propertyname", i);
                String proptype = this.config.getAt("propertytype", i);
                ep.value = this.config.getAt("propertyvalue", i);

                // A collection keeps its name, type and raw value, and a later entry with the same
                // name replaces it without an error.
                if (proptype.indexOf("#Collection(") == 0) {
                    ep.name = propname;
                    ep.type = proptype;

                    this.entityProperties.put(ep.name, ep);
                } else if (proptype.indexOf("Edm.") != 0 && propname.indexOf('.') > 0) {
                    //Complex property: the name is "<complex type>.<property>", the type is "<complex type>.Edm.<primitive>"
                    String typePrefix = proptype.substring(0, proptype.indexOf("Edm."));
                    ComplexType complexType = new ComplexType();

                    // For example, name "Address.City" with type "NS.Address.Edm.String" gives
                    // member City of complex Address, with type Edm.String and typeName
                    // NS.Address. A name that starts with the type prefix, such as
                    // "NS.Address.Home.City", drops the prefix first and gives member City of
                    // Home.
                    if (propname.startsWith(typePrefix)) {
                        String nameAfterPrefix = propname.substring(typePrefix.length());
                        ep.name = nameAfterPrefix.substring(nameAfterPrefix.indexOf('.') + 1);
                        complexType.name = nameAfterPrefix.substring(0, nameAfterPrefix.indexOf('.'));
                    } else {
                        ep.name = propname.substring(propname.indexOf('.') + 1);
                        complexType.name = propname.substring(0, propname.indexOf('.'));
                    }
                    ep.type = proptype.substring(proptype.indexOf("Edm."));

                    // The first member of a complex type creates it and sets its typeName. Later
                    // members are added to the existing entry, and a repeated member name throws.
                    if (this.complexProperties.containsKey(complexType.name)) {
                        if (((ComplexType) this.complexProperties.get(complexType.name)).properties.containsKey(ep.name)) {
                            throw new OperationException("Detected an attempt to insert an invalid Complex Type.");
                        } else {
                            ((ComplexType) this.complexProperties.get(complexType.name)).properties.put(ep.name, ep);
                        }
                    } else {
                        complexType.typeName = proptype.substring(0, proptype.indexOf("Edm.") - 1);
                        complexType.properties.put(ep.name, ep);
                        this.complexProperties.put(complexType.name, complexType);
                    }
                } else if (proptype.indexOf("Edm.") != 0) {
                    if (this.format.equals("JSON"))
                        ep.value = this.config.getAt("propertyvalue", i);

                    ep.name = propname;
                    // A type that does not start with "Edm." and whose name has no dot is written
                    // whole, as a single typed value. "NS.Color.Edm.Int32" keeps only "NS.Color"
                    // as its type, "NS.Color" stays as it is, and the value is sent unchanged.
                    ep.type = proptype.indexOf(".Edm.") < 0 ? proptype : proptype.substring(0, proptype.indexOf(".Edm."));

                    this.complexProperties.put(ep.name, ep);
                } else {
                    //Primitive Property
                    ep.name = this.config.getAt("propertyname", i);
                    ep.type = this.config.getAt("propertytype", i);
                    // Duplicate primitive names are rejected because the second entry would
                    // replace the first in the table.
                    if (this.entityProperties.containsKey(ep.name))
                        throw new OperationException("Two properties cannot have the same name.");
                    this.entityProperties.put(ep.name, ep);
                }
            }
        } else {
            // The three counts are appended with no separators, so 3 names, 2 values and 3 types
            // give "... not equal. 323".
            throw new OperationException("The number of property names, values, and types are not equal. " + counter + valuecount + this.config.count("propertytype"));
        }


    }

    /**
     * Writes one d: element for a property. An empty value gives m:null="true". Text and numeric
     * types, and an empty type, are XML-encoded as given. Booleans are lower-cased, so "TRUE"
     * gives "true", and date and time types go through the static patterns. Any other type throws,
     * with a pointer to the CSDL type list for the current version.
     */
    private String atomProperty(EntityProperty p, String tabs) throws ScriptException {
        String returnValue = "";

        //Check if the property value is blank.  If it is, add a null value
        if (p.value.equals("")) {
            returnValue = tabs + "<d:" + p.name + " m:null=\"true\"/>\r\n";
        } else if (p.type.equals("Edm.String") || p.type.equals("Edm.Binary") ||
                p.type.equals("Edm.Duration") || p.type.equals("") ||
                p.type.equals("Edm.Decimal") || p.type.equals("Edm.Double") ||
                p.type.equals("Edm.Single") || p.type.equals("Edm.Guid") ||
                p.type.equals("Edm.Int16") || p.type.equals("Edm.Int32") ||
                p.type.equals("Edm.Int64") || p.type.equals("Edm.SByte") ||
                p.type.equals("Edm.Byte")

        ) {

            //Text and numeric values are written as they are.
            returnValue = tabs + "<d:" + p.name + " m:type=\"" + p.type + "\">" + TextHelper.xmlEncode(p.value) + "</d:" + p.name + ">\r\n";
        } else if (p.type.equals("Edm.Boolean")) {
            returnValue = tabs + "<d:" + p.name + " m:type=\"Edm.Boolean\">" + TextHelper.xmlEncode(p.value.toLowerCase()) + "</d:" + p.name + ">\r\n";
        } else if (p.type.equals("Edm.DateTime") || p.type.equals("Edm.DateTimeOffset")) {
            returnValue = tabs + "<d:" + p.name + " m:type=\"" + p.type + "\">" + TextHelper.xmlEncode(this.formatDateTime(p.value)) + "</d:" + p.name + ">\r\n";
        } else if (p.type.equals("Edm.Date")) {
            returnValue = tabs + "<d:" + p.name + " m:type=\"" + p.type + "\">" + TextHelper.xmlEncode(this.formatDate(p.value)) + "</d:" + p.name + ">\r\n";
        } else if (p.type.equals("Edm.Time") || p.type.equals("Edm.TimeOfDay")) {
            returnValue = tabs + "<d:" + p.name + " m:type=\"" + p.type + "\">" + TextHelper.xmlEncode(this.formatTime(p.value)) + "</d:" + p.name + ">\r\n";
        } else {
            throw new OperationException("The type " + p.type + " is not a recognized type. Please choose from the available types listed on " + (this.odataVersion >= 4 ? "http://docs.oasis-open.org/odata/odata/v4.0/odata-v4.0-part3-csdl.html" : "http://www.odata.org/documentation/odata-version-3-0/common-schema-definition-language-csdl"));
        }
        return returnValue;
    }

    /**
     * Writes one "name": value JSON member. An empty value gives null. Strings, binary, duration,
     * guid and an empty type are quoted, and numbers and booleans are written bare. The values
     * "NaN", "INF" and "-INF" are always quoted, so Edm.Int32 "5" gives 5 but Edm.Double "INF"
     * gives "INF". Date and time types are formatted and quoted, and unknown types throw.
     */
    private String jsonProperty(EntityProperty p, String tabs) throws ScriptException {
        String returnValue = "";

        //Check if the property value is blank.  If it is, add a null value
        if (p.value.equals("")) {
            returnValue = tabs + TextHelper.jsonQuote(p.name) + ": null";
        } else if (p.type.equals("Edm.String") || p.type.equals("Edm.Binary") ||
                p.type.equals("Edm.Duration") || p.type.equals("") ||
                p.type.equals("Edm.Decimal") || p.type.equals("Edm.Double") ||
                p.type.equals("Edm.Single") || p.type.equals("Edm.Guid") ||
                p.type.equals("Edm.Int16") || p.type.equals("Edm.Int32") ||
                p.type.equals("Edm.Int64") || p.type.equals("Edm.SByte") ||
                p.type.equals("Edm.Byte") ||
                p.type.equals("Edm.Boolean")

        ) {
            //Non-numeric values and the special floating point values are written as text.
            boolean isText = (!p.type.equals("Edm.Boolean") &&
                    !p.type.equals("Edm.Byte") && !p.type.equals("Edm.SByte") && !p.type.equals("Edm.Int16") && !p.type.equals("Edm.Int32") &&
                    !p.type.equals("Edm.Int64") && !p.type.equals("Edm.Single") && !p.type.equals("Edm.Double") && !p.type.equals("Edm.Decimal")) ||
                    p.value.equals("NaN") || p.value.equals("INF") || p.value.equals("-INF");

            if (!isText && TextHelper.isNullOrEmpty(p.value))
                p.value = "null";
            returnValue = tabs + TextHelper.jsonQuote(p.name) + ": " + TextHelper.jsonValue(p.value, isText);
        } else if (p.type.equals("Edm.DateTime") || p.type.equals("Edm.DateTimeOffset")) {
            returnValue = tabs + TextHelper.jsonQuote(p.name) + ": " + TextHelper.jsonQuote(this.formatDateTime(p.value));
        } else if (p.type.equals("Edm.Date")) {
            returnValue = tabs + TextHelper.jsonQuote(p.name) + ": " + TextHelper.jsonQuote(this.formatDate(p.value));
        } else if (p.type.equals("Edm.Time") || p.type.equals("Edm.TimeOfDay")) {
            returnValue = tabs + TextHelper.jsonQuote(p.name) + ": " + TextHelper.jsonQuote(this.formatTime(p.value));
        } else {
            throw new OperationException("The type " + p.type + " is not a recognized type. Please choose from the available types listed on " + (this.odataVersion >= 4 ? "http://docs.oasis-open.org/odata/odata/v4.0/odata-v4.0-part3-csdl.html" : "http://www.odata.org/documentation/odata-version-3-0/common-schema-definition-language-csdl"));
        }
        return returnValue;
    }

    /**
     * Removes one pair of surrounding double quotes. The length check keeps a lone quote character
     * unchanged, since it both starts and ends with a quote.
     */
    public String stripQuotes(String value) {
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1)
            return value.substring(1, value.length() - 1);

        return value;
    }

    /**
     * Parses any input the converter accepts and formats it with the static pattern. Changing the
     * pattern through the constructor changes the output of this method for every instance.
     */
    protected String formatDateTime(String inputDate) throws ScriptException {
        return this.converter.parse(inputDate).format(ODataService.dateTimeFormat);

    }

    protected String formatDate(String inputDate) throws ScriptException {
        return this.converter.parse(inputDate).format(ODataService.dateFormat);
    }

    protected String formatTime(String inputDate) throws ScriptException {
        return this.converter.parse(inputDate).format(ODataService.timeFormat);
    }


    /**
     * Any format other than ATOM, XML or empty asks for JSON: full metadata from version 4 and
     * verbose JSON below it. Otherwise the Atom, atomsvc and XML types are offered.
     */
    private void setAcceptHeader(RequestClient httpClient) throws ScriptException {
        if (!this.format.equals("ATOM") && !this.format.equals("XML") && !this.format.equals(""))
            if (this.odataVersion >= 4)
                httpClient.addHeader("accept", "application/json;odata.metadata=full");
            else
                httpClient.addHeader("accept", "application/json;odata=verbose");
        else
            httpClient.addHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml");
    }

    /**
     * From version 4 the header is OData-MaxVersion 4.0; from 3 up to 4 it is
     * MaxDataServiceVersion from maxVersion, which is "3.0". Below version 3 no version header is
     * sent.
     */
    private void setVersionHeader(RequestClient httpClient) throws ScriptException {
        this.logMessage(8, "Setting ODataVersion Header. Detected Version: " + this.odataVersion);
        if (this.odataVersion >= 4)
            httpClient.addHeader("OData-MaxVersion", "4.0");
        else if (this.odataVersion >= 3 && this.odataVersion < 4)
            httpClient.addHeader("MaxDataServiceVersion", maxVersion(this.odataVersion));
    }


    /**
     * The namespace of the d: properties and of <uri>, from the namespace chosen by version: the
     * metadata namespace without its last slash before OData 4, "<odata namespace>data" from 4 on.
     */
    private String dataNamespace(String namespace) {
        return this.odataVersion < 4 ? namespace.substring(0, namespace.length() - 1) : namespace + "data";
    }

    /**
     * Maps a version to its major level, so 4.01 gives "4.0", 3.5 gives "3.0", 2.0 gives "2.0",
     * and anything below 2 gives "1.0".
     */
    public String maxVersion(double version) {
        if (version >= 4)
            return "4.0";
        else if (version >= 3 && version < 4)
            return "3.0";
        else if (version >= 2 && version < 3)
            return "2.0";
        else
            return "1.0";
    }

    public String getServiceUrl() {
        return this.serviceUrl;
    }

    /**
     * Stored as given. executeQuery adds the trailing slash later, and buildUrl adds one where its
     * action needs it.
     */
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * An empty value leaves the version unchanged. Text is read with US number rules, so "4.01"
     * gives 4.01, and text that cannot be read falls back to 3.0.
     */
    public void setVersion(String odataVersion) throws ScriptException {
        if (!TextHelper.isNullOrEmpty(odataVersion)) {
            this.odataVersion = TextHelper.toDouble(odataVersion, 3.0d, Locale.US);
            this.logMessage(8, "Detected ODataVersion set to: " + this.odataVersion);
        }
    }

    public void setFormat(String format) throws ScriptException {
        // Only JSON or ATOM, in any letter case, is accepted and kept in upper case. Any other
        // value leaves the format unchanged.
        if (format.toUpperCase().equals("JSON") || format.toUpperCase().equals("ATOM"))
            this.format = format.toUpperCase();	//Format is only ATOM or JSON
    }

    /**
     * Reads customheaders as Key:value lines split on LF, dropping every CR. Each line is split at
     * its first colon, and both the key and the value must be non-empty. The value keeps any
     * leading space, so "X-Trace: 7" adds X-Trace with the value " 7", while a line with no colon
     * is ignored.
     */
    private void applyCustomHeaders(RequestClient httpClient) throws ScriptException {
        if (!TextHelper.isNullOrEmpty(this.config.get("customheaders"))) {
            //Format: Key1:value1\nKey2:value2...\nKeyN:ValueN
            String[] headerList = TextHelper.splitOn(this.config.get("customheaders"), '\n');
            for (int i = 0; i < headerList.length; i++) {
                headerList[i] = headerList[i].replace("\r", "");
                int splitter = headerList[i].indexOf(':');
                if (splitter > 0 && headerList[i].length() > splitter + 1) {
                    String key = headerList[i].substring(0, splitter);
                    String value = headerList[i].substring(splitter + 1);
                    httpClient.addHeader(key, value);
                }
            }

        }
    }

    /**
     * Writes a message only when logfile and verbosity are both set and the verbosity, read as an
     * integer and 1 when unreadable, is at least the given level. Every call in this class passes
     * level 8.
     */
    protected void logMessage(int verbosityLevel, String message) throws ScriptException {
        if (!TextHelper.isNullOrEmpty(this.config.get("logfile")) && !TextHelper.isNullOrEmpty(this.config.get("verbosity")) && TextHelper.toInt(this.config.get("verbosity"), 1) >= verbosityLevel)
            LogWriter.forFile(this.config.get("logfile")).write(TextHelper.toInt(this.config.get("verbosity"), 1), message);

    }

}
