/*
 * Part of the stand-in for the app's HTTP backend (see BackendServer). A small JSON reader and
 * writer, so that the stand-in needs nothing beyond the JDK.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text into plain Java values and writes them back.
 * <p>
 * Objects are {@link LinkedHashMap}s (key order kept), arrays are {@link List}s, strings are
 * {@link String}s, integral numbers are {@link Long}s, other numbers {@link Double}s, booleans
 * {@link Boolean}s and {@code null} is {@code null}.
 */
final class Json {

	private final String text;
	private int position;

	private Json(String text) {
		this.text = text;
	}

	/**
	 * Parses one JSON value; only white space may follow it.
	 * 
	 * @param text
	 *            The JSON text
	 * @return The value, as described in the class comment
	 * @throws IllegalArgumentException
	 *             The text is not JSON
	 */
	static Object parse(String text) {
		if (text == null) {
			throw new NullPointerException("Null text");
		}
		Json reader = new Json(text);
		Object value = reader.readValue();
		reader.skipSpaces();
		if (reader.position != text.length()) {
			throw reader.error("Unexpected text after the value");
		}
		return value;
	}

	/**
	 * Writes a value built of maps, lists, strings, numbers, booleans and nulls.
	 * 
	 * @param value
	 *            The value to write
	 * @return Its compact JSON text
	 * @throws IllegalArgumentException
	 *             The value holds something that has no JSON form
	 */
	static String write(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof String) {
			writeString((String) value, out);
		} else if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
			out.append(value);
		} else if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			if (Double.isNaN(number) || Double.isInfinite(number)) {
				throw new IllegalArgumentException("No JSON form for " + number);
			}
			out.append(number);
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				writeString(String.valueOf(entry.getKey()), out);
				out.append(':');
				write(entry.getValue(), out);
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			boolean first = true;
			for (Object element : (List<?>) value) {
				if (!first) {
					out.append(',');
				}
				first = false;
				write(element, out);
			}
			out.append(']');
		} else {
			throw new IllegalArgumentException("No JSON form for " + value.getClass().getName());
		}
	}

	private static void writeString(String value, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '"':
					out.append("\\\"");
					break;
				case '\\':
					out.append("\\\\");
					break;
				case '\n':
					out.append("\\n");
					break;
				case '\r':
					out.append("\\r");
					break;
				case '\t':
					out.append("\\t");
					break;
				default:
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		out.append('"');
	}

	private Object readValue() {
		skipSpaces();
		if (position >= text.length()) {
			throw error("Unexpected end");
		}
		char c = text.charAt(position);
		switch (c) {
			case '{':
				return readObject();
			case '[':
				return readArray();
			case '"':
				return readString();
			case 't':
				readWord("true");
				return Boolean.TRUE;
			case 'f':
				readWord("false");
				return Boolean.FALSE;
			case 'n':
				readWord("null");
				return null;
			default:
				return readNumber();
		}
	}

	private Map<String, Object> readObject() {
		Map<String, Object> object = new LinkedHashMap<String, Object>();
		position++;
		skipSpaces();
		if (peek() == '}') {
			position++;
			return object;
		}
		while (true) {
			skipSpaces();
			if (peek() != '"') {
				throw error("Expected a key");
			}
			String key = readString();
			skipSpaces();
			expect(':');
			object.put(key, readValue());
			skipSpaces();
			char c = next();
			if (c == '}') {
				return object;
			}
			if (c != ',') {
				throw error("Expected ',' or '}'");
			}
		}
	}

	private List<Object> readArray() {
		List<Object> array = new ArrayList<Object>();
		position++;
		skipSpaces();
		if (peek() == ']') {
			position++;
			return array;
		}
		while (true) {
			array.add(readValue());
			skipSpaces();
			char c = next();
			if (c == ']') {
				return array;
			}
			if (c != ',') {
				throw error("Expected ',' or ']'");
			}
		}
	}

	private String readString() {
		expect('"');
		StringBuilder value = new StringBuilder();
		while (true) {
			char c = next();
			if (c == '"') {
				return value.toString();
			}
			if (c < 0x20) {
				throw error("Control character in a string");
			}
			if (c != '\\') {
				value.append(c);
				continue;
			}
			char escaped = next();
			switch (escaped) {
				case '"':
				case '\\':
				case '/':
					value.append(escaped);
					break;
				case 'b':
					value.append('\b');
					break;
				case 'f':
					value.append('\f');
					break;
				case 'n':
					value.append('\n');
					break;
				case 'r':
					value.append('\r');
					break;
				case 't':
					value.append('\t');
					break;
				case 'u':
					if (position + 4 > text.length()) {
						throw error("Short \\u escape");
					}
					try {
						value.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
					} catch (NumberFormatException e) {
						throw error("Bad \\u escape");
					}
					position += 4;
					break;
				default:
					throw error("Bad escape");
			}
		}
	}

	private Object readNumber() {
		int start = position;
		boolean integral = true;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '.' || c == 'e' || c == 'E') {
				integral = false;
			} else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) {
				break;
			}
			position++;
		}
		String number = text.substring(start, position);
		try {
			if (integral) {
				return Long.valueOf(number);
			}
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw error("Bad value '" + number + "'");
		}
	}

	private void readWord(String word) {
		if (!text.startsWith(word, position)) {
			throw error("Expected " + word);
		}
		position += word.length();
	}

	private void skipSpaces() {
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			position++;
		}
	}

	private char peek() {
		if (position >= text.length()) {
			throw error("Unexpected end");
		}
		return text.charAt(position);
	}

	private char next() {
		char c = peek();
		position++;
		return c;
	}

	private void expect(char expected) {
		if (next() != expected) {
			throw error("Expected '" + expected + "'");
		}
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at offset " + position);
	}
}
