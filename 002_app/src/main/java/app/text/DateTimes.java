/*
 * Parses date text by trying every pattern in a fixed list with SimpleDateFormat and choosing one
 * of the successful results, and formats dates with a given pattern. Both parsing and formatting
 * turn failures into CodecException 202. Instances wrap a Calendar set to the current time or to a
 * given millisecond value, and toString and format2 format its time. The static locale is shared
 * by all parsing and formatting.
 */
package app.text;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class DateTimes
{
  public Calendar calendar = null;

  public static final String defaultPattern = StringPool.buildValue (0, 19, 61);
  public static final String shortPattern = StringPool.buildValue (19, 24, 34);
  public static final String longPattern = StringPool.buildValue (43, 26, 80);
  public static final String timePattern = StringPool.buildValue (69, 19, 18);
  public static final String datePattern = StringPool.buildValue (88, 21, 3);
  public static final String isoPattern = StringPool.buildValue (109, 20, 65);

  public static Locale locale = Locale.US;

  static
  {
    StringPool.buildValue (129, 18, 75);
    StringPool.buildValue (147, 24, 24);
  }

  /**
   * Order matters: when no match wins by the suffix rule in findCachedDate, the result of the
   * earliest successful pattern in this list is returned.
   */
  public static final String[] patterns = new String[] { shortPattern, longPattern, 
    timePattern, datePattern, defaultPattern, 
    StringPool.buildValue (171, 29, 70),
    StringPool.buildValue (200, 29, 104),
    StringPool.buildValue (229, 30, 32),
    
    StringPool.buildValue (259, 19, 91),
    StringPool.buildValue (278, 16, 104),
    StringPool.buildValue (294, 29, 91),

    StringPool.buildValue (323, 25, 89),
    StringPool.buildValue (348, 13, 123),
    StringPool.buildValue (361, 15, 96),
    StringPool.buildValue (376, 17, 88),
    StringPool.buildValue (393, 15, 64),
    StringPool.buildValue (408, 16, 79),
    StringPool.buildValue (424, 18, 40),
    StringPool.buildValue (442, 18, 81),
                
    isoPattern, 
  };
    
  public static Date parse (String what)
  {
    return parseWithPatterns (what, patterns);
  }
	
  /**
   * Takes parallel vectors of successful patterns and their dates. Scanning backwards from the
   * last success, a pattern ending in a pooled 3-character suffix wins when the input ends in Z
   * and the lengths agree after trimming; e.g. a 22-character pattern matches a 20-character
   * input, since both trim to 19. Without such a match the first success is returned, and an empty
   * list gives null.
   */
  public static Date findCachedDate (Vector usedPatterns, Vector usedDates, 
      String what)
  {
    if (usedPatterns.size() == 0)
      return null;
		
    for (int n = usedPatterns.size() - 1 ; n >= 0 ; n--)
    {
      String pattern = (String)usedPatterns.get (n);

      if (pattern.endsWith (StringPool.buildValue (466, 3, 81)) && what.endsWith ("Z"))
      {
        // same padding/padded?
        String trimmedPattern = pattern.substring (0, pattern.length() - 3);
        String trimmedWhat = what.substring (0, what.length() - 1);
					
        if (trimmedPattern.length() == trimmedWhat.length())
          return (Date)usedDates.get (n);
      }				
    }
				
    return (Date)usedDates.get (0);
  }
  
  /**
   * Every pattern is tried, even after one succeeds, because findCachedDate chooses among all
   * successes; a failing pattern is skipped silently. SimpleDateFormat.parse need not consume the
   * whole text, so several patterns can match one input.
   */
  public static Date parseWithPatterns (String what, String[] patterns)
  {    
    try
    {
      Vector usedPatterns = new Vector();
      Vector usedDates = new Vector();
		
      for (int i = 0 ; i < patterns.length ; i++)
      {
        String pattern = patterns [i];

        Date result = null;

        try
        {
          SimpleDateFormat formatter = new SimpleDateFormat (pattern, locale);
		
          // Patterns ending in the pooled suffix are parsed in a fixed pooled time zone instead of
          // the default one.
          if (pattern.endsWith (StringPool.buildValue (460, 3, 52)))
          {
            formatter.setTimeZone (TimeZone.getTimeZone (StringPool.buildValue (463, 3, 104)));
          }

          result = formatter.parse (what);
        }
        catch (Exception ee)
        {
        }
	
        if (result != null)
        {
          usedPatterns.add (patterns [i]);
          usedDates.add (result);
        }
      }

      Date cached = findCachedDate (usedPatterns, usedDates, what);
	  		
      if (cached != null)
        return cached;
    }
    catch (Exception ee)
    {
    }
   
    // Reached only when no pattern matched.
    throw new CodecException (202, StringPool.buildValue (469, 36, 71));
  }
  
  public static String format3 (Date date, String pattern)
  {
    // Any formatting failure, such as an invalid pattern, becomes CodecException 202.
    try
    {		  
      SimpleDateFormat formatter = new SimpleDateFormat (pattern, locale);
      String result = formatter.format (date);
	  
      return result;
    }
    catch (Exception ee)
    {
      throw new CodecException (202, StringPool.buildValue (505, 40, 88));
    }
  }

  public DateTimes ()
  {
    Date date = new Date();
    
    calendar = Calendar.getInstance();
    calendar.setTime (date);
  }

  public DateTimes (long millis)
  {
    calendar = Calendar.getInstance();

    // The zone is switched only while the time is set; the instant stays millis, and restoring the
    // original zone makes later field reads use it.
    TimeZone originalTimeZone = calendar.getTimeZone();
    
    calendar.setTimeZone (TimeZone.getTimeZone (StringPool.buildValue (545, 3, 55)));
    calendar.setTime (new Date (millis));
    
    calendar.setTimeZone (originalTimeZone);
  }

  @Override
  public String toString()
  {
    String pattern = defaultPattern;
    Date date = calendar.getTime();
    
    return format3 (date, pattern);
  }

  public String format2 (String pattern)
  {
    Date date = calendar.getTime();
    
    return format3 (date, pattern);
  }
  
}
