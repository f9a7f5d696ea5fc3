/*
 * Stand-in for org.geotools.referencing.CRS (GeoTools, not served by any registry here): looks up
 * coordinate reference systems by code (proj4j with its EPSG list) and makes transforms between
 * them. A code decodes to the same instance every time.
 */
package org.geotools.referencing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;

public final class CRS {

    private static final Map<String, CoordinateReferenceSystem> DECODED = new ConcurrentHashMap<>();

    private CRS() {
    }

    /** A system by code such as "EPSG:4326"; an unknown code throws. */
    public static CoordinateReferenceSystem decode(String code) {
        return DECODED.computeIfAbsent(code.toUpperCase(),
                c -> new CoordinateReferenceSystem(new CRSFactory().createFromName(c)));
    }

    /** As decode(code): proj4j's systems always take longitude first. */
    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) {
        return decode(code);
    }

    /** The transform from one system to another; lenient or not makes no difference here. */
    public static MathTransform findMathTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
            boolean lenient) {
        return new MathTransform(new CoordinateTransformFactory().createTransform(source.getProj4j(), target.getProj4j()));
    }
}
