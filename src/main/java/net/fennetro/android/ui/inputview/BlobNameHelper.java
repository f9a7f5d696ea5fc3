/*
 * Parses and builds blob name strings in the form "guid" or "rotation~guid~filename", keeping the
 * image rotation, guid and local file. When parse finds a guid but no filename, it asks the blob
 * cache's file storage manager for the given file type for a readable file whose name starts with
 * the guid, and marks a hit as fromCache. getName writes the three-part form back whenever a file
 * is known and otherwise only the guid. getGuid creates and keeps a random UUID when the guid is
 * empty, so reading the name can change the object.
 */
package net.fennetro.android.ui.inputview;

import java.io.File;
import java.util.UUID;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.client.filecache.FileNameMatchEnum;
import net.fennetro.client.filecache.I_FileAccessor;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

public final class BlobNameHelper
{
	private int currentImageRotation;
	private String guid;
	private File file;
	private boolean fromCache;

	public BlobNameHelper(final String name, final String fileType)
	{
		parse(name, fileType);
	}

	public void clear()
	{
		// The guid becomes an empty string rather than null, and the rotation is left unchanged.
		guid = "";
		file = null;
		fromCache = false;
	}

	/**
	 * Possible formats: <br>
	 * <b>1)</b> guid<br>
	 * <b>2)</b> angle~filename (DO NOT USE!)<br>
	 * <b>3)</b> angle~guid~filename<br>
	 * All parts could be empty ("")
	 * 
	 * @param name
	 *            Blob-Name as String
	 * @throws FennetroRtException
	 */
	public void parse(final String name, final String fileType)
	{
		// A null name throws, while an empty name leaves rotation 0 and guid and file null.
		if(name == null)
		{
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "BlobNameHelper with empty name");
		}
		currentImageRotation = 0;
		guid = null;
		file = null;
		if(name.length() == 0)
		{
			return;
		}
		String filename = null;
		// For example, "abc" gives guid abc, and "90~abc~/x/y.jpg" gives rotation 90, guid abc and
		// file /x/y.jpg; parts after the third are ignored.
		final String[] values = name.split("~");
		if(values.length == 1)
		{
			currentImageRotation = 0;
			guid = values[0];
			filename = "";
		}
		else if(values.length == 2)
		{
			currentImageRotation = FennetroConstants.toInteger(values[0], 0);
			guid = "";
			filename = values[1];
			// Two-part names are always rejected with an exception after their fields are
			// assigned.
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "BlobNameHelper with invalid name " + name);
		}
		else if(values.length >= 3)
		{
			currentImageRotation = FennetroConstants.toInteger(values[0], 0);
			guid = values[1];
			filename = values[2];
		}
		if((filename != null) && (filename.length() > 0))
		{
			file = new File(filename);
		}

		// File NOT found --> search it
		if((file == null) && (fileType != null) && (fileType.length() > 0) && (guid != null))
		{
			if(guid.length() > 0)
			{
				try
				{
					final I_FileAccessor fileManager = BlobCacheManagerAndroid.instance().getFileStorageManager(fileType);
					if(fileManager != null)
					{
						file = fileManager.getReadableFile(guid, FileNameMatchEnum.STARTSWITH);
						if(file != null)
						{
							fromCache = true;
						}
					}
				}
				catch(final Throwable t)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
				}
			}
		}
	}

	public BlobNameHelper(final int rotate, final String guid, final String filename)
	{
		currentImageRotation = rotate;
		this.guid = guid;
		// java.io.File throws NullPointerException for a null filename.
		file = new File(filename);
	}

	public BlobNameHelper(final int rotate, final String guid, final File file)
	{
		init(rotate, guid, file);
	}

	public void init(final int rotate, final String guid, final File file)
	{
		currentImageRotation = rotate;
		this.guid = guid;
		this.file = file;
	}

	public boolean isComplete()
	{
		return (hasGuid() && hasFile());
	}

	/**
	 * For example, rotation 90, guid abc and file /a/b give "90~abc~/a/b"; without a file the
	 * result is only the guid.
	 */
	public String getName()
	{
		if(file != null)
		{
			return getCurrentImageRotation() + "~" + getGuid() + "~" + getAbsoluteFileName();
		}
		return getGuid();
	}

	/**
	 * @return false if no filename given
	 */
	public boolean hasAbsoluteFileName()
	{
		return (file != null);
	}

	/**
	 * @return empty, if #hasAbsoluteFileName() == false
	 */
	public String getAbsoluteFileName()
	{
		if(file != null)
		{
			return file.getAbsolutePath();
		}
		return "";
	}

	public boolean fileExists()
	{
		return ((file != null) && file.exists());
	}

	public boolean fileCanRead()
	{
		return ((file != null) && file.exists() && file.canRead());
	}

	public boolean hasFile()
	{
		return (file != null);
	}

	public File getFile()
	{
		return file;
	}

	public long getFileLength()
	{
		if(file == null)
		{
			return 0;
		}
		return file.length();
	}

	public String getGuid()
	{
		if((guid == null) || (guid.length() == 0))
		{
			// The generated UUID is stored, so later calls and getName return the same guid.
			guid = UUID.randomUUID().toString();
		}
		return guid;
	}

	public void setGuid(final String newGuid)
	{
		guid = newGuid;
	}

	public boolean hasGuid()
	{
		return ((guid != null) && (guid.length() > 0));
	}

	public int getCurrentImageRotation()
	{
		return currentImageRotation;
	}

	public boolean hasImageRotation()
	{
		return (currentImageRotation != 0);
	}

	public int rotate(final int imageRotation)
	{
		// Angles accumulate without wrapping, e.g. 270 plus 180 gives 450.
		currentImageRotation += imageRotation;
		return currentImageRotation;
	}

	public void setFile(final File f)
	{
		file = f;
	}

	public void setCurrentImageRotation(final int rotation)
	{
		currentImageRotation = rotation;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	public boolean isFromCache()
	{
		return fromCache;
	}
}
