/*
 * Keeps a table of Pair entries keyed by string, plus static helpers for bytes, strings and
 * images: UTF-8 encoding, case-insensitive and byte-array equality, trimming, and
 * nearest-neighbour image scaling. Entries go in through upsert, which reuses the Pair already
 * stored for a key, and come back out in one pass through getAll. The static helpers share no
 * state with the table, so they can be called without an instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class ByteUtil {
    /**
     * Maps each key to its single Pair. The String constructor creates the table; the no-argument
     * constructor leaves it null, so upsert and getAll need an instance made with the String
     * constructor.
     */
    Hashtable entries = null;

    /**
     * domain is not used; the table always starts empty.
     */
    public ByteUtil(String domain) {
        this.entries = new Hashtable();
    }

    /**
     * Replaces the value of the Pair already stored for key, or creates and stores a new Pair.
     * Keys stay unique, and the returned Pair is the entry held in the table, so later changes to
     * it show up in getAll.
     */
    final Pair upsert(String key, String value, long timestamp, boolean overwrite) {
        Pair entry;
        if ((entry = (Pair)this.entries.get(key)) != null) {
            entry.value = value;
        } else {
            entry = new Pair();
            entry.key = key;
            entry.value = value;
            this.entries.put(key, entry);
        }

        return entry;
    }

    /**
     * Returns null, not an empty array, when the table is empty. Otherwise the array is sized to
     * the current count and filled in the Hashtable's enumeration order, which has no defined
     * sequence.
     */
    final Pair[] getAll() {
        int count;
        if ((count = this.entries.size()) <= 0) {
            return null;
        } else {
            Pair[] pairs = new Pair[count];
            Enumeration i = this.entries.elements();

            int j;
            for(j = 0; i.hasMoreElements(); ++j) {
                pairs[j] = (Pair)i.nextElement();
            }

            return pairs;
        }
    }

    public ByteUtil() {
    }

    /**
     * Encodes each char by its value: below 128 as one byte, below 2048 as two bytes (110xxxxx
     * 10xxxxxx), and otherwise as three. For example, 'é' (233) becomes 0xC3 0xA9. The code fills
     * a buffer of four bytes per char, then copies it into an array of exactly the length used.
     */
    public static byte[] toUtf8(String input) {
        int strLen;
        char[] str = new char[strLen = input.length()];
        input.getChars(0, strLen, str, 0);
        byte[] temp = new byte[strLen << 2];
        int c = 0;

        for(int i = 0; i < strLen; ++i) {
            char ch;
            if ((ch = str[i]) < 128) {
                temp[c++] = (byte)(ch & 127);
            } else if (ch < 2048) {
                temp[c++] = (byte)(ch >> 6 & 31 | 192);
                temp[c++] = (byte)(ch & 63 | 128);
            } else if (ch < 65536) {
                temp[c++] = (byte)(ch >> 12 & 15 | 224);
                temp[c++] = (byte)(ch >> 6 & 63 | 128);
                temp[c++] = (byte)(ch & 63 | 128);
            } else if (ch < 2097152) {
                temp[c++] = (byte)(ch >> 18 & 7 | 240);
                temp[c++] = (byte)(ch >> 12 & 63 | 128);
                temp[c++] = (byte)(ch >> 6 & 63 | 128);
                temp[c++] = (byte)(ch & 63 | 128);
            }
        }

        byte[] data = new byte[c];

        for(int i = 0; i < c; ++i) {
            data[i] = temp[i];
        }

        return data;
    }

    /**
     * Returns false when either string is null or the lengths differ, so two nulls are not equal.
     * Chars are compared in pairs, and a mismatch is allowed if their upper-case forms match or,
     * failing that, if the lower-case forms of those upper-case forms match.
     */
    public static boolean equalsIgnoreCase(String left, String right) {
        if (left == null || right == null || left.length() != right.length()) {
            return false;
        }
        int remaining = left.length();
        char[] leftChars = left.toCharArray();
        int leftIndex = 0;
        char[] rightChars = right.toCharArray();
        int rightIndex = 0;
        if (0L > (long)left.length() - remaining || 0L > (long)right.length() - remaining) {
            return false;
        }

        while(remaining-- > 0) {
            char leftChar = leftChars[leftIndex++];
            char rightChar = rightChars[rightIndex++];
            if (leftChar != rightChar) {
                char upper1 = Character.toUpperCase(leftChar);
                char upper2 = Character.toUpperCase(rightChar);
                if (upper1 != upper2 && Character.toLowerCase(upper1) != Character.toLowerCase(upper2)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns src itself when the size already matches. Otherwise, for each target row it copies
     * the chosen source row, samples columns at fixed-point steps, and builds a new RGB image with
     * alpha. If any step throws, it returns null.
     */
    public static Image scaleImage(Image src, int newWidth, int newHeight) {
        int widthOld = src.getWidth();
        int heightOld = src.getHeight();
        Image target = null;
        if (widthOld == newWidth && heightOld == newHeight) {
            return src;
        } else {
            try {
                int screenWidth = newWidth;
                int screenHeight = newHeight;
                int[] srcImageRGB_cache = new int[widthOld * heightOld];
                int[] scaleImageRGB_cache = new int[screenWidth * screenHeight];
                int[] temp = new int[widthOld * screenHeight];
                // Steps are 16.16 fixed-point source offsets per target pixel
                int stepY = (heightOld << 16) / screenHeight;
                // Starting half a step in centres the sampling. For example, scaling height 100 to
                // 50 gives stepY 131072 (2.0), so posY begins at 65536 and source rows 1, 3, 5 and
                // so on are taken.
                int posY = stepY / 2;
                int stepX = (widthOld << 16) / screenWidth;
                src.getRGB(srcImageRGB_cache, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

                for(int j = 0; j < screenHeight; ++j) {
                    System.arraycopy(srcImageRGB_cache, (posY >> 16) * widthOld, temp, j * widthOld, widthOld);
                    int posX = stepX / 2;

                    for(int i = 0; i < screenWidth; ++i) {
                        scaleImageRGB_cache[j * screenWidth + i] = temp[j * widthOld + (posX >> 16)];
                        posX += stepX;
                    }

                    posY += stepY;
                }

                target = Image.createRGBImage(scaleImageRGB_cache, newWidth, newHeight, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return target;
        }
    }

    /**
     * Strips leading and trailing chars at or below space, and returns the same instance when
     * nothing was removed. A string made only of such chars yields an empty string, because the
     * second loop stops once st reaches len.
     */
    public static String trim(String str) {
        int st = 0;
        int len = str.length();
        char[] chars = str.toCharArray();

        while(st < len && chars[st + 0] <= ' ') {
            ++st;
        }

        while(st < len && chars[len + 0 - 1] <= ' ') {
            --len;
        }

        return st > 0 || len < str.length() ? str.substring(st, len) : str;
    }

    /**
     * Two nulls count as equal, one null as unequal, and the same array as equal without a scan.
     * Otherwise the lengths must match, and the scan stops at the first byte that differs.
     */
    public static boolean equalBytes(byte[] left, byte[] right) {
        if (left == null && right == null) {
            return true;
        } else if (left != null && right != null) {
            if (left == right) {
                return true;
            } else if (left.length != right.length) {
                return false;
            } else {
                boolean same = true;

                for(int i = 0; i < left.length; ++i) {
                    if (left[i] != right[i]) {
                        same = false;
                        break;
                    }
                }

                return same;
            }
        } else {
            return false;
        }
    }
}
