package net.fennetro.gisstyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single geometry types carry their Lornetor letter, while the combined types have none.
 */
public enum LayerTypeEnum {
	A("Area", "F"),
	L("Linesegment", "L"),
	P("Point", "S"),
	AL("Area+Line", ""),
	ALP("Area+Line+Point", "");

	private static final Logger log = LoggerFactory.getLogger("LayerTypeEnum");

	private String nameLong;
	private String lornetorKey;

	LayerTypeEnum(String nameLong, String lornetorKey)
	{
		this.nameLong = nameLong;
		this.lornetorKey = lornetorKey;
	}

	public String getNameLong() {
		return nameLong;
	}
	
	public String getLornetorKey() {
		return lornetorKey;
	}

	/**
	 * Tries the enum name first, then the Lornetor key, so "F" gives A and "S" gives P. Unknown
	 * strings log a warning and return default_.
	 */
	public static LayerTypeEnum lookup(String enumStr, LayerTypeEnum default_) {
		try {
			// regular lookup: valueOf uses enum name
			return LayerTypeEnum.valueOf(enumStr);
		} catch (IllegalArgumentException e) {
			// try lookup by Lornetor key
			for (LayerTypeEnum entry : LayerTypeEnum.values()) {
				if (entry.lornetorKey.equals(enumStr)) {
					return entry;
				}
			}
			log.warn("Trying to resolve enumStr=" + enumStr + " failed, not found in enum or lornetorKey");
			return default_;
		}
	}
	
	public String toString() {
		return name();
	}
}
