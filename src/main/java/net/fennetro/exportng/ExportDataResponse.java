/*
 * Declares an empty class with no fields or methods.
 */
package net.fennetro.exportng;

public class ExportDataResponse {
}
