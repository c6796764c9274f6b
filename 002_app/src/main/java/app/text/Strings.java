/*
 * Holds five string constants, each built once at class load from StringDecoder.formatInts; KEY_B
 * joins 35 such pieces with a StringBuilder. Across all the calls, the first two arguments walk
 * one continuous range: each start equals the previous start plus the previous second argument.
 */
package app.text;

public final class Strings {

	/**
	 * Covers 92 to 102, and the next call starts at 102.
	 */
	public static final String KEY_A = StringDecoder.formatInts(92, 10, 54);
	/**
	 * Starts at 102 with 28, then 32 pieces of 65 from 130 to 2145, then 13 and 26, ending at
	 * 2249: 28 + 2080 + 13 + 26 = 2147 = 2249 - 102. The third argument differs for each piece.
	 */
	public static final String KEY_B = new StringBuilder()
		 .append(StringDecoder.formatInts(102, 28, 119))
		.append(StringDecoder.formatInts(130, 65, 95))
		.append(StringDecoder.formatInts(195, 65, 100))
		.append(StringDecoder.formatInts(260, 65, 103))
		.append(StringDecoder.formatInts(325, 65, 84))
		.append(StringDecoder.formatInts(390, 65, 26))
		.append(StringDecoder.formatInts(455, 65, 2))
		.append(StringDecoder.formatInts(520, 65, 4))
		.append(StringDecoder.formatInts(585, 65, 70))
		.append(StringDecoder.formatInts(650, 65, 34))
		.append(StringDecoder.formatInts(715, 65, 59))
		.append(StringDecoder.formatInts(780, 65, 48))
		.append(StringDecoder.formatInts(845, 65, 9))
		.append(StringDecoder.formatInts(910, 65, 81))
		.append(StringDecoder.formatInts(975, 65, 60))
		.append(StringDecoder.formatInts(1040, 65, 106))
		.append(StringDecoder.formatInts(1105, 65, 16))
		.append(StringDecoder.formatInts(1170, 65, 35))
		.append(StringDecoder.formatInts(1235, 65, 81))
		.append(StringDecoder.formatInts(1300, 65, 14))
		.append(StringDecoder.formatInts(1365, 65, 57))
		.append(StringDecoder.formatInts(1430, 65, 94))
		.append(StringDecoder.formatInts(1495, 65, 71))
		.append(StringDecoder.formatInts(1560, 65, 40))
		.append(StringDecoder.formatInts(1625, 65, 85))
		.append(StringDecoder.formatInts(1690, 65, 93))
		.append(StringDecoder.formatInts(1755, 65, 37))
		.append(StringDecoder.formatInts(1820, 65, 99))
		.append(StringDecoder.formatInts(1885, 65, 41))
		.append(StringDecoder.formatInts(1950, 65, 46))
		.append(StringDecoder.formatInts(2015, 65, 102))
		.append(StringDecoder.formatInts(2080, 65, 9))
		.append(StringDecoder.formatInts(2145, 65, 91))
		.append(StringDecoder.formatInts(2210, 13, 1))
		.append(StringDecoder.formatInts(2223, 26, 4))
		.toString();

	/**
	 * Starts at 2249, where KEY_B ended; 2249 + 1994 = 4243.
	 */
	public static final String KEY_C = StringDecoder.formatInts(2249, 1994, 60);


	/**
	 * 4243 + 1302 = 5545, the start of KEY_E.
	 */
	public static final String KEY_D = StringDecoder.formatInts(4243, 1302, 88);


	/**
	 * Ends at 5545 + 1498 = 7043.
	 */
	public static final String KEY_E = StringDecoder.formatInts(5545, 1498, 88);

}
