/*
 * Creates a PoiDeleteInfo, first trying a flavor-specific subclass loaded by name through
 * reflection, and falling back to the base class when the flavor check is false or loading,
 * construction or the cast throws.
 */
package net.fennetro.android.util;

import net.fennetro.poi.PoiDeleteInfo;

public class FlavorDependentFactory {

	private static boolean isLornetor() {
		return "Lornetor".equals("Lornetor")||"LornetorT".equals("Lornetor");
	}

	public static PoiDeleteInfo createPoiDeleteInfo(String arbeitsauftragId, String arbeitsauftragKey, String arbeitsauftragTitle,
			boolean active) {
		try {
			if(isLornetor()){
				Class<?> _class = Class.forName("net.fennetro.android.util.PoiDeleteInfoLornetor");

				// Uses the first declared constructor, whose parameters must accept these four
				// arguments.
				return (PoiDeleteInfo) _class.getDeclaredConstructors()[0].newInstance(arbeitsauftragId, arbeitsauftragKey, arbeitsauftragTitle,active);
			}
		} catch (Throwable e){
			e.printStackTrace();
		}
		return new PoiDeleteInfo(arbeitsauftragId, arbeitsauftragKey, arbeitsauftragTitle,active);
	}
}
