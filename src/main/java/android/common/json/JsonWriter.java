package android.common.json;

import android.common.DateTimeUtility;
import android.common.Guid;

import java.util.ArrayList;
import java.util.Date;

/**
 * Writes JSON text step by step (objects, arrays, names, values), for request bodies; close()
 * gives the text.
 */
public class JsonWriter {

    private static final int EMPTY_DOCUMENT = 0;
    private static final int EMPTY_OBJECT = 1;
    private static final int NONEMPTY_OBJECT = 2;
    private static final int DANGLING_NAME = 3;
    private static final int EMPTY_ARRAY = 4;
    private static final int NONEMPTY_ARRAY = 5;
    private static final int NONEMPTY_DOCUMENT = 6;

    private final StringBuilder _out = new StringBuilder();
    private final ArrayList<Integer> _stack = new ArrayList<Integer>();

    public JsonWriter() {
        _stack.add(EMPTY_DOCUMENT);
    }

    public JsonWriter beginObject() {
        beforeValue();
        _stack.add(EMPTY_OBJECT);
        _out.append('{');
        return this;
    }

    public JsonWriter endObject() {
        return close(EMPTY_OBJECT, NONEMPTY_OBJECT, '}');
    }

    public JsonWriter beginArray() {
        beforeValue();
        _stack.add(EMPTY_ARRAY);
        _out.append('[');
        return this;
    }

    public JsonWriter endArray() {
        return close(EMPTY_ARRAY, NONEMPTY_ARRAY, ']');
    }

    public JsonWriter name(String name) {
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        int context = peek();
        if (context == NONEMPTY_OBJECT) {
            _out.append(',');
        } else if (context != EMPTY_OBJECT) {
            throw new IllegalStateException("A name must be inside an object, after a value.");
        }
        replaceTop(DANGLING_NAME);
        string(name);
        _out.append(':');
        return this;
    }

    public JsonWriter value(String value) {
        if (value == null) {
            return nullValue();
        }
        beforeValue();
        string(value);
        return this;
    }

    public JsonWriter value(boolean value) {
        beforeValue();
        _out.append(value);
        return this;
    }

    public JsonWriter value(long value) {
        beforeValue();
        _out.append(value);
        return this;
    }

    public JsonWriter value(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("JSON has no number " + value);
        }
        beforeValue();
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            _out.append((long) value);
        } else {
            _out.append(value);
        }
        return this;
    }

    public JsonWriter value(Number value) {
        if (value == null) {
            return nullValue();
        }
        if (value instanceof Double || value instanceof Float) {
            return value(value.doubleValue());
        }
        return value(value.longValue());
    }

    public JsonWriter value(Boolean value) {
        return value == null ? nullValue() : value(value.booleanValue());
    }

    /**
     * A Guid is written as its text; null as JSON null.
     */
    public JsonWriter value(Guid value) {
        return value == null ? nullValue() : value(value.toString());
    }

    /**
     * A date is written as its text in DateTimeUtility's default form; null as JSON null.
     */
    public JsonWriter value(Date value) {
        return value == null ? nullValue() : value(DateTimeUtility.getDateTimeString(value));
    }

    public JsonWriter nullValue() {
        beforeValue();
        _out.append("null");
        return this;
    }

    /**
     * Ends the writing and returns the JSON text; every object and array must be closed. Nothing
     * written gives "" (callers send that as an empty body).
     */
    public String close() {
        if (_stack.size() == 1 && peek() == EMPTY_DOCUMENT) {
            return "";
        }
        if (_stack.size() != 1 || peek() != NONEMPTY_DOCUMENT) {
            throw new IllegalStateException("Incomplete document");
        }
        return _out.toString();
    }

    @Override
    public String toString() {
        return _out.toString();
    }

    private JsonWriter close(int empty, int nonempty, char closeBracket) {
        int context = peek();
        if (context != empty && context != nonempty) {
            throw new IllegalStateException("Nesting problem");
        }
        _stack.remove(_stack.size() - 1);
        _out.append(closeBracket);
        return this;
    }

    private void beforeValue() {
        switch (peek()) {
            case EMPTY_DOCUMENT:
                replaceTop(NONEMPTY_DOCUMENT);
                break;
            case EMPTY_ARRAY:
                replaceTop(NONEMPTY_ARRAY);
                break;
            case NONEMPTY_ARRAY:
                _out.append(',');
                break;
            case DANGLING_NAME:
                replaceTop(NONEMPTY_OBJECT);
                break;
            default:
                throw new IllegalStateException("A value must follow a name, or be inside an array.");
        }
    }

    private int peek() {
        return _stack.get(_stack.size() - 1);
    }

    private void replaceTop(int context) {
        _stack.set(_stack.size() - 1, context);
    }

    private void string(String value) {
        _out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    _out.append("\\\"");
                    break;
                case '\\':
                    _out.append("\\\\");
                    break;
                case '\n':
                    _out.append("\\n");
                    break;
                case '\r':
                    _out.append("\\r");
                    break;
                case '\t':
                    _out.append("\\t");
                    break;
                case '\b':
                    _out.append("\\b");
                    break;
                case '\f':
                    _out.append("\\f");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        _out.append(String.format("\\u%04x", (int) c));
                    } else {
                        _out.append(c);
                    }
            }
        }
        _out.append('"');
    }
}
