/*
 * Checks and stores a licence tied to one machine. saveLicense writes the key, an optional expiry
 * and this machine's node id to one properties file per product number. checkMachineKey reads the
 * file back, requires its node id to equal LIC_GETNODEID and works out the days left. Both sides
 * compute the node id from the network addresses, host name and OS, so any change to those inputs
 * makes saved licences stop matching.
 */
package NorsaRa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

/**
 * The licence saved on this machine: a properties file (nodeid, key, optional expires
 * yyyy-MM-dd) at <user.home>/.odata2015/license-<product>.properties. No key is made here.
 */
public class Licensing {
  /**
   * Returns the key of the licence saved for the product on this machine; result[0] gets the
   * days left (-1 without expiry). Fails without a licence, for another machine or expired.
   */
  public static String checkMachineKey(int product, Class cls, int[] result) throws ScriptException {
    File f = file(product);
    // No file for this product number means no licence; the message text comes from Localization.
    if (!f.isFile()) throw new ScriptException(Localization.get("license.none"));
    Properties p = new Properties();
    try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
      p.load(r);
    } catch (IOException e) {
      throw new ScriptException("The license file could not be read: " + e.getMessage());
    }
    // Node ids are compared exactly, so a file without a nodeid also fails here.
    if (!LIC_GETNODEID().equals(p.getProperty("nodeid"))) {
      throw new ScriptException("The license on this machine was issued for another machine.");
    }
    String expires = p.getProperty("expires", "").trim();
    // -1 is set first so that a licence without expiry reports it; result needs at least one slot.
    result[0] = -1;
    if (!expires.isEmpty()) {
      long days;
      try {
        // Counts the days from today to the expiry: a licence expiring today gives 0 and still
        // passes, and one that expired yesterday gives -1 and fails.
        days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expires));
      } catch (RuntimeException e) {
        throw new ScriptException("The license has an invalid expiry date: " + expires);
      }
      if (days < 0) throw new ScriptException("The license expired on " + expires + ".");
      result[0] = (int) days;
    }
    // A file without a key value yields "".
    return p.getProperty("key", "");
  }

  /**
   * SHA-256 of this machine's sorted MAC addresses, host name, os.name and os.arch, shown as
   * "XXXX-XXXX-XXXX-XXXX".
   */
  public static String LIC_GETNODEID() {
    List<String> parts = new ArrayList<>();
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        byte[] mac = ni.getHardwareAddress();
        if (mac != null && mac.length > 0) parts.add(HexFormat.of().formatHex(mac));
      }
    } catch (IOException e) {
      // no interfaces to read: the other parts still identify the machine
    }
    // Sorting makes the id independent of the order the system lists interfaces in; the host and
    // OS parts follow in a fixed order after it.
    Collections.sort(parts);
    parts.add(hostName());
    parts.add(System.getProperty("os.name"));
    parts.add(System.getProperty("os.arch"));
    byte[] hash;
    try {
      // The parts are joined by newlines before hashing.
      hash = MessageDigest.getInstance("SHA-256").digest(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    // Only the first 8 bytes of the hash are used, giving 16 upper-case hex digits split into four
    // groups of four.
    String hex = HexFormat.of().withUpperCase().formatHex(hash, 0, 8);
    return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12);
  }

  /** Saves the licence the server granted for this machine; expires may be "" (none). */
  public static void saveLicense(int product, String key, String expires) throws ScriptException {
    Properties p = new Properties();
    // The node id is computed at save time, so the file matches only the machine that saved it.
    p.setProperty("nodeid", LIC_GETNODEID());
    p.setProperty("key", key);
    if (expires != null && !expires.isEmpty()) p.setProperty("expires", expires);
    File f = file(product);
    // Creates the directory if it is absent; if it cannot be made, the write below fails and is
    // reported.
    f.getParentFile().mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
      // Properties.store still writes its timestamp comment line even with a null comment.
      p.store(w, null);
    } catch (IOException e) {
      throw new ScriptException("The license could not be saved: " + e.getMessage());
    }
  }

  private static File file(int product) {
    return new File(new File(System.getProperty("user.home"), ".odata2015"), "license-" + product + ".properties");
  }

  private static String hostName() {
    try {
      // /etc/hostname is read first. When it is missing or empty, the name from InetAddress is
      // used, and "" if that lookup fails too.
      String name = Files.readString(Path.of("/etc/hostname")).trim();
      if (!name.isEmpty()) return name;
    } catch (IOException e) {
      // not there: ask the network layer
    }
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      return "";
    }
  }
}
