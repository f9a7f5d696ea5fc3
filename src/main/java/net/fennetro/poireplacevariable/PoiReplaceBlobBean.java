package net.fennetro.poireplacevariable;

import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.xbservice.account.AccountTO;

/**
 * Exposes a blob attribute. Its URL is built against the server IP of the login account or of the
 * poi's account.
 */
public class PoiReplaceBlobBean extends PoiReplaceBean
{
	private I_FennetroResolver resolver;
	private GpsData gpsData;
	private BlobInfo blobInfo;

	public PoiReplaceBlobBean(I_FennetroResolver resolver, GpsData gpsData, BlobInfo blobInfo)
	{
		this.resolver = resolver;
		this.gpsData = gpsData;
		this.blobInfo = blobInfo;
	}

	public PoiReplaceStringBean label()
	{
		return new PoiReplaceStringBean(blobInfo.getLabel(), resolver);
	}

	public PoiReplaceStringBean flag(String flag)
	{
		String flagValue = blobInfo.getFlag(flag, null);

		// An absent flag gives null, not an empty string bean.
		if (flagValue == null) { return null; }

		return new PoiReplaceStringBean(flagValue, resolver);
	}

	public PoiReplaceStringBean getMimeType()
	{
		String mimeType = blobInfo.getMimeType();

		if (mimeType == null) { return null; }

		return new PoiReplaceStringBean(mimeType, resolver);
	}

	public PoiReplaceStringBean getUrl()
	{
		String curl = blobInfo.getBlobRestUrl(getServerIp());
		if (curl == null)
		{
			return null;
		}

		return new PoiReplaceStringBean(curl, resolver);
	}

	/**
	 * Find the correct ip to display the blob. The logged in user may belong to a different OEM company
	 * than the one connected to the gps-poi.
	 * <br>The logged in user has priority.
	 * @return null if not found
	 */
	private String getServerIp()
	{
		// without resolver, we can't determine the serverIP of the blob
		if (resolver == null) { return null; }

		// Lookup order: login "servletIP", login "OEM/…servletIP", then the same two on the poi's
		// account. The first non-null wins.
		String ipToReturn;
		{
			AccountTO loggedIn = resolver.getAccountLogin();


			if (loggedIn != null)
			{
				ipToReturn = loggedIn.getAccountPropertyValue("servletIP", null);
				if (ipToReturn != null)
				{
					return ipToReturn;
				}

				ipToReturn = loggedIn.getAccountPropertyValueStartsEndsWith("OEM/", "servletIP", null);
				if (ipToReturn != null)
				{
					return ipToReturn;
				}
			}
		}


		// Reached when nobody is logged in or the login account has neither property.
		AccountTO poiUser = resolver.getAccountPoi(gpsData);
		ipToReturn = poiUser.getAccountPropertyValue("servletIP", null);
		if (ipToReturn != null)
		{
			return ipToReturn;
		}

		// May still be null, and the URL is then built without a server IP.
		ipToReturn = poiUser.getAccountPropertyValueStartsEndsWith("OEM/", "servletIP", null);

		return ipToReturn;
	}

	@Override
	public String asString()
	{
		String url = blobInfo.getBlobRestUrl(getServerIp());
		// Never returns null: a missing URL becomes "".
		return (url == null) ? "" : url;
	}

	@Override
	public GpsDataAttribValue toAttribValue()
	{
		// Returns the held BlobInfo itself, so blob data and metadata stay intact.
		return blobInfo;
	}
}
