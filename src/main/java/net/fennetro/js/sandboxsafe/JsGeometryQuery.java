/*
 * Lets sandboxed scripts build geometry queries by chaining calls on a wrapped
 * GeometryQueryCreator. Each exposed operation calls the matching creator method and passes in the
 * creators taken from any JsGeometryQuery arguments. It then wraps the returned creator in a new
 * JsGeometryQuery, so calls chain like a.buffer(10).union(b). Nothing runs against data until
 * execute is called on the end of the chain.
 */
package net.fennetro.js.sandboxsafe;

import net.fennetro.gis.GeometryQueryCreator;
import net.fennetro.js.ExposeToJsSandbox;

/**
 * Stub class to allow exposing the methods of a GeometryQueryCreator.
 */
public class JsGeometryQuery {

    /**
     * Every operation delegates to this creator, which is set once in the constructor and never
     * reassigned.
     */
    private GeometryQueryCreator queryCreator;

    public JsGeometryQuery(GeometryQueryCreator queryCreator) {
        this.queryCreator = queryCreator;

    }

    @ExposeToJsSandbox
    public JsGeometryQuery getNearestTo(JsGeometryQuery bag, double radius, int numNearestToKeep) {
        return new JsGeometryQuery(queryCreator.getNearestTo(bag.getQueryCreator(), radius, numNearestToKeep));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery union(JsGeometryQuery bag) {
        return new JsGeometryQuery(queryCreator.union(bag.getQueryCreator()));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery intersection(JsGeometryQuery bag) {
        return new JsGeometryQuery(queryCreator.intersection(bag.getQueryCreator()));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery getIntersecting(JsGeometryQuery bag) {
        return new JsGeometryQuery(queryCreator.getIntersecting(bag.getQueryCreator()));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery difference(JsGeometryQuery bag) {
        return new JsGeometryQuery(queryCreator.difference(bag.getQueryCreator()));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery closestPoint(JsGeometryQuery bag) {
        return new JsGeometryQuery(queryCreator.closestPoint(bag.getQueryCreator()));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery lineSubstring(JsGeometryQuery startFrac, JsGeometryQuery endFrac) {
        return new JsGeometryQuery(queryCreator.lineSubstring(startFrac.getQueryCreator(), endFrac.getQueryCreator()));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery translate(float dx, float dy) {
        return new JsGeometryQuery(queryCreator.translate(dx, dy));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery offsetLine(float distance, String side) {
        return new JsGeometryQuery(queryCreator.offsetLine(distance, side));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery buffer(double distance) {
        return new JsGeometryQuery(queryCreator.buffer(distance));
    }

    @ExposeToJsSandbox
    public JsGeometryQuery getPoints() {
        return new JsGeometryQuery(queryCreator.getPoints());
    }

    @ExposeToJsSandbox
    public JsGeometryQuery getLines() {
        return new JsGeometryQuery(queryCreator.getLines());
    }

    @ExposeToJsSandbox
    public JsGeometryQuery getPolygons() {
        return new JsGeometryQuery(queryCreator.getPolygons());
    }

    @ExposeToJsSandbox
    public JsGeometryQuery getNonEmpty() {
        return new JsGeometryQuery(queryCreator.getNonEmpty());
    }

    @ExposeToJsSandbox
    public JsGeometryQuery distanceToM(JsGeometryQuery otherBag) {
        return new JsGeometryQuery(queryCreator.distanceToM(otherBag.getQueryCreator()));
    }

    @ExposeToJsSandbox
    public Object execute() throws Exception {
        return queryCreator.execute();
    }

    /**
     * Not exposed to scripts; the operations above use it to unwrap their argument queries.
     */
    public GeometryQueryCreator getQueryCreator() {
        return queryCreator;
    }

}
