/*
 * Encodes and decodes a tagged field format in which each field starts with one header byte,
 * carrying the tag in the high four bits and the type in the low four, plus an extra tag byte when
 * the tag is 15 or more. Out appends fields to its own byte buffer, and its methods return the
 * same Out so calls can be chained, nesting Out instances as structs or list elements. parse reads
 * top-level fields into a Fields map until an END header or the end of the body. Fields accessors
 * return a default (the given number, "", an empty array or an empty list) when a tag is absent or
 * holds another kind of value. frame wraps one encoded payload in a batch body behind a two-byte
 * big-endian length that counts itself, and readFrame reads that length and returns only the body.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the servers' side of the client's wire format: the tagged field encoding the
 * client writes with DataWriter and reads with DataReader (the hall's HTTP bodies in HallServer,
 * the socket's payloads in GameServer), and the socket's
 * length-prefixed batch frame (u16 length incl. itself, then {0 seq, 1 uin, 2 count, 3 flags,
 * 4 list of {0 cmd, 1 1}, 5 list of payload bytes}). Written from the protocol, not from the client's classes.
 */
final class SocketFrames {
    static final int INT8 = 0, INT16 = 1, INT32 = 2, INT64 = 3, FLOAT = 4, DOUBLE = 5, STR = 6, LSTR = 7,
            MAP = 8, LIST = 9, BEGIN = 10, END = 11, ZERO = 12, BYTES = 13;

    private SocketFrames() {
    }

    /** Writes fields in the client's encoding: integers in the smallest width, 0 as type 12. */
    static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(buf);

        private void head(int type, int tag) throws IOException {
            if (tag < 15) {
                out.write(tag << 4 | type);
            } else {
                out.write(0xF0 | type);
                out.write(tag);
            }
        }

        Out num(int tag, long v) {
            try {
                if (v == 0) {
                    head(ZERO, tag);
                } else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
                    head(INT8, tag);
                    out.write((int) v);
                } else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
                    head(INT16, tag);
                    out.writeShort((int) v);
                } else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
                    head(INT32, tag);
                    out.writeInt((int) v);
                } else {
                    head(INT64, tag);
                    out.writeLong(v);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out str(int tag, String s) {
            try {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                if (b.length > 255) {
                    head(LSTR, tag);
                    out.writeInt(b.length);
                } else {
                    head(STR, tag);
                    out.write(b.length);
                }
                out.write(b);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** Bytes as they are, for a payload the client reads as plain binary rather than fields. */
        Out raw(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        Out bytes(int tag, byte[] b) {
            try {
                head(BYTES, tag);
                head(INT8, 0);
                num(0, b.length);
                out.write(b);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out struct(int tag, Out fields) {
            try {
                head(BEGIN, tag);
                out.write(fields.toBytes());
                head(END, 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** Elements: Number, String, byte[] or Out (a struct). */
        Out list(int tag, List<?> items) {
            try {
                head(LIST, tag);
                num(0, items.size());
                for (Object o : items) {
                    value(0, o);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        private void value(int tag, Object o) {
            if (o instanceof Number) {
                num(tag, ((Number) o).longValue());
            } else if (o instanceof String) {
                str(tag, (String) o);
            } else if (o instanceof byte[]) {
                bytes(tag, (byte[]) o);
            } else if (o instanceof Out) {
                struct(tag, (Out) o);
            } else if (o instanceof List) {
                list(tag, (List<?>) o);
            } else {
                throw new IllegalArgumentException("cannot encode " + o);
            }
        }

        byte[] toBytes() {
            return buf.toByteArray();
        }
    }

    /** Decoded fields of one struct (or a top-level body), by tag; integers widened to Long. */
    static final class Fields {
        final Map<Integer, Object> values = new LinkedHashMap<Integer, Object>();

        boolean has(int tag) {
            return values.containsKey(tag);
        }

        long num(int tag, long def) {
            Object v = values.get(tag);
            return v instanceof Long ? (Long) v : def;
        }

        String str(int tag) {
            Object v = values.get(tag);
            return v instanceof String ? (String) v : "";
        }

        byte[] bytes(int tag) {
            Object v = values.get(tag);
            return v instanceof byte[] ? (byte[]) v : new byte[0];
        }

        @SuppressWarnings("unchecked")
        List<Object> list(int tag) {
            Object v = values.get(tag);
            return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
        }
    }

    static Fields parse(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        Fields f = new Fields();
        while (in.available() > 0) {
            int[] h = head(in);
            if (h[0] == END) {
                break;
            }
            f.values.put(h[1], value(in, h[0]));
        }
        return f;
    }

    private static int[] head(DataInputStream in) throws IOException {
        int b = in.readUnsignedByte();
        int tag = b >> 4;
        if (tag == 15) {
            tag = in.readUnsignedByte();
        }
        return new int[]{b & 15, tag};
    }

    private static long number(DataInputStream in) throws IOException {
        Object v = value(in, head(in)[0]);
        if (!(v instanceof Long)) {
            throw new IOException("number expected");
        }
        return (Long) v;
    }

    private static Object value(DataInputStream in, int type) throws IOException {
        switch (type) {
            case INT8:
                return (long) in.readByte();
            case INT16:
                return (long) in.readShort();
            case INT32:
            case FLOAT:
                return (long) in.readInt();
            case INT64:
            case DOUBLE:
                return in.readLong();
            case STR:
            case LSTR: {
                int n = type == STR ? in.readUnsignedByte() : in.readInt();
                byte[] b = new byte[n];
                in.readFully(b);
                return new String(b, StandardCharsets.UTF_8);
            }
            case MAP:
            case LIST: {
                long n = number(in);
                List<Object> items = new ArrayList<Object>();
                for (long i = 0; i < n * (type == MAP ? 2 : 1); i++) {
                    items.add(value(in, head(in)[0]));
                }
                return items;
            }
            case BEGIN: {
                Fields f = new Fields();
                for (int[] h = head(in); h[0] != END; h = head(in)) {
                    f.values.put(h[1], value(in, h[0]));
                }
                return f;
            }
            case ZERO:
                return 0L;
            case BYTES: {
                in.readUnsignedByte();
                byte[] b = new byte[(int) number(in)];
                in.readFully(b);
                return b;
            }
            default:
                throw new IOException("unknown field type " + type);
        }
    }

    /** One frame holding one command: the length prefix, then the batch fields with a single entry. */
    static byte[] frame(long uin, int cmd, Out payload) {
        List<Object> ids = new ArrayList<Object>();
        ids.add(new Out().num(0, cmd).num(1, 1));
        List<Object> blobs = new ArrayList<Object>();
        blobs.add(payload.toBytes());
        byte[] body = new Out().num(0, 100).num(1, (int) uin).num(2, 1).num(3, 0)
                .list(4, ids).list(5, blobs).toBytes();
        byte[] framed = new byte[body.length + 2];
        framed[0] = (byte) (framed.length >> 8);
        framed[1] = (byte) framed.length;
        System.arraycopy(body, 0, framed, 2, body.length);
        return framed;
    }

    /** Reads one frame's body (without the length prefix); null at the end of the stream. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int n;
        try {
            n = in.readUnsignedShort();
        } catch (EOFException e) {
            return null;
        }
        byte[] body = new byte[Math.max(0, n - 2)];
        in.readFully(body);
        return body;
    }
}
