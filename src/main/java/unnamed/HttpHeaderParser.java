/*
 * Static helpers for header-style text: they pull a host or parent domain out of URL-like strings,
 * parse dates into epoch milliseconds, and split text into tokens. nextToken and
 * parseHeaderElement return one piece and leave the unread tail in the static remainder.
 * parseHeaderElement also uses that remainder between its own two nextToken calls, and
 * getRemainder returns it. Every such call overwrites it, so callers must read getRemainder right
 * after the call that set it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class HttpHeaderParser
{

    /**
     * The order gives each name its zero-based index, the same numbering Calendar.MONTH uses, so
     * monthIndex results go straight into the calendar.
     */
    private static String MONTH_NAMES[] = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", 
        "Nov", "Dec"
    };
    /**
     * Shared by all callers; holds the text after the character that ended the last token, or an
     * empty string when the token ran to the end.
     */
    private static String remainder;

    public HttpHeaderParser()
    {
        MONTH_NAMES[0] = "Jan";
        MONTH_NAMES[1] = "Feb";
        MONTH_NAMES[2] = "Mar";
        MONTH_NAMES[3] = "Apr";
        MONTH_NAMES[4] = "May";
        MONTH_NAMES[5] = "Jun";
        MONTH_NAMES[6] = "Jul";
        MONTH_NAMES[7] = "Aug";
        MONTH_NAMES[8] = "Sep";
        MONTH_NAMES[9] = "Oct";
        MONTH_NAMES[10] = "Nov";
        MONTH_NAMES[11] = "Dec";
    }

    /**
     * Starts after "//" if present, otherwise at 0, or at 1 when the string begins with '.'. It
     * ends at the first '/', '?' or ':' after that start, so path, query and port are dropped. For
     * "//host:80/p" the start is 2, ':' is at 6 and '/' at 9, giving "host". Null or empty input
     * gives null.
     */
    public static String extractHost(String s)
    {
        if(s == null || s.length() <= 0)
            return null;
        int i = s.indexOf("//");
        if(i < 0)
        {
            if(s.charAt(0) == '.')
                i = 1;
            else
                i = 0;
        } else
        {
            i += 2;
        }
        int j = s.indexOf('/', i);
        if(j < 0)
            j = s.length();
        int k = s.indexOf('?', i);
        if(k < 0)
            k = s.length();
        if(k < j)
            j = k;
        int l = s.indexOf(':', i);
        if(l < 0)
            l = s.length();
        if(l < j)
            j = l;
        return s.substring(i, j);
    }

    /**
     * Cuts a leading "...//" and anything from the next '/', then returns what follows the first
     * '.', so "//a.b/x" becomes "a.b" and then "b". An empty host, no dot, or a dot at position 0
     * give null. A port is not removed, so "a.b:80" yields "b:80".
     */
    public static String parentDomain(String s)
    {
        if(s == null || s.length() <= 0)
            return null;
        int i = s.indexOf("//");
        if(i < 0)
            i = 0;
        else
            i += 2;
        int j = s.indexOf('/', i);
        if(j < 0)
            j = s.length();
        if(j - i <= 0)
            return null;
        if(i > 0 || j != s.length())
            s = s.substring(i, j);
        j = s.indexOf('.');
        if(j > 0)
            return s.substring(j + 1);
        else
            return null;
    }

    /**
     * Compares against the names with ByteUtil.equalsIgnoreCase. An unknown name yields 0, which is
     * January.
     */
    private static int monthIndex(String s)
    {
        for(int i = 0; i < MONTH_NAMES.length; i++)
            if(ByteUtil.equalsIgnoreCase(s, MONTH_NAMES[i]))
                return i;

        return 0;
    }

    /**
     * Accepts three layouts: text after a comma as "day month year hh:mm:ss" (separated by spaces
     * or '-'), a form with 'T' that uses '.' between year, month and day, and a form with no comma
     * where the month follows the first space; input that matches none is parsed as a plain long.
     * Values out of range, or a year before 1970, give 0. The time is read as GMT.
     */
    public static long parseDate(String s)
    {
        if(s == null || s.length() <= 0)
            return 0L;
        s = s.trim();
        int day = 0;
        int month = 0;
        int year = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        int comma;
        if((comma = s.indexOf(',', 0)) >= 0)
        {
            // Needs at least 18 characters after the comma to hold day, month, year and time.
            if(s.length() - (comma + 1) < 18)
                return 0L;
            char c = ' ';
            // Any '-' after the comma makes '-' the separator for day, month and year; the year
            // still ends at a space and the time fields at ':'.
            if(s.indexOf('-', comma + 1) > 0)
                c = '-';
            // If no separator follows, nothing is parsed, day stays 0 and the range check below
            // returns 0.
            int pos;
            // the search starts after the comma's next character, which may be a space before the day
            if((pos = s.indexOf(c, comma + 2)) > 0)
                try
                {
                    day = Integer.parseInt(s.substring(comma + 1, pos).trim());
                    month = monthIndex(s.substring(pos + 1, pos = s.indexOf(c, pos + 1)).trim());
                    year = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf(' ', pos + 1)).trim());
                    // In the comma form a NumberFormatException is caught and printed, and the
                    // date gives 0. The other forms let it reach the caller.
                    hour = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf(':', pos + 1)).trim());
                    minute = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf(':', pos + 1)).trim());
                    // Seconds are exactly the two characters after the second ':', so a trailing
                    // zone name is ignored.
                    second = Integer.parseInt(s.substring(pos + 1, pos + 3).trim());
                }
                catch(NumberFormatException p)
                {
                    p.printStackTrace();
                    return 0L;
                }
        } else
        if(s.charAt(0) >= '0' && s.charAt(0) <= '9')
        {
            // A leading digit means either the 'T' form, whose one-based month is decremented, or
            // a plain number that is returned as it is.
            if(s.indexOf('T') > 0)
            {
                if(s.length() < 21)
                    return 0L;
                int pos;
                year = Integer.parseInt(s.substring(0, pos = s.indexOf('.', 0)).trim());
                month = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf('.', pos + 1)).trim()) - 1;
                day = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf('T', pos + 1)).trim());
                hour = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf(':', pos + 1)).trim());
                minute = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf(':', pos + 1)).trim());
                second = Integer.parseInt(s.substring(pos + 1, pos + 3).trim());
            } else
            {
                return Long.parseLong(s);
            }
        } else
        {
            // Needs at least 24 characters: a first word, month, day, time, then the year after
            // the seconds.
            if(s.length() < 24)
                return 0L;
            int pos = s.indexOf(' ', 0);
            month = monthIndex(s.substring(pos + 1, pos = s.indexOf(' ', pos + 1)).trim());
            // a one-digit day is padded with a second space
            day = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf(' ', pos + 2)).trim());
            hour = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf(':', pos + 1)).trim());
            minute = Integer.parseInt(s.substring(pos + 1, pos = s.indexOf(':', pos + 1)).trim());
            second = Integer.parseInt(s.substring(pos + 1, pos + 3).trim());
            year = Integer.parseInt(s.substring(pos + 3).trim());
        }
        // Only ranges are checked, so day 31 passes in any month; the calendar is lenient by
        // default, so such a day rolls into the next month.
        if(second < 0 || second > 59 || minute < 0 || minute > 59 || hour < 0 || hour > 23 || day <= 0 || day > 31 || month < 0 || month > 11 || year < 1970)
        {
            return 0L;
        } else
        {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // Field 11 is HOUR_OF_DAY, 0 to 23.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            Date date = calendar.getTime();
            date.toString();
            return calendar.getTime().getTime();
        }
    }

    /**
     * Skips leading whitespace, ',', ';' and '=', then returns one of three things. Text inside
     * "..." or <...> is returned with a backslash protecting the next character; the backslash
     * stays in the result. Otherwise it returns plain text up to ',', ';' or '='. For "a=b;c" the
     * token is "a" and remainder becomes "b;c". A missing closing quote or bracket lets the token
     * run to the end. Null, empty or separator-only input returns null and leaves remainder
     * unchanged.
     */
    public static String nextToken(String s, boolean keepCommas)
    {
        if(s == null || s.length() <= 0)
            return null;
        s = s.trim();
        int i = 0;
        int j = s.length();
        while(i < j && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\r' || s.charAt(i) == '\n' || s.charAt(i) == ',' || s.charAt(i) == ';' || s.charAt(i) == '=')) 
            i++;
        if(i >= j)
            return null;
        int k;
        if(s.charAt(i) == '"')
        {
            k = ++i;
            for(i = k; i < j && s.charAt(i) != '"'; i++)
                if(s.charAt(i) == '\\' && i + 1 < j)
                    i++;

        } else
        if(s.charAt(i) == '<')
        {
            k = ++i;
            for(i = k; i < j && s.charAt(i) != '>'; i++)
                if(s.charAt(i) == '\\' && i + 1 < j)
                    i++;

        } else
        {
            if(s.charAt(i) == '(')
            {
                // skip a parenthesised comment and continue after it
                for(i++; i < j && s.charAt(i) != ')'; i++)
                    if(s.charAt(i) == '\\' && i + 1 < j)
                        i++;

                return nextToken(s.substring(i < j ? i + 1 : i), keepCommas);
            }
            k = i;
            if(keepCommas)
            {
                // With keepCommas set, a comma does not end the token, so values that contain commas
                // stay whole.
                for(i = k; i < j && s.charAt(i) != ';' && s.charAt(i) != '='; i++);
            } else
            {
                for(i = k; i < j && s.charAt(i) != ',' && s.charAt(i) != ';' && s.charAt(i) != '='; i++);
            }
        }
        String token = s.substring(k, i);
        // After a quoted or bracketed token, i sits on the closing character, so remainder starts
        // just past it and the next call skips a following ';'.
        if(i < j)
            remainder = s.substring(i + 1, j);
        else
            remainder = "";
        return token;
    }

    /**
     * Takes the text up to the next ';' (or a quoted or bracketed span) and splits it with
     * nextToken into name and a value that may contain commas. For "q=1;x" the part is "q=1", the
     * name "q", the value "1", and remainder ends as "x". Null, empty or ';'-only input gives
     * null; an empty part gives an element whose name and value are not assigned.
     */
    static HeaderElement parseHeaderElement(String s)
    {
        if(s == null || s.length() <= 0)
            return null;
        s = s.trim();
        int i = 0;
        int j = s.length();
        while(i < j && s.charAt(i) == ';') 
            i++;
        if(i >= j)
            return null;
        int k;
        if(s.charAt(i) == '"')
        {
            k = ++i;
            for(i = k; i < j && s.charAt(i) != '"'; i++)
                if(s.charAt(i) == '\\' && i + 1 < j)
                    i++;

        } else
        if(s.charAt(i) == '<')
        {
            k = ++i;
            for(i = k; i < j && s.charAt(i) != '>'; i++)
                if(s.charAt(i) == '\\' && i + 1 < j)
                    i++;

        } else
        {
            if(s.charAt(i) == '(')
            {
                for(i++; i < j && s.charAt(i) != ')'; i++)
                    if(s.charAt(i) == '\\' && i + 1 < j)
                        i++;

                return parseHeaderElement(s.substring(i < j ? i + 1 : i));
            }
            k = i;
            for(i = k; i < j && s.charAt(i) != ';';)
                i++;

        }
        String part = s.substring(k, i);
        HeaderElement element = new HeaderElement();
        // A non-empty part is split into name and value; remainder then holds the text after ';'.
        if(part.length() > 0)
        {
            element.name = nextToken(part, false);
            if(element.name != null && element.name.length() > 0)
                element.value = nextToken(remainder, true);
        }
        // This overwrites the remainder left by the inner nextToken calls, so callers see only the
        // text after this element.
        if(i < j)
            remainder = s.substring(i + 1, j);
        else
            remainder = "";
        return element;
    }

    public static String getRemainder()
    {
        return remainder;
    }

}
