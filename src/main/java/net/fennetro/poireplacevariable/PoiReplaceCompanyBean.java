/*
 * Exposes an account's company data. get reads account properties under the company/ prefix, and
 * asString yields the company token.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.xbservice.account.AccountTO;

public class PoiReplaceCompanyBean extends PoiReplaceBean
{
	private AccountTO account;
	private I_FennetroResolver fennetroResolver;
	private PoiReplaceOptions  poiReplaceOptions;

	public PoiReplaceCompanyBean(AccountTO account, I_FennetroResolver fennetroResolver,
							PoiReplaceOptions  poiReplaceOptions)
	{
		this.account = account;
		this.fennetroResolver = fennetroResolver;
		this.poiReplaceOptions = poiReplaceOptions;
	}

	public PoiReplaceStringBean get(final String attrName)
	{
		// The prefix is added only when missing, so "name" and "company/name" read the same
		// property. A missing property gives a bean holding null.
		String attrNamePrefixed = attrName;
		if (!attrName.startsWith("company/"))
		{
			attrNamePrefixed = "company/" + attrName;
		}

		String gdAttribConstValue = account.getAccountPropertyValue(attrNamePrefixed, null);
		return new PoiReplaceStringBean(gdAttribConstValue, fennetroResolver, poiReplaceOptions);
	}

	@Override
	public String asString()
	{
		return account.getCompanyToken();
	}
}
