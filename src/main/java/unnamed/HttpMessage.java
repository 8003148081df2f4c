/*
 * Holds the settings and progress of one HTTP request: url, method, body, headers, listener, a
 * content length and byte counters. Every public constructor passes through one private
 * constructor, which sets the defaults and also keeps the starting url in originalUrl. replaceAll
 * is a standalone recursive string substitution.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;

public class HttpMessage
{
    public int priority;
    public int timeout;
    public String userAgent;
    public String url;
    public String originalUrl;
    public String method;
    public int requestId;
    public PairListener listener;
    public byte[] bodyBytes;
    
    /**
     * Header name to value. setHeader with an existing name replaces its value, getHeader returns
     * null for an absent name, and a null name or value makes Hashtable throw
     * NullPointerException.
     */
    Hashtable headers;
    private boolean keepAlive;
    int bufferSize;
    private OutputStream outputStream;
    public int contentLength;
    public long totalBytes;
    public long receivedBytes;
    private String contentEncoding;
    public boolean connected;
    /** 51 page, 52 image; set by the browser */
    public int requestType;
    public int errorCode;
    public String errorText;
    
    /**
     * actionId is not stored.
     */
    public HttpMessage(short actionId, String url, byte[] bodyBytes, PairListener listener)
    {
        this(url, bodyBytes, listener, false);
    }
    
    public HttpMessage(String url, byte[] bodyBytes, PairListener listener)
    {
        this(url, bodyBytes, listener, false);
    }
    
    private HttpMessage(String url, byte[] bodyBytes, 
        PairListener listener, boolean addHeaders)
    {
        priority = 1;
        timeout = 50;
        userAgent = null;
        method = "GET";
        requestId = 0;
        headers = new Hashtable();
        keepAlive = false;
        // Defaults: priority 1, timeout 50, 16 KB buffer, and -1 meaning the content
        // length is unknown.
        bufferSize = 16 * 1024;
        outputStream = null;
        contentLength = -1;
        totalBytes = 0L;
        receivedBytes = 0L;
        contentEncoding = null;
        
        this.url = url;
        // A null url leaves originalUrl null instead of calling substring on it.
        if (url != null)
            originalUrl = url.substring(0, url.length());
        else
            originalUrl = null;
        
        this.listener = listener;
        this.bodyBytes = bodyBytes;

        connected = false;
    }
    
    public final void setHeader(String header, String value)
    {
        headers.put(header, value);
    }
    
    public final String getHeader(String key)
    {
        return (String)headers.get(key);
    }
    
    /**
     * Leaves url, body and listener null, with every other field at the defaults.
     */
    public HttpMessage()
    { 
        this(null, null, null, false);
    }
    
    
    /**
     * Returns original from fromIndex onward, with every sub replaced by newSub. Each match
     * adds one recursion level. Example: replaceAll("a-b-c", 0, "-", "+") gives "a+b+c". An empty
     * sub would recurse with no end.
     */
    public static String replaceAll(String original, int fromIndex, String sub, String newSub)
    {
        int position;
        // With no match from fromIndex, the rest of the string is returned as it is; a fromIndex
        // past the end makes substring throw.
        if ((position = original.indexOf(sub, fromIndex)) == -1)
            return original.substring(fromIndex);
        else
        {
            // The recursion resumes after the match, so text added by newSub is never searched
            // again. Example: replaceAll("aa", 0, "a", "aa") gives "aaaa".
            int len = sub.length();
            StringBuffer stringBuffer;

            (stringBuffer = new StringBuffer()).append(original.substring(fromIndex, position)).
                append(newSub).append(HttpMessage.replaceAll(original, position + len, sub, newSub));	

            return stringBuffer.toString();
        }
    }
    

}
