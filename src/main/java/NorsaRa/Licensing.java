package NorsaRa;
public class Licensing {
  public static String checkMachineKey(int product, Class cls, int[] result) throws ScriptException { throw new UnsupportedOperationException("skeleton"); }
  public static String LIC_GETNODEID() { throw new UnsupportedOperationException("skeleton"); }
}
