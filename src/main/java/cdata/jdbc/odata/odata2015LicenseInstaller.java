package cdata.jdbc.odata;
import java.io.Reader;
public class odata2015LicenseInstaller {
  public void setResponseReader(Reader reader) { throw new UnsupportedOperationException("skeleton"); }
  public void install() throws Exception { throw new UnsupportedOperationException("skeleton"); }
}
