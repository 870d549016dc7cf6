package NorsaRa;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Encodes and decodes values; only format 3, URL percent-encoding (RFC 3986), is supported. */
public class ValueCodec {
  private int format;
  private String decodedText = "";
  private String encodedText = "";
  private byte[] encoded = new byte[0];
  private byte[] decoded = new byte[0];

  public void setFormat(int format) {
    this.format = format;
  }

  public void setDecodedData(String data) {
    decodedText = data == null ? "" : data;
  }

  /** Keeps A-Z a-z 0-9 - . _ ~ and writes every other UTF-8 byte as %XX (a space is %20). */
  public void encode() throws ScriptException {
    checkFormat();
    StringBuilder sb = new StringBuilder();
    for (byte b : decodedText.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xff);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0)
        sb.append(c);
      else
        sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
    }
    encoded = sb.toString().getBytes(StandardCharsets.US_ASCII);
  }

  public byte[] getEncodedData() {
    return encoded;
  }

  public void setEncodedData(String data) {
    encodedText = data == null ? "" : data;
  }

  /** Turns each %XX into its byte; a '%' not followed by two hex digits stays as it is. */
  public void decode() throws ScriptException {
    checkFormat();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] in = encodedText.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < in.length; i++) {
      int hi = i + 2 < in.length && in[i] == '%' ? Character.digit(in[i + 1], 16) : -1;
      int lo = hi < 0 ? -1 : Character.digit(in[i + 2], 16);
      if (lo < 0) {
        out.write(in[i]);
      } else {
        out.write(hi * 16 + lo);
        i += 2;
      }
    }
    decoded = out.toByteArray();
  }

  public byte[] getDecodedData() {
    return decoded;
  }

  private void checkFormat() throws ScriptException {
    if (format != 3) throw new ScriptException("Unsupported encoding format: " + format);
  }
}
