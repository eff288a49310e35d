/*
 * Turns free-form date strings such as "Thu, 01 Jan 1970 00:00:00 GMT" into milliseconds since
 * 1970-01-01 UTC. parse builds a parser whose constructor scans the text once, filling year,
 * month, day, time and zone, and getTime turns those fields into a day count plus the time of day,
 * shifted by the zone. Numbers are classified by their size and the character after them, and
 * words must be keyword prefixes, so field order is loose. Malformed input, null included, makes
 * parse throw IllegalArgumentException.
 */
package unnamed;

import java.util.Hashtable;

public final class HttpDateParser {
    private static final Hashtable ZONE_OFFSETS = new Hashtable();
    /**
     * Words are matched case-insensitively as prefixes of these entries, scanning from the end of
     * the array, so an ambiguous prefix such as "Ma" resolves to may before march is tried.
     * Weekdays map to 0 and are accepted but ignored.
     */
    private static final String[] KEYWORDS = new String[]{"am", "pm", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december", "gmt", "ut", "utc", "est", "edt", "cst", "cdt", "mst", "mdt", "pst", "pdt"};
    // 14 = am, 1 = pm, 2..13 = month index + 2, 10000 + minutes west of GMT = time zone
    private static final int[] KEYWORD_VALUES = new int[]{14, 1, 0, 0, 0, 0, 0, 0, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 10000, 10000, 10000, 10300, 10240, 10360, 10300, 10420, 10360, 10480, 10420};
    /**
     * Days before each zero-based month in a common year; the leap table adds one from March on.
     */
    private static final int[] DAYS_BEFORE_MONTH = new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
    private static final int[] DAYS_BEFORE_MONTH_LEAP = new int[]{0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int millisecond;
    /**
     * Milliseconds subtracted from the local time to reach UTC, positive east of GMT.
     */
    private int zoneOffset;

    private HttpDateParser(String text) {
        this.parseInto(text);
    }

    public static long parse(String text) {
        return (new HttpDateParser(text)).getTime();
    }

    /**
     * Example: 1970-01-01 00:00 with zone 0 gives Julian day 2440588 and so 0 ms. The time of day
     * is summed in int milliseconds before it is added.
     */
    private long getTime() {
        long epochMillis = toEpochMillis(toJulianDay(this.year, this.month, this.day));
        int timeOfDay = ((this.hour * 60 + this.minute) * 60 + this.second) * 1000 + this.millisecond;
        return epochMillis + timeOfDay - this.zoneOffset;
    }

    /**
     * Julian day number of a Gregorian date with a zero-based month; the leap corrections come
     * from floor divisions of the prior year. For 1970, month 0, day 1: 365*1969 + 492 + 1721423 =
     * 2440600, then 4 - 19 + 2 = -13, plus 0 days before January and day 1, giving 2440588.
     */
    private static long toJulianDay(int year, int month, int day) {
        boolean divisibleByFour = year % 4 == 0;
        int priorYear = year - 1;
        long days = 365L * priorYear + floorDiv(priorYear, 4L) + 1721423L;
        boolean leap = divisibleByFour && (year % 100 != 0 || year % 400 == 0);
        return days + (floorDiv(priorYear, 400L) - floorDiv(priorYear, 100L) + 2L) + (leap ? (long)DAYS_BEFORE_MONTH_LEAP[month] : (long)DAYS_BEFORE_MONTH[month]) + day;
    }

    /**
     * Rounds toward negative infinity, unlike plain division: floorDiv(-1, 4) is 0 / 4 - 1 = -1,
     * where -1 / 4 would be 0.
     */
    private static long floorDiv(long dividend, long divisor) {
        return dividend >= 0L ? dividend / divisor : (dividend + 1L) / divisor - 1L;
    }

    /**
     * 2440588 is the Julian day of 1970-01-01, so that day maps to 0.
     */
    private static long toEpochMillis(long julianDay) {
        return (julianDay - 2440588L) * 86400000L;
    }

    private static void fail() {
        throw new IllegalArgumentException();
    }

    static {
        ZONE_OFFSETS.put("GMT", new Integer(0));
        ZONE_OFFSETS.put("UT", new Integer(0));
        ZONE_OFFSETS.put("UTC", new Integer(0));
        ZONE_OFFSETS.put("PST", new Integer(-28800000));
        ZONE_OFFSETS.put("PDT", new Integer(-25200000));
        ZONE_OFFSETS.put("JST", new Integer(32400000));
    }

    /**
     * Scans left to right; each field starts at -1 for not yet seen, and prevChar holds a pending
     * '/', ':', '+' or '-' for the next token. Blanks and commas only separate tokens.
     */
    private void parseInto(String text) {
        int year = -1;
        byte month = -1;
        byte day = -1;
        int hour = -1;
        byte minute = -1;
        byte second = -1;
        int pos = 0;
        int zoneMinutes = -1;
        char prevChar = '\0';
        if (text == null) {
            fail();
        }

        int length = text.length();
        while (pos < length) {
            char ch = text.charAt(pos);
            pos++;
            if (ch > ' ' && ch != ',') {
                if (ch == '(') {
                    // skip a parenthesised comment, nested ones included
                    int depth = 1;
                    while (pos < length) {
                        char inner = text.charAt(pos);
                        pos++;
                        if (inner == '(') {
                            depth++;
                            continue;
                        }
                        if (inner == ')' && --depth <= 0) {
                            break;
                        }
                    }
                    continue;
                }

                if ('0' <= ch && ch <= '9') {
                    int value = ch - 48;
                    for (; pos < length && '0' <= (ch = text.charAt(pos)) && ch <= '9'; pos++) {
                        value = value * 10 + ch - 48;
                    }

                    // A number after '+', or after '-' once the year is known, is a zone offset; a
                    // '-' before the year is a date separator, as in 01-Jan-1970.
                    if (prevChar != '+' && (prevChar != '-' || year < 0)) {
                        // Values of 70 and above can only be the year, two-digit ones landing in
                        // the 1900s (98 becomes 1998), and the year must end at a blank, comma,
                        // '/' or the end of the text.
                        if (value >= 70) {
                            if (year < 0) {
                                if (ch > ' ' && ch != ',' && ch != '/' && pos < length) {
                                    fail();
                                } else {
                                    year = value < 100 ? value + 1900 : value;
                                }
                            } else {
                                fail();
                            }
                        } else if (ch == ':') {
                            if (hour < 0) {
                                hour = (byte)value;
                            } else if (minute < 0) {
                                minute = (byte)value;
                            } else {
                                fail();
                            }
                        } else if (ch == '/') {
                            if (month < 0) {
                                month = (byte)(value - 1);
                            } else if (day < 0) {
                                day = (byte)value;
                            } else {
                                fail();
                            }
                        } else if (pos >= length || ch == ',' || ch <= ' ' || ch == '-') {
                            if (hour >= 0 && minute < 0) {
                                minute = (byte)value;
                            } else if (minute >= 0 && second < 0) {
                                second = (byte)value;
                            } else if (day < 0) {
                                day = (byte)value;
                            } else {
                                fail();
                            }
                        } else {
                            fail();
                        }
                    } else {
                        // numeric zone offset such as +0100 or -5
                        int offset;
                        // Values under 24 are hours, larger ones hhmm: +0100 gives 60 minutes,
                        // negated to -60 for '+' because zoneMinutes counts west of GMT, while -5
                        // gives 300.
                        if (value < 24) {
                            offset = value * 60;
                        } else {
                            offset = value % 100 + value / 100 * 60;
                        }

                        if (prevChar == '+') {
                            offset = -offset;
                        }

                        // A numeric offset may follow a zone of 0 such as GMT, as in GMT+0100, but
                        // not another non-zero zone.
                        if (zoneMinutes != 0 && zoneMinutes != -1) {
                            fail();
                        }

                        zoneMinutes = offset;
                    }

                    prevChar = '\0';
                    continue;
                }

                // Any other character starts a run of letters that must be at least two long and a
                // keyword prefix, so "Mon" matches monday.
                if (ch != '/' && ch != ':' && ch != '+' && ch != '-') {
                    int start = pos - 1;
                    for (; pos < length; pos++) {
                        char letter = text.charAt(pos);
                        if (('A' > letter || letter > 'Z') && ('a' > letter || letter > 'z')) {
                            break;
                        }
                    }

                    if (pos <= start + 1) {
                        fail();
                    }

                    int index = KEYWORDS.length;
                    while (--index >= 0) {
                        if (!KEYWORDS[index].regionMatches(true, 0, text, start, pos - start)) {
                            continue;
                        }

                        int keywordValue;
                        // am and pm need an hour from 1 to 12 already read: pm adds 12 below noon
                        // and am turns 12 into 0.
                        if ((keywordValue = KEYWORD_VALUES[index]) != 0) {
                            if (keywordValue == 1) {
                                if (hour <= 12 && hour >= 1) {
                                    if (hour < 12) {
                                        hour += 12;
                                    }
                                } else {
                                    fail();
                                }
                            } else if (keywordValue == 14) {
                                if (hour <= 12 && hour >= 1) {
                                    if (hour == 12) {
                                        hour = 0;
                                    }
                                } else {
                                    fail();
                                }
                            } else if (keywordValue <= 13) {
                                if (month < 0) {
                                    month = (byte)(keywordValue - 2);
                                } else {
                                    fail();
                                }
                            } else {
                                // A named zone replaces any zone seen before it.
                                zoneMinutes = keywordValue - 10000;
                            }
                        }
                        break;
                    }

                    if (index < 0) {
                        fail();
                    }

                    prevChar = '\0';
                    continue;
                }

                prevChar = ch;
            }
        }

        // A year from 1583 on, a month from 0 to 11 and a day are required; missing time fields
        // default to 0.
        if (year < 1583 || month < 0 || month > 11 || day < 0) {
            fail();
        }

        if (second < 0) {
            second = 0;
        }

        if (minute < 0) {
            minute = 0;
        }

        if (hour < 0) {
            hour = 0;
        }

        // no zone given
        if (zoneMinutes == -1) {
            zoneMinutes = 0;
        }

        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        // Converts minutes west into milliseconds east: -0500 gives zoneMinutes 300 and an offset
        // of -18000000, so getTime adds five hours.
        this.zoneOffset = -zoneMinutes * 60 * 1000;
        this.minute = minute;
        this.second = second;
        this.millisecond = 0;
    }
}
