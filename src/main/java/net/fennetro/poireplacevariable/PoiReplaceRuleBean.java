/*
 * Exposes a rule's values to the replacement language. get wraps one named value as a string bean,
 * and asString renders the entire rule through its toString. A missing rule or a missing value
 * yields null instead of a bean.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.xbservice.rules.RuleTO;

public class PoiReplaceRuleBean extends PoiReplaceBean {

	public final static String KEY_RULE = "rule";
	
	private final RuleTO rule;
	private final I_FennetroResolver fennetroResolver;
	private final PoiReplaceOptions poiReplaceOptions;
	
	public PoiReplaceRuleBean(final RuleTO rule, final I_FennetroResolver fennetroResolver, final PoiReplaceOptions poiReplaceOptions) {
		this.rule = rule;
		this.fennetroResolver = fennetroResolver;
		this.poiReplaceOptions = poiReplaceOptions;
	}
	
	public PoiReplaceStringBean get(final String attribname) {
		if (this.rule == null) {
			return null;
		}
		final Object ret = this.rule.getValue(attribname, null);
		if (ret == null) {
			return null;
		}
		final String retStr;
		// Values that are not strings are converted with toString, e.g. a numeric 5 becomes "5".
		if (ret instanceof String) {
			retStr = (String) ret;
		} else {
			retStr = ret.toString();
		}
		return new PoiReplaceStringBean(retStr, this.fennetroResolver, this.poiReplaceOptions);
	}

	@Override
	public String asString() {
		return this.rule == null ? null : this.rule.toString();
	}	

}
