/*
 * A FilterMatcher that scripts can build and inspect, carrying an extra limit. The overrides
 * delegate unchanged to FilterMatcher and add the sandbox annotation.
 */
package net.fennetro.js.sandboxsafe;

import net.fennetro.js.ExposeToJsSandbox;
import net.fennetro.util.FilterMatcher;

public class JsQueryFilter extends FilterMatcher  {
    /**
     * Stays -1 unless set by the long constructor or setLimit; nothing in this class reads it.
     */
    private long limit = -1;

    @ExposeToJsSandbox
    public JsQueryFilter() {

    }

    @ExposeToJsSandbox
    public JsQueryFilter(String key, String matchRegex) {
        super(key, matchRegex);
    }

    @ExposeToJsSandbox
    public JsQueryFilter(String key, String matchRegex, String matchType) {
        super(key, matchRegex, matchType);
    }

    /**
     * for use in java
     */
    public JsQueryFilter(long limit) {
        this.limit = limit;
    }

    @ExposeToJsSandbox
    @Override
    public void add(String key, String value) {
        // The two-argument form fixes the match type to "exact".
        super.add(key, value, "exact");
    }

    @ExposeToJsSandbox
    @Override
    public void add(String key, String value, String matchTyp) {
        super.add(key, value, matchTyp);
    }

    @ExposeToJsSandbox
    @Override
    public boolean hasFilters() {
        return super.hasFilters();
    }

    @ExposeToJsSandbox
    @Override
    public boolean matches(String value, boolean eachIsSpacedStr) {
        return super.matches(value, eachIsSpacedStr);
    }

    @ExposeToJsSandbox
    @Override
    public int size() {
        return super.size();
    }

    @ExposeToJsSandbox
    public long getLimit() {
        return limit;
    }

    @ExposeToJsSandbox
    public void setLimit(long limit) {
        this.limit = limit;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
