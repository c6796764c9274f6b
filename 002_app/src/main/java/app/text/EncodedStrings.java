/*
 * Builds three string constants once, at class initialisation, by calling StringTable.formatInts
 * and joining the results. ENCODED_LONG joins 21 such calls. Across all three constants, each
 * call's first argument equals the previous call's first argument plus its second. For example,
 * 13859 + 10 gives 13869, and 15104 + 25 gives 15129.
 */
package app.text;

public final class EncodedStrings {
  public static final String ENCODED_FIRST = StringTable.formatInts(13859, 10, 21);
  public static final String ENCODED_LONG = StringTable.formatInts(13869, 28, 90) + StringTable.formatInts(13897, 65, 54) + StringTable.formatInts(13962, 65, 31) + StringTable.formatInts(14027, 65, 11) + StringTable.formatInts(14092, 65, 95) + StringTable.formatInts(14157, 65, 50) + StringTable.formatInts(14222, 65, 68) + StringTable.formatInts(14287, 65, 30) + StringTable.formatInts(14352, 65, 95) + StringTable.formatInts(14417, 65, 103) + StringTable.formatInts(14482, 65, 95) + StringTable.formatInts(14547, 65, 79) + StringTable.formatInts(14612, 65, 13) + StringTable.formatInts(14677, 65, 83) + StringTable.formatInts(14742, 65, 63) + StringTable.formatInts(14807, 65, 9) + StringTable.formatInts(14872, 65, 43) + StringTable.formatInts(14937, 65, 127) + StringTable.formatInts(15002, 65, 120) + StringTable.formatInts(15067, 37, 53) + StringTable.formatInts(15104, 25, 91);
  public static final String ENCODED_LAST = StringTable.formatInts(15129, 1202, 94);
}
