package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keeps cookies grouped by domain in memory and persists each one to the "cookie_rms" record store
 * as "domain;cookie-string".
 */
public final class CookieStore
{
    private static RecordStore recordStore;
    private Hashtable domainCookies;
    /** id of the record being loaded; a loaded cookie keeps it so that an update overwrites it */
    private int loadingRecordId = -1;

    public CookieStore()
    {
        try
        {
            domainCookies = new Hashtable();
            RecordEnumeration enumeration = (recordStore = 
                RecordStore.openRecordStore("cookie_rms", true)).enumerateRecords(null, null, true);
            while (enumeration.hasNextElement())
            {
                int recordId = loadingRecordId = enumeration.nextRecordId();
                String recordData = new String(recordStore.getRecord(recordId));
                String domain = HttpHeaderParser.nextToken(recordData, false);
                if (domain != null)
                {
                    // Passing true makes expired cookies drop out. Their records are deleted while
                    // loading.
                    if (!storeCookie(domain, HttpHeaderParser.getRemainder(), true))
                        recordStore.deleteRecord(recordId);
                }
            }
            
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }    

    }

    
    /**
     * Merges cookies from the host and from every parent domain that parentDomain yields. The
     * most specific domain wins when names repeat. Returns null when the URL is empty or no cookie
     * matches.
     */
    public final String getCookieHeader(String url, boolean fetchAllSubdomains)
    {
        Hashtable cookies;
        
        
        if (url == null || url.length() <= 0)
        {
            cookies = null;
        }
        else
        {
            String host = HttpHeaderParser.extractHost(url);
            cookies = new Hashtable();
            if (this.domainCookies != null)
            {
                // walks up through the parent domains of the host
                do
                {
                    ByteUtil domainCookies;
                    if ((domainCookies = 
                        (ByteUtil)this.domainCookies.get(host)) != null)
                    {

                        Pair[] cookiePairs = domainCookies.getAll();
                        for (int i = 0; i < cookiePairs.length; i++)
                            if (!cookies.containsKey(cookiePairs[i].key))
                                cookies.put(cookiePairs[i].key, cookiePairs[i]);
                    }
                } while ((host = HttpHeaderParser.parentDomain(host)) != null);
            }
        }
        
        
        if (cookies == null || cookies.size() <= 0)
            return null;
        
        StringBuffer stringBuffer = new StringBuffer();
        Enumeration enumeration = cookies.elements();
        
        while (enumeration.hasMoreElements())
        {
            Pair cookiePair = (Pair)enumeration.nextElement();
            stringBuffer.append(cookiePair.key);
            stringBuffer.append('=');
            stringBuffer.append(cookiePair.value);
            stringBuffer.append("; ");
        }
        
        // Strips the trailing "; " that the loop adds after the last pair.
        return (stringBuffer = 
            stringBuffer.delete(stringBuffer.length() - 2, stringBuffer.length()))
                .toString();
    }

    
    /**
     * loading is true only while records are being loaded, and then nothing is written
     * back. Returns true only when the cookie's expiry lies in the future. A cookie with no
     * expires attribute gets expiry 0, so it returns false.
     */
    public final boolean storeCookie(String url, String cookie, boolean loading)
    {
        String trimmed;
        HeaderElement cookieElement;
        
        if ((trimmed = cookie.trim()).length() <= 0)
            return false;
        else if ((cookieElement = HttpHeaderParser.parseHeaderElement(trimmed)) == null)
            return false;
        
        
        String name = cookieElement.name;
        String value = cookieElement.value;
        long timeMillis = 0L;
        String domain = new String();
        
        if (name != null && name.length() > 0 && value != null && value.length() > 0)
        {
            HeaderElement e;
            while ((e = HttpHeaderParser.parseHeaderElement(HttpHeaderParser.getRemainder())) != null)
            {
                if (e.name.toLowerCase().equals("expires"))
                {
                    timeMillis = HttpHeaderParser.parseDate(e.value);
                }
                else if (e.name.toLowerCase().equals("domain"))
                {
                    domain  = HttpHeaderParser.extractHost(e.value);
                }
            }
        }
        
        
        long currentTimeMillis = System.currentTimeMillis();
        
        // With no domain attribute, the cookie falls back to the host of url. A domain that
        // is neither that host nor one of its parent domains drops the cookie.
        String host = HttpHeaderParser.extractHost(url);
        if (domain.length() <= 0)
            domain = host;
        else if (!domain.equals(host) && !host.endsWith("." + domain))
            return false;
        
        ByteUtil d = (ByteUtil)domainCookies.get(domain);
        Pair p = null;
        
        // When loading, an expired cookie is skipped. A live cookie, or any cookie stored from a
        // response, is added.
        if (d == null && (timeMillis > currentTimeMillis || !loading))
        {
            p = (d = new ByteUtil(domain)).upsert(name, value, timeMillis, true);
            domainCookies.put(domain, d);
        }
        else if (!(timeMillis <= currentTimeMillis) || !loading)
        {
            p = d.upsert(name, value, timeMillis, true);
        }
        else if (d != null)
        {
            d.entries.remove(name);
        }

        if (loading && p != null)
            p.recordId = loadingRecordId;
        if (!loading && p != null)
        {
            try
            {
                byte[] b = (new StringBuffer()).append(domain).append(";").append(trimmed).toString().getBytes();
                // A non-negative recordId holds the record id, so a stored cookie is overwritten and
                // not duplicated.
                if (p.recordId >= 0)
                    recordStore.setRecord(p.recordId, b, 0, b.length);
                else
                    p.recordId = recordStore.addRecord(b, 0, b.length);
            }
            catch (RecordStoreNotOpenException e)
            {
                e.printStackTrace();
            }
            catch (InvalidRecordIDException ex)
            {
                ex.printStackTrace();
            }
            catch (RecordStoreException ex)
            {
                ex.printStackTrace();
            }
        }
        
        return timeMillis > currentTimeMillis;
    }
}
