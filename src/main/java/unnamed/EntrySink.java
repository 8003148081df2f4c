package unnamed;

/**
 * Receives the browser's status, the requests to open, repaint requests, text input and external links.
 */
public interface EntrySink {
    void setStatus(int status);

    void openRequest(HttpMessage request);

    void requestRepaint();

    void showTextInput(String prompt, String text, boolean passwd, int maxLen);

    void openExternal(String url);

}
