/*
 * Wraps one plain Java value (a number, boolean, string or any other object) as a leaf in the
 * attribute value tree. The numeric and boolean conversions read the value directly when its type
 * matches and otherwise defer to GpsDataAttribValue. Equality compares numbers with a small
 * tolerance, and equalsRelaxed compares text forms instead. Keyed access throws
 * FennetroRtException because a leaf has no children, and getMap returns null.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Map;

public class GpsDataTrivialValue extends GpsDataAttribValue {

    private Object value;

    public GpsDataTrivialValue() {
        super();
    }

    /**
     * The copy shares the same wrapped object reference, and a null source gives a value of null.
     */
    public GpsDataTrivialValue(GpsDataTrivialValue other) {
        super();
        if (other == null)
            this.value = null;
        else
            this.value = other.value;
    }

    public GpsDataTrivialValue(Object value) {
        super();
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isNumeric() {
        return value instanceof Number;
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    public boolean isString() {
        return value instanceof String;
    }

    /**
     * Any Number subtype is converted; for example, Long 7 gives 7.0.
     */
    @Override
    public Double asDouble() {
        if (isNumeric()) {
            return ((Number) value).doubleValue();
        }
        return super.asDouble();
    }

    @Override
    public Float asFloat() {
        if (isNumeric()) {
            return ((Number) value).floatValue();
        }
        return super.asFloat();
    }

    /**
     * intValue narrows, so a Double 2.9 gives 2 and a large Long wraps around.
     */
    @Override
    public Integer asInt() {
        if (isNumeric()) {
            return ((Number) value).intValue();
        }
        return super.asInt();
    }

    @Override
    public Boolean asBoolean() {
        if (value instanceof Boolean)
            return (Boolean) value;
        return super.asBoolean();
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public String toCsvValue() {
        return this.toString();
    }

    @Override
    public Object toObjectRaw() {
        return value;
    }

    /**
     * A null value gives "", which toCsvValue also returns.
     */
    @Override
    public String toString() {
        if (value == null)
            return "";
        return value.toString();
    }

    /**
     * The same reference, or null on both sides, counts as equal. Two Numbers are compared as
     * doubles within 1e-8, so Integer 3 equals Double 3.0. Other types use the wrapped value's own
     * equals.
     */
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (!(other instanceof GpsDataTrivialValue))
            return false;
        Object otherValue = ((GpsDataTrivialValue) other).value;
        if (this.value == otherValue)
            return true;
        if (this.value == null)
            return false; // other is not null
        if (this.value instanceof Number && otherValue instanceof Number)
            return FennetroConstants.equals(((Number) this.value).doubleValue(), ((Number) otherValue).doubleValue(), 0.00000001);
        return value.equals(otherValue);
    }

    /**
     * Unlike equals, a null argument matches when the wrapped value is null. Otherwise the
     * asString("") results of both sides are compared, so values of different types that render
     * the same text count as equal.
     */
    public boolean equalsRelaxed(Object other) {
        if (other == null)
            return (this.value == null);
        if (!(other instanceof GpsDataTrivialValue))
            return false;
        GpsDataTrivialValue otherTrivial = (GpsDataTrivialValue) other;
        if (this.value == otherTrivial.value)
            return true;
        return (this.asString("").equals(otherTrivial.asString("")));
    }

    @Override
    public void writeValue(JsonGenerator g, GpsDataSerializationOptions options) throws IOException {
        // With proper types, the generator's codec picks the JSON type, so Long 5 becomes 5 and
        // Boolean becomes true. Otherwise every value is written as a string, and null is written
        // as "".
        if (options.isWithProperJsonTypes()) {
            g.writeObject(value);
        } else {
            // just as string
            if (value == null)
                g.writeString("");
            else
                g.writeString(value.toString());
        }
    }

    @Override
    public GpsDataAttribValue clone() {
        return new GpsDataTrivialValue(this);
    }

    /**
     * A leaf has no keys, so keyed get, put and remove all throw INTERNAL_NOTIMPLEMENTED.
     */
    protected GpsDataAttribValue getDirect(String key) {
        throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, "get(key) not possible in " + getClass().getSimpleName());
    }

    protected GpsDataAttribValue putDirect(String key, GpsDataAttribValue value) {
        throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, "put(key, value) not possible in " + getClass().getSimpleName());
    }

    protected GpsDataAttribValue removeDirect(String key) {
        throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, "remove(key) not possible in " + getClass().getSimpleName());
    }

    /**
     * Always null, whatever copy is, because a leaf has no child map.
     */
    @Override
    public Map<String, GpsDataAttribValue> getMap(boolean copy) {
        return null;
    }
}
