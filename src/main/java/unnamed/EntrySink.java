package unnamed;

/**
 * Receives list entries, the title and the index.
 */
public interface EntrySink {
    void setIndex(int index);

    void addEntry(HttpMessage httpRequest3);

    void clear();

    void add(String s, String s2, boolean b, int indent);

    void setTitle(String s);

}
