/*
 * Maps a name to address entries, first through maps taken from the app config and then through
 * built-in default tables looked up by the upper-cased name. resolveName yields one entry from a
 * single string. resolveNames yields one entry per certificate found in a configured string, or
 * one per element of a default list. Both throw SDKRuntimeException when nothing is found.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NameResolver {

  public final Map<String, String> names;
  public final Map<String, String> aliases;

  /**
   * The fields hold the config's own map objects, so later changes to them show here; the lookups
   * allow either map to be null.
   */
  public NameResolver(AppConfig config) {
    this.names = config.directoryServerKeys;
    this.aliases = config.directoryServerCas;
  }

  public static final Map<String, String> defaultNames;
  static {
    Map<String, String> map = new HashMap<String, String>();
    map.put(Strings.KEY_A,                 Strings.KEY_B);
    map.put(CipherStrings.LOOKUP_TEXT_ONE, CipherStrings.LOOKUP_TEXT_TWO);
    map.put(Defaults.KEY_HEADER,           Defaults.KEY_BODY);
    map.put(EncodedStrings.ENCODED_FIRST,  EncodedStrings.ENCODED_LONG);
    map.put(Messages.header,               Messages.text);
    map.put(ProtocolConstants.FIRST,       ProtocolConstants.LONG_TEXT);
    defaultNames = Collections.unmodifiableMap(map);
  }

  public static final Map<String, List<String>> aliasGroups;
  static {
    Map<String, List<String>> map = new HashMap<String, List<String>>();
    map.put(Strings.KEY_A,                 Arrays.asList(new String[] { Strings.KEY_C, Strings.KEY_D, Strings.KEY_E }));
    map.put(CipherStrings.LOOKUP_TEXT_ONE,     Collections.singletonList(CipherStrings.LOOKUP_TEXT_THREE));
    map.put(Defaults.KEY_HEADER,           Collections.singletonList(Defaults.KEY_FOOTER));
    map.put(EncodedStrings.ENCODED_FIRST,  Collections.singletonList(EncodedStrings.ENCODED_LAST));
    map.put(Messages.header,               Collections.singletonList(Messages.footer));
    map.put(ProtocolConstants.FIRST,       Collections.singletonList(ProtocolConstants.LAST));
    aliasGroups = Collections.unmodifiableMap(map);
  }

  public AddressEntry resolveName(String name) throws LookupException {
    String key = null;

    if (names != null) {
      key = names.get(name);
    }

    if (key == null || key.length() == 0) {
      if (name != null && name.length() != 0) {
        // The configured map is searched with the name as given and the defaults with it
        // upper-cased. An empty configured value also falls through to the defaults.
        key = defaultNames.get(name.toUpperCase());
      }
    }

    if (key != null && key.length() != 0) {
      // Each entry gets the fixed arguments 99, an empty string and "*"; resolveNames uses the
      // same ones.
      return new AddressEntry(99, key, "", "*");
    } else {
      throw new SDKRuntimeException(StringDecoder.formatInts(0, 26, 29));
    }
  }

  public List<AddressEntry> resolveNames(String name) throws LookupException {
    List<String> list = null;

    String joined = null;
    if (this.aliases != null && (joined = this.aliases.get(name)) != null && joined.length() > 0) {
      String delim = "-----END CERTIFICATE-----\n"; // PEM boundary, RFC 7468
      list = new ArrayList<String>();

      // Splitting on the marker without its newline turns "A<marker>\nB<marker>" into "A" and
      // "\nB", since split drops the trailing empty piece.
      String[] pieces = joined.split(delim.trim());
      // A value with no marker comes back as one unchanged piece and is rejected rather than used
      // whole.
      if(pieces.length == 1 && pieces[0].equals(joined)) {
        throw new SDKRuntimeException(StringDecoder.formatInts(52, 14, 13));
      }
      for(String piece : pieces) {
        // Blank pieces are skipped, and each kept piece gets the full marker and newline back, for
        // example "A-----END CERTIFICATE-----\n".
        String trimmed = piece.trim();
        if(trimmed.length() > 0)
        list.add(trimmed + delim);
      }
    }
    if (list == null || list.size() == 0) {
      if (name != null && name.length() != 0) {
        // This fallback runs only when the configured value is missing, empty or yields no pieces.
        // The default lists are unmodifiable, but they are only read here.
        list = aliasGroups.get(name.toUpperCase());
      }
    }

    List<AddressEntry> result;
    if (list == null || list.size() == 0) {
      throw new SDKRuntimeException(StringDecoder.formatInts(66, 26, 26));
    } else {
      result = new ArrayList<AddressEntry>();
      for (String s : list) {
        result.add(new AddressEntry(99, s, "", "*"));
      }
    }
    return result;
  }

}
