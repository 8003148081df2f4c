package unnamed;

/**
 * Ids of the legacy binary requests.
 */
final class ClientId
{

    /**
     * The next id of RecordReader's counter, as text for ByteWriter.writeLongString.
     */
    static String next()
    {
        // The decimal text of the id, as String.valueOf gives it.
        return String.valueOf(RecordReader.nextId());
    }
}
