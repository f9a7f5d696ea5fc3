package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.util.BlobInfo;
import net.fennetro.util.MapFennetro;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * This class wraps a BlobInfo to pass it to JavaScript.
 */
public class JsBlobInfo {
    /**
     * Every accessor delegates to this object without a null check, so it has to be set by the
     * constructor.
     */
    private BlobInfo blobInfo;


	public JsBlobInfo(String jsonStr) {
		this.blobInfo = new BlobInfo(jsonStr);
	}

	public JsBlobInfo(BlobInfo blobInfo) {
		this.blobInfo = blobInfo;
    }


	/**
     * Returns label.
     * @return label
     */
	@JavascriptInterface
	@JSFunction
	public String getLabel() {
    	return blobInfo.getLabel();
    }

	/**
     * Returns GUID.
     * @return GUID
     */
	@JavascriptInterface
    @JSFunction
	public String getGuid() {
    	return blobInfo.getGuid();
    }

	/**
     * Returns Parent GUID.
     * @return Parent GUID
     */
	@JavascriptInterface
    @JSFunction
	public String getGuidParent() {
    	return blobInfo.getGuidParent();
    }


    /**
     * Returns the MIME type.
     *
     * @return MIME type.
     */
	@JavascriptInterface
    @JSFunction
    public String getMimeType() {
        return blobInfo.getMimeType();
    }

    /**
     * Returns the flag value of the flag named with 'flag'.
     *
     * @param flag  flag name
     * @param defaultValue returned value if the flag is not set
     * @return the value of a flag.
     */
	@JavascriptInterface
    @JSFunction
	public String getFlagValue(String flag, String defaultValue) {
    	return blobInfo.getFlag(flag, defaultValue);
    }


    /**
     * Returns true if the flag is set.
     *
     * @param flag  flag name
     * @return true if the flag is set.
     * @see #getFlagValue(String, String)
     */
	@JavascriptInterface
    @JSFunction
	public boolean hasFlag(String flag) {
		return blobInfo.hasFlag(flag);
	}


	/**
     * Returns type attribute.
     * @return type attribute
     */
	@JavascriptInterface
    @JSFunction
	public String getType() {
        return blobInfo.getType();
    }


	/**
     * Returns a JSON String of the BlobInfo object.
     * The given options are taken into account.
     *
     * @param options  attributes passed as MapFennetro
     * @return a JSON String of the BlobInfo object.
     */
	@JavascriptInterface
    @JSFunction
    public String toJson(NativeObject options) {
		// The JavaScript options object is converted into a MapFennetro before serialising.
		MapFennetro mapFennetro = MapFennetro.fromMap(options);
		return blobInfo.toJsonStr(mapFennetro);
	}

	/**
     * Returns a JSON String of the BlobInfo object.
     *
     * @return a JSON String of the BlobInfo object.
     */
	@JavascriptInterface
    @JSFunction
    public String toJson() {
		// The cast binds the call to the MapFennetro overload of toJsonStr; null here means no
		// options, unlike toJson(options).
		return blobInfo.toJsonStr((MapFennetro)null);
	}

}
