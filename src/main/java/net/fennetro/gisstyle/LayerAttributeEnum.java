package net.fennetro.gisstyle;

/**
 * A styleable attribute with a description, the layer types it may be set on and its Lornetor
 * key. An empty key means there is no Lornetor line form.
 */
public enum LayerAttributeEnum {
	/** Foreground line and/or text color */
	LINE_COLOR("Forground line, text color", LayerTypeEnum.ALP, "GCOL"),
	/** Line width */
	LINE_WIDTH("Line width", LayerTypeEnum.AL, "LINE_WIDTH"),
	/** Line ends */
	LINE_CAPTION("Line ends", LayerTypeEnum.L, "LTYP"),
	/** Line dash */
	LINE_DASH("Line dash", LayerTypeEnum.L, "LINE_DASH"),

	/** Area fill color */
	FILL_COLOR("Area color", LayerTypeEnum.A, "BF1"),

	ICON_URL("Icon url", LayerTypeEnum.P, "ICON_URL"),
	@Deprecated
	ICON_SIZE("Icon size width x height in Pixel", LayerTypeEnum.P, "ICON_SIZE"),
	/** Icon width in [mm], uses natural aspect ratio */
	ICON_WIDTH("Icon widht in [mm] uses natural aspect ratio", LayerTypeEnum.P, ""),
	
	/** Alpha blending factor */
	BLEND_FACTOR("Alpha blending factor", LayerTypeEnum.ALP, "BFAC"),

	CIRCLE_D("Regular shape circle diameter in display size millimeter", LayerTypeEnum.P, "CIRCLE_D"),
	CIRCLE_D_M("Regular shape circle diameter in reality meters", LayerTypeEnum.P, "CIRCLE_D_M"),
	/** Label text */
	LABEL("Label text", LayerTypeEnum.P, "TEXT"),
	FONT_COLOR("Font color of the LABEL", LayerTypeEnum.P, "FONT_COLOR"),
	
	FONT_BG_COLOR("Background color of the LABEL (e.g. for halo effect)", LayerTypeEnum.P, "FONT_BG_COLOR"),
	FONT_SIZE("Font size of the LABEL", LayerTypeEnum.P, "FONT_SIZE"),
	/** Completely hidden - no areas, no lines, no points, no text */
	HIDDEN("Completely hide geometry", LayerTypeEnum.ALP, "HIDDEN"),

	
	BACKGROUND_COLOR("Text background color", LayerTypeEnum.P, ""),
	SHAPE("Regular shape", LayerTypeEnum.P, ""),
	/** Base length of a triangle in mm */
	TRIANGLE_SIZE("Base length of a triangle in mm", LayerTypeEnum.P, ""),
	;

	private final String nameLong;
	private final LayerTypeEnum layerTypeEnums;
	private final String lornetorKey; 


	LayerAttributeEnum(String nameLong, LayerTypeEnum layerTypeEnum, String lornetorKey ) {

		this.nameLong = (nameLong == null) ? "" : nameLong; 
		this.layerTypeEnums = (layerTypeEnum == null) ? LayerTypeEnum.ALP : layerTypeEnum;
		this.lornetorKey = (lornetorKey == null) ? "" : lornetorKey;
		
	}

	public String getNameLong() {
		return nameLong;
	}
	
	public String getLornetorKey() {
		return lornetorKey;
	}

	public LayerTypeEnum getLayerTypeEnums() {
		return layerTypeEnums;
	}

	/**
	 * Unknown names give default_. A null name is not caught, because Enum.valueOf throws
	 * NullPointerException for it.
	 */
	public static LayerAttributeEnum valueOf(String str, LayerAttributeEnum default_) {
		try {
			return LayerAttributeEnum.valueOf(str);
		} catch (IllegalArgumentException e) {
			return default_;
		}
	}

	/**
	 * 
	 * @param p_lornetorKey
	 * @param default_ or null
	 * @return
	 */
	public static LayerAttributeEnum lookupLornetorKey(String p_lornetorKey, LayerAttributeEnum default_) {
		// The first match in declaration order wins. Several constants share the empty key, so of
		// those only ICON_WIDTH can be found by key.
		if (p_lornetorKey == null) {
			return default_;
		}
		for (LayerAttributeEnum entry : LayerAttributeEnum.values()) {
			if (entry.getLornetorKey().equals(p_lornetorKey)) {
				return entry;
			}
		}
		return default_;
	}
	
	/**
	 * Check for layer attributes (e.g. LINE_COLOR) on which layer types (e.g. A) they can be set
	 * 
	 * @param layerTypeEnum A|L|P
	 * @return AL..
	 */
	public boolean contains(LayerTypeEnum layerTypeEnum) {
		// Matches by substring of the type name, so an ALP attribute accepts A, L, P, AL and ALP,
		// while an AL attribute rejects P and ALP.
		if (layerTypeEnum == null) {
			return false;
		}
		if (this.layerTypeEnums == null) {
			return false;
		}
		return (this.layerTypeEnums.name().contains(layerTypeEnum.name()));
	}
	
	public String toString() {
		return name();
	}
}
