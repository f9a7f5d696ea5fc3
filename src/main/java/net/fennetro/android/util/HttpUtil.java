/*
 * Sets request headers on a URLConnection, including a Bearer Authorization header built from a
 * JWT; a null token sends no header.
 */
package net.fennetro.android.util;

import java.net.URLConnection;

public class HttpUtil {
    public static void sendHttpHeader(URLConnection con, String key, String value) {
        con.setRequestProperty(key, value);
    }

    public static void sendBearerToken(URLConnection con, String jwt) {
        if(jwt == null) {
            return;
        }
        sendHttpHeader(con, "Authorization", "Bearer " + jwt);
    }
}
