/*
 * Computes MD5 digests in plain Java. encodePassword turns a string into bytes and passes them to
 * encodeBytes, which pads the message, runs the 64 steps over each 64-byte block and returns the
 * 16-byte digest. No fields are written, so calls do not affect one another.
 */
package unnamed;

/**
 * Password encoding for the login.
 *
 * Scheme (what a login server checks):
 *   stored   = MD5(UTF-8 bytes of the password)   16 bytes, kept for "remember password"
 *   field 1  = MD5(stored)                        16 bytes, login body field 1 (cmd 3)
 * So a server holding the plain password accepts when field 1 equals MD5(MD5(password)).
 */
public final class PasswordCodec
{

    /**
     * Rotation amounts: four per round, each used cyclically across the round's 16 steps.
     */
    private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

    private PasswordCodec()
    {
    }

    public static byte[] encodePassword(String password)
    {
        byte[] data;
        try
        {
            // UTF-8 is asked for by name; if the platform rejects it, the default encoding is
            // used, and non-ASCII passwords may then give a different digest.
            data = password.getBytes("UTF-8");
        }
        catch (Exception e)
        {
            data = password.getBytes();
        }
        return encodeBytes(data);
    }

    /**
     * MD5 (RFC 1321) of data.
     */
    public static byte[] encodeBytes(byte[] data)
    {
        // The 64 step constants are rebuilt on every call.
        int[] k = new int[64];
        for (int i = 0; i < 64; i++)
        {
            // floor(abs(sin(i + 1)) * 2^32)
            k[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
        // Room for the data, the 0x80 byte and the 8-byte length, rounded up to whole blocks. A
        // 55-byte message fits in one block, while 56 bytes need two.
        int blocks = (data.length + 8) / 64 + 1;
        byte[] padded = new byte[blocks * 64];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;
        // The bit length is stored little-endian in the last 8 bytes; the bytes in between stay
        // zero.
        long bits = (long) data.length * 8;
        for (int i = 0; i < 8; i++)
        {
            padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] m = new int[16];
        for (int block = 0; block < blocks; block++)
        {
            for (int i = 0; i < 16; i++)
            {
                int p = block * 64 + i * 4;
                // Each block is read as 16 little-endian 32-bit words.
                m[i] = (padded[p] & 0xFF) | (padded[p + 1] & 0xFF) << 8 | (padded[p + 2] & 0xFF) << 16 | (padded[p + 3] & 0xFF) << 24;
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++)
            {
                int f, g;
                // Each of the four rounds has its own mixing function and its own order of reading
                // the words, picked by g.
                if (i < 16)
                {
                    f = (b & c) | (~b & d);
                    g = i;
                }
                else if (i < 32)
                {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) % 16;
                }
                else if (i < 48)
                {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) % 16;
                }
                else
                {
                    f = c ^ (b | ~d);
                    g = (7 * i) % 16;
                }
                int t = d;
                d = c;
                c = b;
                int x = a + f + k[i] + m[g];
                // Round i / 16 selects the row of SHIFTS, and i % 4 selects the entry within it.
                int s = SHIFTS[(i / 16) * 4 + i % 4];
                // x >>> (32 - s) brings back the high bits, completing a left rotation by s.
                b = b + (x << s | x >>> (32 - s));
                a = t;
            }
            // Block results are added to the running state with int overflow, which gives the
            // 32-bit wraparound the algorithm needs.
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        int[] words = { a0, b0, c0, d0 };
        byte[] digest = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            // The four state words are written out little-endian to form the digest.
            digest[i] = (byte) (words[i / 4] >>> (8 * (i % 4)));
        }
        return digest;
    }
}
