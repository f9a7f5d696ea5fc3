/*
 * Converts UUID strings between the hyphenated 36-character form and a compact 32-character form,
 * and generates random UUIDs in either form.
 */
package net.fennetro.util;

import java.util.UUID;

public class FennetroUuid {

	private FennetroUuid() { }
	
	public static String to36(String id32) {
		if (id32 != null && id32.length() == 32) {
			StringBuilder buf = new StringBuilder(36);
			for (int i=0; i < 32; i++) {
				// Hyphens go before indices 8, 12, 16 and 20, giving 8-4-4-4-12 groups; input of
				// any other length comes back unchanged.
				if (i == 8 || i == 12 || i == 16 || i == 20) {
					buf.append('-');
				}
				buf.append(id32.charAt(i));
			}
			return buf.toString();
		}
		return id32;
	}

	public static String to32(String uuid) {
		if (uuid != null && uuid.length() == 36) {
			StringBuilder buf = new StringBuilder(32);
			for (int i=0; i < 36; i++) {
				// Indices 8, 13, 18 and 23 are where the hyphens sit in the 36-character form.
				if (i == 8 || i == 13 || i == 18 || i == 23) {
					continue;
				}
				buf.append(uuid.charAt(i));
			}
			return buf.toString();
		}
		return uuid;
	}

	public static String generate32() {
		return to32(generate36());
	}
	
	public static String generate36() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
}
