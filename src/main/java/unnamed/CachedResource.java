package unnamed;

/**
 * A page held in the browser cache: its text and the addresses it was loaded from.
 */
public final class CachedResource
{
    public String text;
    public String url;
    public String originalUrl;

    /**
     * Each value is stored exactly as given, including null.
     */
    public CachedResource(String text, String url, String originalUrl)
    {
        this.text = text;
        this.url = url;
        this.originalUrl = originalUrl;
    }
}
