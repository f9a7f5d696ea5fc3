/*
 * Turns SQL with :name placeholders into a JDBC statement with ? markers and an ordered list of
 * values. Values come from a map given to the constructor or added with addParam. prepare rewrites
 * the query and caches both the text and the values, and createStatement, fillJdbcParams and the
 * getters call prepare only when nothing is cached yet. debugQuery instead inlines the values as
 * literals for display.
 */
package net.fennetro.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A named parameters wrapper for JDBC PreparedStatement.
 */
public class NamedParameterPreparedStatement {
    private String query;
    private Map<String, Object> params;
    /**
     * Set by prepare and reused afterwards, so an addParam after preparing has no effect until
     * prepare is called again.
     */
    private String queryFormatted;
    private List<Object> paramsFormatted;

    public NamedParameterPreparedStatement(String query) {
        this(query, null);
    }

    /**
     * A given map is kept by reference, not copied, so later changes to it are seen by the next
     * prepare.
     */
    public NamedParameterPreparedStatement(String query, Map<String, Object> params) {
        this.query = query;
        this.params = params;

        if (params == null)
            this.params = new HashMap<String, Object>();
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    /**
     * The returned statement already has its values bound; the caller owns it and must close it.
     */
    public PreparedStatement createStatement(Connection connection) throws SQLException {
        if (queryFormatted == null)
            prepare();

        PreparedStatement statement = connection.prepareStatement(queryFormatted);
        fillJdbcParams(statement);
        return statement;
    }

    public void fillJdbcParams(PreparedStatement statement) throws SQLException {
        if (paramsFormatted == null)
            prepare();

        // index is increased before setObject, which gives JDBC's 1-based positions: the first
        // value goes to parameter 1.
        int index = 0;
        while (index < paramsFormatted.size()) {
            Object paramValue = paramsFormatted.get(index++);
            statement.setObject(index, paramValue);
        }
    }

    /**
     * Replaces each known ":name" token with "?" (or NULL for null values) and
     * collects the values in JDBC parameter order; "::" casts are left untouched.
     */
    public void prepare() {

        StringBuilder fmtQuerySb = new StringBuilder();
        List<Object> fmtParams = new ArrayList<Object>();

        // The delimiters are returned as tokens, so a name ends at a comma, bracket, space, equals
        // sign, dot or line break. For "a = :a AND b = :b" with a = 5 and b = null, the result is
        // "a = ? AND b = NULL" with values [5]. A name used twice adds its value twice.
        StringTokenizer st = new StringTokenizer(
                query,
                ",()[] =.\n\r",
                true);
        String tkn = null;
        while (st.hasMoreElements()) {
            tkn = st.nextToken();

            final String paramKey;
            if (tkn.startsWith(":") && !tkn.startsWith("::")) {
                paramKey = tkn.substring(1);
                if (!params.containsKey(paramKey)) {
                    fmtQuerySb.append(tkn);
                    continue;
                }

                Object parameter = params.get(paramKey);
                if (parameter == null) {
                    fmtQuerySb.append("NULL");
                } else {
                    fmtQuerySb.append("?");
                    fmtParams.add(parameter);
                }
                continue;
            }

            fmtQuerySb.append(tkn);
        }
        queryFormatted = fmtQuerySb.toString();
        paramsFormatted = fmtParams;
    }

    public String getJdbcStatementStr() {
        if (queryFormatted == null)
            prepare();
        return queryFormatted;
    }

    public List<Object> getJdbcParams() {
        if (paramsFormatted == null)
            prepare();
        return paramsFormatted;
    }

    /**
     * Each ":name" is replaced textually with a literal: a string in single quotes with inner
     * quotes doubled, null as NULL, and anything else by its toString.
     */
    public String debugQuery() {
        String res = query;
        for (final Map.Entry<String, Object> next : this.params.entrySet()) {
            String value;
            if (next.getValue() instanceof String)
            {
                value = "'"+((String) next.getValue()).replace("'","''")+"'";
            } else if (next.getValue() == null) {
                value = "NULL";
            } else {
                value = next.getValue().toString();
            }
            res = res.replace(":" + next.getKey(), value);
        }
        return res;
    }
}
