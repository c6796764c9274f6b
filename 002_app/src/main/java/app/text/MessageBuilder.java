/*
 * Static one-line helpers for arithmetic, string building and filling tables. Each StringBuilder
 * variant appends to the caller's builder, then returns either its full text or the builder itself
 * for more appends.
 */
package app.text;

import java.io.FileNotFoundException;
import java.util.Hashtable;

public class MessageBuilder
{
    public static int sum(int a, int b, int c, int d)
    {
        return a + b + c + d;
    }

    public static int formattedLengthPlus(int fmt, int a, int b, int base)
    {
        // Adds base to the length of the text that IntFormatter2.joinIntegers produces.
        return IntFormatter2.joinIntegers(fmt, a, b).length() + base;
    }

    public static long multiplyAdd(long a, long b, long c, long d)
    {
        // Long overflow wraps silently.
        return a * b * c + d;
    }

    public static ByteBuffer fromString(String s)
    {
        ByteBuffer bb = new ByteBuffer();
        bb.append(s);
        return bb;
    }

    public static Integer putAndReturn(int a, int b, int c, Hashtable table, Integer key, int val)
    {
        // Stores the IntFormatter2.concatInts result under key, replacing any earlier value, and
        // returns val boxed rather than the stored value.
        table.put(key, IntFormatter2.concatInts(a, b, c));
        return val;
    }

    public static String appendFormatted(int a, int b, int c, StringBuilder sb)
    {
        return sb.append(StringTable.formatInts(a, b, c)).toString();
    }

    public static String appendDescribed(KeySchedule frames, int val, StringBuilder sb, String tail)
    {
        // Appends the frame type name for val and then tail, and returns the builder's whole text,
        // including anything it already held.
        return sb.append(frames.frameTypeName(val)).append(tail).toString();
    }

    public static String appendError(FileNotFoundException e, StringBuilder sb)
    {
        return sb.append(CodecException.messageOf(e)).toString();
    }

    public static String concat(String a, String b)
    {
        return a + b;
    }

    public static String appendIntAndText(StringBuilder sb, int n, String s)
    {
        return sb.append(n).append(s).toString();
    }

    public static String appendTwo(StringBuilder sb, String a, String b)
    {
        return sb.append(a).append(b).toString();
    }

    /** Возвращает StringBuilder, чтобы можно было продолжать цепочку вызовов append. */
    public static StringBuilder appendFormattedThen(int fmt, int a, int b, StringBuilder sb, String tail)
    {
        return sb.append(StringTable.formatInts(fmt, a, b)).append(tail);
    }

    public static StringBuilder newBuilder(String s)
    {
        return new StringBuilder().append(s);
    }

    public static StringBuilder newBuilderWith(String a, String b)
    {
        return new StringBuilder().append(a).append(b);
    }
}
