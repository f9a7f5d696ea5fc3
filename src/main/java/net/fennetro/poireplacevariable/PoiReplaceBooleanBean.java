/*
 * Holds a boolean attribute value and turns it into text, the number 0 or 1, or a caller-chosen
 * label. The resolver and options are kept only to pass on to the numeric bean.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;

public class PoiReplaceBooleanBean extends PoiReplaceBean
{
	private boolean value;
	private I_FennetroResolver fennetroResolver;
	private PoiReplaceOptions  poiReplaceOptions;

	public PoiReplaceBooleanBean(boolean value, I_FennetroResolver fennetroResolver, PoiReplaceOptions  poiReplaceOptions, PoiAttribConfig pac
						  )
	{
		this.value = value;
		this.fennetroResolver = fennetroResolver;
		this.poiReplaceOptions = poiReplaceOptions;
	}


	public PoiReplaceBean negate()
	{
		// Flips the stored value in place and returns the same bean. Calling it twice restores the
		// original, and every holder of this bean sees the change.
		value = !value;
		return this;
	}

	public PoiReplaceStringBean toUserString(String valueIfTrue,String valueIfFalse)
	{
		// The label bean gets no resolver or options.
		return new PoiReplaceStringBean(value ? valueIfTrue:valueIfFalse);
	}

	@Override
	public String asString()
	{
		return value+"" ;
	}

	public PoiReplaceNumericBean toIntegral()
	{
		// True maps to 1 and false to 0, with zero fraction digits.
		return new PoiReplaceNumericBean(this.fennetroResolver,value?1:0, 0, this.poiReplaceOptions);
	}


	/** Return the internal {@link GpsDataAttribValue} of this object */
	@Override
	public GpsDataAttribValue toAttribValue()
	{
		return new GpsDataTrivialValue(value);
	}

	public PoiReplaceBooleanBean toBool()
	{
		return this;
	}
}
