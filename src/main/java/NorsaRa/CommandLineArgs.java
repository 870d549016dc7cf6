package NorsaRa;
public class CommandLineArgs {
  public boolean has(String option) { throw new UnsupportedOperationException("skeleton"); }
  public String get(String option) { throw new UnsupportedOperationException("skeleton"); }
}
