/*
 * Holds an ordered list of attribute values, any of which may be null, and lets the generic
 * attribute API address elements by index strings through getDirect, putDirect and removeDirect.
 * Raw lists become elements through GpsDataAttribFactory.toValue with no key, and copies clone
 * each element. Output goes through writeValue, which emits a JSON array and hands each element to
 * its own writeValue; toCsvValue and toString reuse it to render the array as JSON text.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GpsDataArrayValue extends GpsDataAttribValue {
    
    private List<GpsDataAttribValue> values = new ArrayList<GpsDataAttribValue>();

    public GpsDataArrayValue() {
        super();
    }
    
    public GpsDataArrayValue(String x) {
        super();
    }
    
    public GpsDataArrayValue(List<Object> v) {
        super();
        for (Object single : v) {
            // Elements are converted with a null key, so strings skip the per-key rules such as
            // KEYS_NOT_TO_BE_PARSED and CSV detection; nested lists become arrays, maps become
            // objects, and an element of unsupported type is stored as null.
            values.add(GpsDataAttribFactory.getInstance().toValue(null, single));
        }
    }
    
    public GpsDataArrayValue(GpsDataArrayValue v) {
        super();
        for (GpsDataAttribValue single : v.values) {
            // Deep copy: each element is cloned and null slots stay null, so later changes to the
            // copy's elements do not reach the source.
            values.add(single != null ? single.clone() : null);
        }
    }
    
    public GpsDataArrayValue(GpsDataAttribValue ... v) {
        super();
        values.addAll(Arrays.asList(v));
    }

    public GpsDataArrayValue(Object ... v) {
        this(Arrays.asList(v));
    }

    @Override
    protected GpsDataAttribValue getDirect(String key) {
        int ind = FennetroConstants.toInteger(key, 0);
        if (ind >= 0 && ind < values.size())
            return values.get(ind);
        return null;
    }

    @Override
    protected GpsDataAttribValue putDirect(String key, GpsDataAttribValue value) {
        // An in-range index inserts before the existing element and shifts the rest, so the size
        // grows; with three elements, key "1" puts the value at index 1 and the old one moves to
        // 2. Any other index appends.
        int ind = FennetroConstants.toInteger(key, 0);
        if (ind >= 0 && ind < values.size()) {
            values.add(ind, value);
            return value;
        } else {
            values.add(value);
            return value;
        }
    }

    @Override
    protected GpsDataAttribValue removeDirect(String key) {
        int ind = FennetroConstants.toInteger(key, 0);
        if (ind >= 0 && ind < values.size()) {
            return values.remove(ind);
        }
        return null;
    }

    @Override
    public Object toObjectRaw() {
        // Returns the live list, so a caller that changes it changes this array.
        return values;
    }

    public List<GpsDataAttribValue> values() {
        return values;
    }
    
    public int size() {
        return values.size();
    }

    public GpsDataAttribValue get(int ind) {
        // Unlike getDirect, an out-of-range index throws IndexOutOfBoundsException from List.get.
        return values.get(ind);
    }
    
    public String get(int ind, String key) {
        GpsDataAttribValue obj = get(ind);
        if (obj != null)
            return obj.toCsvValue();
        else
            return null;
    }
    
    public void add(GpsDataAttribValue value) {
        values.add(value);
    }
    
    @Override
    public String toCsvValue() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            JsonGenerator jresp = GpsDataAttribFactory.JSON_FACTORY.createGenerator(os, JsonEncoding.UTF8);
            final ObjectMapper mapper = new ObjectMapper();
            jresp.setCodec(mapper);
            writeValue(jresp, new GpsDataSerializationOptions(2, true, false, false));
            // Closing flushes the generator's buffered output into the stream; reading the bytes
            // before this could yield truncated JSON.
            jresp.close();
            return new String(os.toByteArray(), "UTF-8");
        }
        catch (Throwable thr) {
            // Any failure, including one from an element's writeValue, yields null instead of an
            // exception, so toString can return null too.
            thr.printStackTrace();
            return null;
        }
    }
    
    @Override
    public String toString() {
        return toCsvValue();
    }
    
    @Override
    public void writeValue(JsonGenerator jresp, GpsDataSerializationOptions options) throws IOException {
        jresp.writeStartArray();
        for (GpsDataAttribValue single : values) {
            if (single == null) {
                jresp.writeNull();
                continue;
            }
            single.writeValue(jresp, options);
        }
        jresp.writeEndArray();
    }

    public boolean equals(GpsDataAttribValue x) {
        if (!(x instanceof GpsDataArrayValue))
            return false;
        GpsDataArrayValue crmp = (GpsDataArrayValue)x;
        // Equal when both lists match element by element, which relies on the elements' own equals
        // and counts two nulls at the same index as equal.
        return values.equals(crmp.values);
    }

    @Override
    public boolean equals(Object x) {
        if (!(x instanceof GpsDataArrayValue))
            return false;
        GpsDataArrayValue crmp = (GpsDataArrayValue)x;
        return values.equals(crmp.values);
    }

    @Override
    public GpsDataAttribValue clone() {
        return new GpsDataArrayValue(this);
    }

    @Override
    public Map<String, GpsDataAttribValue> getMap(boolean recursive) {
        return null;
    }

    @Override
    public GpsDataArrayValue asArray() {
        return this;
    }

}
