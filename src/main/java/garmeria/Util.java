package garmeria;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utilities of the Garmeria core. Every date is stored in UTC.
 */
public final class Util {

  public static TimeZone getUtcTimeZone() {
    return TimeZone.getTimeZone("UTC");
  }

  public static Calendar getUtcCalendar() {
    return Calendar.getInstance(getUtcTimeZone());
  }

}
