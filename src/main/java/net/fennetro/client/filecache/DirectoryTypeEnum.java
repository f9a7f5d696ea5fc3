package net.fennetro.client.filecache;

/**
 * Kinds of base directory: each private variant has an external-storage counterpart, plus TMP.
 */
public enum DirectoryTypeEnum {
   CACHE,    // private cache directory
   CACHE_EXTERNAL,    // cache directory on external storage
   FILES,    // private files directory
   FILES_EXTERNAL,    // files directory on external storage
   TMP       // e.g. "/tmp/fennetro/"
}
