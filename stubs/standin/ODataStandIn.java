// Stand-in for the OData service the driver talks to (an SAP gateway style OData 2 service):
// Apache Olingo OData 2 on Jetty 9.4, with a small annotated model (Categories 1 - n Products)
// and a filter that answers "x-csrf-token: Fetch" with a fresh token and session cookie.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.olingo.odata2.annotation.processor.core.ListsProcessor;
import org.apache.olingo.odata2.annotation.processor.core.datasource.AnnotationInMemoryDs;
import org.apache.olingo.odata2.annotation.processor.core.datasource.AnnotationValueAccess;
import org.apache.olingo.odata2.annotation.processor.core.edm.AnnotationEdmProvider;
import org.apache.olingo.odata2.api.ODataService;
import org.apache.olingo.odata2.api.ODataServiceFactory;
import org.apache.olingo.odata2.api.annotation.edm.EdmEntityType;
import org.apache.olingo.odata2.api.annotation.edm.EdmKey;
import org.apache.olingo.odata2.api.annotation.edm.EdmNavigationProperty;
import org.apache.olingo.odata2.api.annotation.edm.EdmNavigationProperty.Multiplicity;
import org.apache.olingo.odata2.api.annotation.edm.EdmProperty;
import org.apache.olingo.odata2.api.annotation.edm.EdmType;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.exception.ODataApplicationException;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.apache.olingo.odata2.api.exception.ODataNotFoundException;
import org.apache.olingo.odata2.api.exception.ODataNotImplementedException;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.core.servlet.ODataServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ODataStandIn {
  static final String NS = "StandIn";
  static final List<Class<?>> MODEL = List.of(Category.class, Product.class);

  @EdmEntityType(name = "Category", namespace = NS)
  @org.apache.olingo.odata2.api.annotation.edm.EdmEntitySet(name = "Categories")
  public static class Category {
    @EdmKey @EdmProperty(name = "Id", type = EdmType.INT32) Integer id;
    @EdmProperty(name = "Name", type = EdmType.STRING) String name;
    @EdmNavigationProperty(name = "Products", toType = Product.class, association = "CategoryProducts",
        toMultiplicity = Multiplicity.MANY)
    List<Product> products = new ArrayList<>();
  }

  @EdmEntityType(name = "Product", namespace = NS)
  @org.apache.olingo.odata2.api.annotation.edm.EdmEntitySet(name = "Products")
  public static class Product {
    @EdmKey @EdmProperty(name = "Id", type = EdmType.INT32) Integer id;
    @EdmProperty(name = "Name", type = EdmType.STRING) String name;
    @EdmProperty(name = "Price", type = EdmType.DECIMAL) BigDecimal price;
    @EdmProperty(name = "InStock", type = EdmType.BOOLEAN) Boolean inStock;
    @EdmProperty(name = "Released", type = EdmType.DATE_TIME) Calendar released;
    @EdmProperty(name = "ShipTime", type = EdmType.TIME) Calendar shipTime;
    @EdmNavigationProperty(name = "Categories", toType = Category.class, association = "CategoryProducts",
        toMultiplicity = Multiplicity.ZERO_OR_ONE)
    Category category;
  }

  /**
   * Olingo's in-memory data, plus what it lacks: an Id of 0 is generated like a missing one,
   * a product is in one category at a time, and $links can be deleted.
   */
  static class Data extends AnnotationInMemoryDs {
    Data() throws ODataException {
      super(MODEL, false);
    }

    @Override
    public void createData(EdmEntitySet set, Object o)
        throws ODataNotImplementedException, EdmException, ODataApplicationException {
      if (o instanceof Product p && Integer.valueOf(0).equals(p.id)) p.id = null;
      if (o instanceof Category c && Integer.valueOf(0).equals(c.id)) c.id = null;
      super.createData(set, o);
    }

    @Override
    public void writeRelation(EdmEntitySet s, Object src, EdmEntitySet t, Map<String, Object> keys)
        throws ODataNotFoundException {
      Category c = new Category();
      c.id = (Integer) keys.get("Id");
      Product p = product(src, keys);
      c = src instanceof Category k ? k : getDataStore(Category.class).read(c);
      if (p == null || c == null) throw new ODataNotFoundException(ODataNotFoundException.ENTITY);
      link(p, c);
    }

    @Override
    public void deleteRelation(EdmEntitySet s, Object src, EdmEntitySet t, Map<String, Object> keys) {
      link(product(src, keys), null);
    }

    private Product product(Object src, Map<String, Object> keys) {
      Product p = new Product();
      p.id = (Integer) keys.get("Id");
      return src instanceof Product k ? k : getDataStore(Product.class).read(p);
    }

    static void link(Product p, Category c) {
      if (p.category != null) p.category.products.remove(p);
      p.category = c;
      if (c != null) c.products.add(p);
    }
  }

  /** Olingo makes one per request; the data lives in the servlet context of its server. */
  public static class Factory extends ODataServiceFactory {
    @Override
    public ODataService createService(ODataContext ctx) throws ODataException {
      HttpServletRequest r = (HttpServletRequest) ctx.getParameter(ODataContext.HTTP_SERVLET_REQUEST_OBJECT);
      ODataStandIn s = (ODataStandIn) r.getServletContext().getAttribute(ODataStandIn.class.getName());
      return createODataSingleProcessorService(s.edm, new ListsProcessor(s.ds, new AnnotationValueAccess()));
    }
  }

  /** The SAP gateway part: "x-csrf-token: Fetch" gets a fresh token and session cookie. */
  public static class CsrfFilter implements Filter {
    public void init(FilterConfig config) {}

    public void destroy() {}

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
        throws IOException, ServletException {
      if ("Fetch".equalsIgnoreCase(((HttpServletRequest) req).getHeader("x-csrf-token"))) {
        HttpServletResponse r = (HttpServletResponse) res;
        r.setHeader("x-csrf-token", UUID.randomUUID().toString().replace("-", ""));
        r.addHeader("Set-Cookie", "SAP_SESSIONID_STANDIN=" + UUID.randomUUID() + "; Path=/");
      }
      chain.doFilter(req, res);
    }
  }

  private final Server server;
  private final Data ds;
  private final AnnotationEdmProvider edm;

  private ODataStandIn(int port) throws Exception {
    ds = new Data();
    edm = new AnnotationEdmProvider(MODEL);
    seed();
    server = new Server();
    ServerConnector c = new ServerConnector(server);
    c.setHost("127.0.0.1");
    c.setPort(port);
    server.addConnector(c);
    ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    ctx.setContextPath("/odata.svc");
    ctx.setAttribute(ODataStandIn.class.getName(), this);
    ServletHolder h = ctx.addServlet(ODataServlet.class, "/*");
    h.setInitParameter(ODataServiceFactory.FACTORY_LABEL, Factory.class.getName());
    ctx.addFilter(CsrfFilter.class, "/*", java.util.EnumSet.of(DispatcherType.REQUEST));
    server.setHandler(ctx);
    server.start();
  }

  private void seed() throws Exception {
    Category[] cats = new Category[2];
    for (int i = 0; i < 2; i++) {
      cats[i] = new Category();
      cats[i].id = i + 1;
      cats[i].name = new String[] {"Beverages", "Condiments"}[i];
      ds.getDataStore(Category.class).create(cats[i]);
    }
    String[][] rows = {{"Chai", "18.5"}, {"Chang", "19"}, {"Aniseed Syrup", "10"}};
    for (int i = 0; i < 3; i++) {
      Product p = new Product();
      p.id = i + 1;
      p.name = rows[i][0];
      p.price = new BigDecimal(rows[i][1]);
      p.inStock = i != 1;
      p.released = utc(2020 + i, 0, 15, 0, 0);
      p.shipTime = utc(1970, 0, 1, 8 + i, 30);
      ds.getDataStore(Product.class).create(p);
      Data.link(p, cats[i / 2]);
    }
  }

  private static Calendar utc(int y, int m, int d, int h, int min) {
    Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.set(y, m, d, h, min, 0);
    return c;
  }

  /** Starts the service on 127.0.0.1 (port 0 = any free port). */
  public static ODataStandIn start(int port) throws Exception {
    return new ODataStandIn(port);
  }

  public int port() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** The service root, ending with a slash. */
  public String url() {
    return "http://127.0.0.1:" + port() + "/odata.svc/";
  }

  public void stop() throws Exception {
    server.stop();
  }

  public static void main(String[] args) throws Exception {
    ODataStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println(s.url());
    s.server.join();
  }
}
