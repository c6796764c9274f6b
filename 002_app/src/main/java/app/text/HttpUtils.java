/*
 * Offers small helpers for timing, host lookup, map access and HTTP-style header text. The main
 * work is in parseHeaders, which splits a CRLF-separated header block into logical lines. It joins
 * folded continuation lines, then splits each line into a name and value at the first colon
 * outside double quotes, and appends SpacedText entries to the caller's Vector. The getHeaderName
 * and getHeaderValue methods handle single header lines, and resolveAddress picks one address
 * family from a DNS lookup.
 */
package app.text;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class HttpUtils
{
  public static long currentMillis()
  {
    return System.currentTimeMillis();
  }
  
  /**
   * An interrupt is swallowed, so this returns after notification, interruption or roughly millis;
   * the caller must hold obj's monitor, as Object.wait requires.
   */
  public static void waitFor(Object obj, int millis) {
    try {
      obj.wait(millis);
    } catch (InterruptedException localInterruptedException) {}
  }
  
  /**
   * Returns the first resolved address of the preferred family; lookup failures are wrapped in
   * CodecException, and a host with no address of that family also throws.
   */
  public static InetAddress resolveAddress(String hostname, boolean preferIpv6)
  {
    InetAddress[] addresses;
    try {
      addresses = InetAddress.getAllByName(hostname);
    } catch (Exception e) {
      throw new CodecException(e);
    }
    for (int i = 0; i < addresses.length; i++) {
      if ((preferIpv6) && ((addresses[i] instanceof Inet6Address))) {
        return addresses[i];
      }
      if ((!preferIpv6) && (!(addresses[i] instanceof Inet6Address))) {
        return addresses[i];
      }
    }
    throw new CodecException(0, ConfigStringDecryptor.renderIntTriple(0, 23, 122) + (preferIpv6 ? "" : "") + ConfigStringDecryptor.renderIntTriple(23, 23, 42) + hostname + "");
  }
  
  public static Object getValue(Map map, Object key) {
    return map.get(key);
  }
  
  public static void putValue(Map map, Object key, Object value) {
    map.put(key, value);
  }
  
  /**
   * A Hashtable is cloned so the iterator walks a snapshot of its keys; other maps are iterated
   * through their live key set.
   */
  public static IteratorWrapper keyIterator(Map map) {
    if ((map instanceof Hashtable)) {
      map = (Map)((Hashtable)map).clone();
    }
    Collection c = map.keySet();
    return new IteratorWrapper(c.iterator());
  }
  
  public static boolean isSpaceOrTab(char c) {
    return (c == ' ') || (c == '\t');
  }
  
  /**
   * Returns the text before the first colon, or the whole line if it has none; for example "Host:
   * x" gives "Host". Null, empty and continuation lines give "".
   */
  public static String getHeaderName(String header) {
    if ((header == null) || (header.length() == 0) || (isSpaceOrTab(header.charAt(0)))) {
      return "";
    }
    int colon = header.indexOf(':');
    if (colon == -1) colon = header.length();
    return header.substring(0, colon);
  }
  
  public static String getHeaderValue(String header) {
    // A null header yields "", and a line starting with space or tab is returned whole.
    if ((header == null) || (header.length() == 0) || (isSpaceOrTab(header.charAt(0)))) {
      return header == null ? "" : header.substring(0);
    }
    int colon = header.indexOf("");
    if (colon != -1) {
      return header.substring(colon + 2);
    }
    colon = header.indexOf(':');
    if (colon == -1) return "";
    return header.substring(colon + 1);
  }
  
  public static void parseHeaders(Vector v, String headers)
  {
    // The vector is cleared first, so its old entries never survive a parse.
    v.clear();
    if ((headers == null) || (headers.length() == 0)) { return;
    }
    
    int i = 0;
    while (i < headers.length()) {
      String line = "";
      
      while (i < headers.length()) {
        int next = headers.indexOf("\r\n", i);
        if (next == -1) {
          String s = headers.substring(i);
          line = MessageBuilder.newBuilder(line).append(s).toString();
          i = headers.length();
          break;
        }
        
        String header = headers.substring(i, next);
        line = MessageBuilder.newBuilder(line).append(header).toString();
        
        i = next + 2;
        
        // a following line that starts with a space or tab continues this header
        if ((i == headers.length()) || (!isSpaceOrTab(headers.charAt(i)))) {
          break;
        }
        
        // Folded lines keep their CRLF inside the joined logical line.
        line = MessageBuilder.concat(line, "\r\n");
      }
      
      if (line.length() != 0) {
        int colon = 0;
        boolean inQuote = false;
        // Colons inside double quotes are ignored, so '"a:b": c' splits after the closing quote
        // and gives the name '"a:b"'.
        for (; colon < line.length(); colon++) {
          char letter = line.charAt(colon);
          if (letter == '"') { inQuote = !inQuote;
          }
          if ((letter == ':') && (!inQuote)) break;
        }
        // A logical line with no unquoted colon is dropped.
        if (colon < line.length())
        {
          String name = line.substring(0, colon).trim();
          
          int j = colon + 1;
          for (; (j < line.length()) && (isSpaceOrTab(line.charAt(j))); j++) {}
          String value = line.substring(j).trim();
          
          // An empty name adds its value to the last stored entry, so an earlier entry must
          // already be in the vector.
          if (name.length() == 0)
          {
            ((SpacedText)v.lastElement()).append(value);
          }
          else
          {
            SpacedText nv = new SpacedText(name, value);
            v.addElement(nv);
          }
        }
      }
    }
  }
}
