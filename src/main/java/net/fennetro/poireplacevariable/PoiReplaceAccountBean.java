/*
 * Wraps an account for template navigation. Each accessor except owner() builds a new bean that
 * carries the same resolver and options, so company(), login() and get() chain into further beans.
 * owner() hands back this same instance.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.xbservice.account.AccountTO;

public class PoiReplaceAccountBean extends PoiReplaceBean
{
	private AccountTO account;
	private I_FennetroResolver fennetroResolver;
	private PoiReplaceOptions  poiReplaceOptions;

	public PoiReplaceAccountBean(AccountTO account, I_FennetroResolver fennetroResolver, PoiReplaceOptions  poiReplaceOptions)
	{
		this.account = account;
		this.fennetroResolver = fennetroResolver;
		this.poiReplaceOptions = poiReplaceOptions;
	}

	public PoiReplaceCompanyBean company()
	{
		return new PoiReplaceCompanyBean(account, fennetroResolver, poiReplaceOptions);
	}

	/**
	 * @return this bean is representation for person who is logged in
	 */
	public PoiReplaceAccountBean login()
	{
		// The account comes from the resolver, not from this bean, so this works from any account
		// bean; it wraps null when nobody is logged in.
		return new PoiReplaceAccountBean(fennetroResolver.getAccountLogin(), fennetroResolver, poiReplaceOptions);
	}

	/**
	 * @return always null, buddies are not supported yet
	 */
	public PoiReplaceAccountBean buddies()
	{
		return null;
	}


	/**
	 * @return this bean itself
	 */
	public PoiReplaceAccountBean owner()
	{
		return this;
	}

	public PoiReplaceStringBean get(String attribName)
	{
		// The attribute is read with a null default, so a missing attribute gives a string bean
		// holding null.
		return new PoiReplaceStringBean(account.getValue(attribName, null), fennetroResolver, poiReplaceOptions);
	}

	@Override
	public String asString()
	{
		return account.toString();
	}

}
