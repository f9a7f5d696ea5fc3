/*
 * Caches image bytes by URL and keeps only the most recently used ones. A miss loads the image
 * through BonusPackHelper.loadBitmap and stores the result only if it is non-null. The
 * access-ordered map evicts its least recently used entry once its size exceeds the capacity.
 */
package net.fennetro.gis.kml.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebImageCache {
	LinkedHashMap<String,byte[]> mCacheMap;
	int mCapacity;
	
	public WebImageCache(int capacity){
		mCapacity = capacity;
		// Access order true makes each get count as a use, so the entries evicted are the least
		// recently read.
		mCacheMap = new LinkedHashMap<String,byte[]>(capacity+1, 1.1f, true) {
			private static final long serialVersionUID = -4831331496601290979L;
			@Override
            protected boolean removeEldestEntry(Map.Entry<String,byte[]> eldest) { 
                return size() > mCapacity; 
            }
		};
	}
	
	private void putInCache(String aUrl, byte[] aImage){
		synchronized (mCacheMap) {
			mCacheMap.put(aUrl, aImage);
		}
	}
	
	public byte[] get(String aUrl){
		byte[] result = null;
		synchronized (mCacheMap) {
			result = mCacheMap.get(aUrl);
		}
		// The load runs outside the lock, so concurrent misses on the same URL may each load it.
		if (result==null){
			result = BonusPackHelper.loadBitmap(aUrl);
			if (result!=null){
				putInCache(aUrl, result);
			}
		}
		return result;
	}
}
