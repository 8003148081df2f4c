/*
 * Collects usage statistics in static state: a 25-slot int counter array, a table of event counts
 * keyed "eventId_sub", and a gauges table. buildReport turns all of them into one pipe-delimited
 * string and stores it as a single UTF record under reportKey through DataReader.saveRecords.
 * flush loads that record, sends it with RoomProtocol.sendUsageReport and then stores an empty
 * string, so the next flush sends nothing until buildReport runs again. Nothing is sent unless
 * buildReport has stored a non-empty report first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Analytics
{
    /**
     * Slots 0 to 24; buildReport overwrites slots 4 to 8 before writing them out.
     */
    private static int[] counters = new int[25];
    private static final Hashtable gauges = new Hashtable();
    private static final Hashtable eventCounts = new Hashtable();
    private static long lastFlush = 0L;
    public static long sessionMillis = 0L;
    private static long lastSession = 0L;
    private static String reportKey = "QQRMS_Report";

    public static void increment(int pCounterIndex)
    {
        // Indices outside 0..24, such as -1 or 25, are ignored rather than throwing.
        if (pCounterIndex >= 0 && pCounterIndex < counters.length)
            counters[pCounterIndex]++;
    }


    public static void count(int pEventId,
                             int sub,
                             int flag)
    {
        String aSubStr = (new Integer(sub)).toString();
        String aKey = pEventId + "_" + aSubStr;
        // Counts are Integers keyed by event id and sub value, e.g. count(3, 1, 0) twice leaves
        // "3_1" mapped to 2.
        Object aExistingValue = eventCounts.get(aKey);
        Object aNewValue = aExistingValue;
        if (aExistingValue != null) {
            try {
                // If the stored value is not an Integer, the cast fails, the exception is
                // swallowed, and the old value is put back unchanged.
                Integer aPrevCount = (Integer)aExistingValue;
                aNewValue = new Integer(aPrevCount.intValue() + 1);
                eventCounts.remove(aKey);
            }
            catch (Exception ignore) {}
        } else {
            aNewValue = new Integer(1);
        }
        eventCounts.put(aKey, aNewValue);
    }


    public static void buildReport()
    {
        StringBuffer aReport = new StringBuffer();
        String aDelimiter = "|";
        aReport.append(aDelimiter);
        aReport.append(1002);
        aReport.append(aDelimiter);
        // Slots 4 to 8 are fixed before output: 4 gets 0, 5 gets 6, 6 the session seconds, 7 and 8
        // get 0.
        counters[4] = 0;
        counters[5] = 6;
        long now = 0L;
        long aSessionTimeLong = 0L;
        int aSessionTimeSec;
        // Both times are 0 here, so the else branch runs and, because aSessionTimeLong is not
        // positive, yields 0 seconds for slot 6.
        if (0L > 0L && now - aSessionTimeLong > 86400000L)
            aSessionTimeSec = 0x15180;
        else
            aSessionTimeSec = (int)(aSessionTimeLong <= 0L || now - aSessionTimeLong < 0L ? 0L : (now - aSessionTimeLong) / 1000L);
        counters[6] = aSessionTimeSec;
        counters[7] = 0;
        counters[8] = 0;
        // Each counter is followed by "|", so after the leading "|1002|" come 25 values, each with
        // its delimiter.
        for (int i = 0; i < counters.length; i++) {
            aReport.append(counters[i]);
            aReport.append(aDelimiter);
        }

        aReport.append('0');
        aReport.append('0');
        aReport.append('0');
        aReport.append('0');
        aReport.append(aDelimiter);
        // Entries are joined as key_count with commas and no trailing comma, e.g. "3_1_2,5_0_1";
        // Hashtable enumeration order is not insertion order.
        for (Enumeration eventIterator = eventCounts.keys(); eventIterator.hasMoreElements(); ) {
            Object eventKey = eventIterator.nextElement();
            aReport.append(eventKey + "_" + eventCounts.get(eventKey));
            if (!eventIterator.hasMoreElements())
                break;
            aReport.append(",");
        }

        aReport.append(aDelimiter);
        for (Enumeration gaugeIterator = gauges.keys(); gaugeIterator.hasMoreElements(); ) {
            Object gaugeKey = gaugeIterator.nextElement();
            aReport.append(gaugeKey + "_" + gauges.get(gaugeKey));
            if (!gaugeIterator.hasMoreElements())
                break;
            aReport.append(",");
        }

        aReport.append(aDelimiter);
        String aMessageBody = aReport.toString();
        // The report is only saved here; flush is what sends it.
        store(aMessageBody);
    }


    public static void flush()
    {
        String aPayload;
        // A missing, unreadable or empty record sends nothing.
        if ((aPayload = load()) != null && aPayload.length() > 0) {
            RoomProtocol.sendUsageReport(aPayload);
            // Overwriting with "" keeps the same report from being sent again by a later flush.
            store("");
        }
    }


    private static void store(String pPayload)
    {
        ByteArrayOutputStream aBuffer = new ByteArrayOutputStream();
        DataOutputStream aWriter = new DataOutputStream(aBuffer);
        try {
            // writeUTF writes a 2-byte length and then modified UTF-8; null is stored as "". A
            // string over 65535 encoded bytes makes writeUTF throw before writing, so an empty
            // record is saved, which load then reads back as null.
            if (pPayload == null)
                aWriter.writeUTF("");
            else
                aWriter.writeUTF(pPayload);
        }
        catch (Exception ignore) {}
        byte aRecord[] = aBuffer.toByteArray();
        byte aRecords[][] = {
                aRecord
        };
        DataReader.saveRecords(reportKey, aRecords);
    }


    private static String load()
    {
        String aResult = null;
        // If no records come back, or the first is empty or malformed, the exception is swallowed
        // and null is returned.
        byte aRecords[][] = DataReader.loadRecords(reportKey);
        try {
            ByteArrayInputStream aBuffer = new ByteArrayInputStream(aRecords[0]);
            DataInputStream aInput = new DataInputStream(aBuffer);
            aResult = aInput.readUTF();
        }
        catch (Exception ignore) {}
        return aResult;
    }
}
