/*
 * URL string helpers: urlEncode form-encodes text byte by byte, detectScheme classifies a URL by
 * its prefix into a short code, and resolveUrl uses that code to decide whether to join a relative
 * path onto a base. getOrigin cuts a URL down to scheme and host.
 */
package unnamed;

public final class UrlUtil {
	public static String urlEncode(String text, boolean utf8) {
		if (text != null && text.length() > 0) {
			byte[] source;
			if (utf8) {
				// With utf8 false the bytes come from the platform default charset.
				source = ByteUtil.toUtf8(text);
			} else {
				source = text.getBytes();
			}

			// Each input byte yields at most three output bytes (%XX), so this buffer cannot
			// overflow.
			byte[] encoded = new byte[source.length * 3 + 1];
			int length = 0;
			int i = 0;

			while (i < source.length) {
				int nibble;
				// Letters, digits and . - * _ are copied, space becomes +, and any other byte
				// becomes % plus two uppercase hex digits; masking with 15 handles negative bytes,
				// so UTF-8 byte 0xC3 gives %C3 and "a b/" gives "a+b%2F".
				if ((source[i] < 97 || source[i] > 122) && (source[i] < 65 || source[i] > 90) && (source[i] < 48 || source[i] > 57) && source[i] != 46 && source[i] != 45 && source[i] != 42 && source[i] != 95) {
					if (source[i] == 32) {
						encoded[length++] = 43;
					} else {
						encoded[length++] = 37;
						if ((nibble = source[i] >> 4 & 15) < 10) {
							encoded[length++] = (byte) (48 + nibble);
						} else {
							encoded[length++] = (byte) (65 + nibble - 10);
						}

						if ((nibble = source[i] & 15) < 10) {
							encoded[length++] = (byte) (48 + nibble);
						} else {
							encoded[length++] = (byte) (65 + nibble - 10);
						}
					}
				} else {
					encoded[length++] = source[i];
				}

				++i;
			}

			return new String(encoded, 0, length);
		} else {
			return null;
		}
	}

	public static short detectScheme(String url) {
		char[] chars;
		// Returns 1 for an http prefix, 5 when that is followed by s, 2 for wtai, 3 for mailto, 4
		// for javascript and 0 otherwise, ignoring case; url must be non-null and, trimmed, long
		// enough for each check reached, so "ab" throws ArrayIndexOutOfBoundsException.
		if ((chars = url.trim().toCharArray())[0] != 'h' && chars[0] != 'H'
				|| chars[1] != 't' && chars[1] != 'T'
				|| chars[2] != 't' && chars[2] != 'T'
				|| chars[3] != 'p' && chars[3] != 'P') {
			if (chars[0] != 'w' && chars[0] != 'W'
					|| chars[1] != 't' && chars[1] != 'T'
					|| chars[2] != 'a' && chars[2] != 'A'
					|| chars[3] != 'i' && chars[3] != 'I') {
				if (chars[0] != 'm' && chars[0] != 'M'
						|| chars[1] != 'a' && chars[1] != 'A'
						|| chars[2] != 'i' && chars[2] != 'I'
						|| chars[3] != 'l' && chars[3] != 'L'
						|| chars[4] != 't' && chars[4] != 'T'
						|| chars[5] != 'o' && chars[5] != 'O') {
					if (chars[0] != 'j' && chars[0] != 'J'
							|| chars[1] != 'a' && chars[1] != 'A'
							|| chars[2] != 'v' && chars[2] != 'V'
							|| chars[3] != 'a' && chars[3] != 'A'
							|| chars[4] != 's' && chars[4] != 'S'
							|| chars[5] != 'c' && chars[5] != 'C'
							|| chars[6] != 'r' && chars[6] != 'R'
							|| chars[7] != 'i' && chars[7] != 'I'
							|| chars[8] != 'p' && chars[8] != 'P'
							|| chars[9] != 't' && chars[9] != 'T') {
						return 0;
					} else {
						return 4;
					}
				} else {
					return 3;
				}
			} else {
				return 2;
			}
		} else {
			return (short) ((chars[4] != 's' && chars[4] != 'S') ? 1 : 5);
		}
	}

	/**
	 * Only scheme 0 gets resolved against base; 1 and 5 return the trimmed URL, others the raw
	 * one. Any exception returns defaultBase.
	 */
	public static String resolveUrl(String url, short scheme, String base) {
		byte mode;
		switch (scheme) {
			case 0:
				mode = 0;
				break;
			case 1:
				mode = 1;
				break;
			case 2:
			case 3:
			case 4:
			default:
				return url;
			case 5:
				mode = 1;
		}

		try {
			if (url == null || url.length() <= 0) {
				return null;
			}

			String path;
			if ((path = url.trim()) != null && path.length() > 0) {
				if (base != null && base.length() > 0) {
					if ((base = base.trim()) == null || base.length() <= 0) {
						return url;
					}

					int queryIndex;
					// A query string in base is dropped at its first '?'.
					if ((queryIndex = base.indexOf('?')) > 0) {
						base = base.substring(0, queryIndex);
					}
				} else {
					base = defaultBase;
				}

				// absolute http(s) URLs are returned unchanged
				if (mode != 0) {
					return path;
				}

				int schemeLength = 0;
				if (base.substring(0, 4).toLowerCase().compareTo("http") == 0) {
					schemeLength = 8;
				}

				int hostEnd;
				if ((hostEnd = schemeLength > 0 ? base.indexOf('/', 8) : base.indexOf('/', 0)) <= 0) {
					hostEnd = base.length();
				}

				int pathEnd;
				if ((pathEnd = base.lastIndexOf('/')) < schemeLength) {
					pathEnd = base.length();
				}

				String prefix;
				if (path.length() > 0 && path.charAt(0) == '/') {
					prefix = base.substring(0, hostEnd);
				} else if (path.length() > 0 && path.charAt(0) != '.') {
					prefix = base.substring(0, pathEnd);
				} else {
					int compare = 0;
					int levels = -1;

					// count and strip leading "../" segments
					while (compare == 0) {
						++levels;
						if (path.length() > 3) {
							if ((compare = path.substring(0, 3).compareTo("../")) == 0) {
								path = path.substring(3, path.length());
							}
						} else {
							compare = -1;
						}
					}

					prefix = base.substring(0, pathEnd);

					// never climb above the host
					while (levels-- > 0) {
						if ((pathEnd = prefix.lastIndexOf('/')) >= hostEnd) {
							prefix = prefix.substring(0, pathEnd);
						}
					}
				}

				// Joins prefix and path so exactly one '/' separates them, adding one when neither
				// side has it and dropping one when both do.
				if (path.charAt(0) != '/' && prefix.charAt(prefix.length() - 1) != '/') {
					prefix = new StringBuffer().append(prefix).append('/').append(path).toString();
				} else if (path.charAt(0) == '/' && prefix.charAt(prefix.length() - 1) == '/') {
					prefix = new StringBuffer().append(prefix).append(path.substring(1, path.length())).toString();
				} else {
					prefix = new StringBuffer().append(prefix).append(path).toString();
				}

				return prefix;
			} else {
				return url;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return defaultBase;
		}
	}

	public static String getOrigin(String url) {
		int slash;
		return (slash = url.indexOf('/', 8)) <= 0 ? url : url.substring(0, slash);
	}

	/**
	 * Used when base is null or empty and as the result on any exception; it has no http prefix,
	 * so resolving against it uses schemeLength 0.
	 */
	private static String defaultBase = "portal.example";
}
