/*
 * Tags where a file's content came from, UNKNOWN until set otherwise.
 */
package net.fennetro.client.filecache;

enum DataSourceEnum {
   UNKNOWN,
   FROM_CACHE,
   FROM_REMOTE
}
