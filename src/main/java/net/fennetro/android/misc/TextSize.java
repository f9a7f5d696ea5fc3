package net.fennetro.android.misc;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import androidx.core.text.HtmlCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.util.BlobInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;
import org.xmlpull.v1.XmlPullParser;

/**
 * Defines the different text sizes which can be used in the UI widgets.
 * @see #SMALL
 * @see #LARGE
 */
public class TextSize
{
    /**
     * Base sizes in points before scaling. SMALL (factor 1.2) gives 14.4, 19.2 and 24; LARGE
     * (factor 2.2) gives 26.4, 35.2 and 44.
     */
    private static final float BFS_SMALL = 12f;
    private static final float BFS_MEDIUM = 16f;
    private static final float BFS_LARGE = 20f;
    
    /**
     * SMALL delivers small fonts in the genui
     */
    public static final TextSize SMALL = new TextSize(1.2f);
    
    /**
     * LARGE delivers large fonts in the genui
     */
    public static final TextSize LARGE = new TextSize(2.2f);
    
    protected final static Logger log = LoggerFactory.getLogger(TextSize.class.getSimpleName());

    /**
     * Method fromHtml retrieves a formatted text from a html source.
     * @param container View the View which holds this text
     * @param htmlStr String the html source text
     * @param replaceLineBreaksHtml boolean if true line breaks are converted into <br> tags 
     * @return Spanned
     */
    public static Spanned fromHtml(final View container, String htmlStr, boolean replaceLineBreaksHtml){ 
        // A null source is treated as empty text, so the newline replacement and the HTML parser
        // always get a string.
        if(htmlStr==null){
        	htmlStr = "";
        }
        
        // HTML treats raw newlines as whitespace, so plain text line breaks would be lost without
        // turning them into <br /> tags.
        if(replaceLineBreaksHtml){
        	htmlStr = ReplaceVariable.replaceAll(htmlStr, "\n", "<br />");
        }
        
        // Every <img> source becomes a URLDrawable that starts loading at once. The returned text
        // holds these placeholders, which stay empty until their blob arrives. Compact mode
        // separates block elements with single line breaks.
        return HtmlCompat.fromHtml(htmlStr, HtmlCompat.FROM_HTML_MODE_COMPACT, new Html.ImageGetter() {
            public Drawable getDrawable(String url) {
                return new URLDrawable(container, url);
            }
        }, null);
    }
    
    /**
     * Without a container, no view is invalidated when an image finishes loading. Newline
     * conversion is always on here.
     */
    public static Spanned fromHtml(String htmlStr) {
    	return fromHtml(null, htmlStr, true);          
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
	private final float mFactor;

    /** Drawable which loads its image from the blob cache or the server and invalidates the container when loaded */
    private static class URLDrawable extends BitmapDrawable implements I_BlobReceiver {
        protected Drawable drawable;
        private View container;

        /**
         * The load starts as soon as the object is built, with this object as receiver. Until the
         * callback sets the inner drawable, nothing is drawn and the bounds keep their initial
         * value.
         */
        public URLDrawable(View container, String url) {
            this.container = container;
			BlobInfo blobInfo = new BlobInfo();
			blobInfo.setUrl(url);
			BlobCacheManagerAndroid.instance().loadBlobFromCacheOrServer(blobInfo, (BlobCacheManagerBase.IAsyncIONeededListener) null, this, true, false);
        }

        @Override
        public void onBlobFromCacheOrServer(FileDetails fileDetails) {
            // Null content leaves the inner drawable unset, so the placeholder stays empty.
            byte byteData[] = fileDetails.getContent();
            if(byteData!=null) {
                // This returns null when the bytes are not a decodable bitmap format.
                drawable = Drawable.createFromStream(new ByteArrayInputStream(byteData), "src");
                if (drawable == null) {
                	// Not a bitmap, try to parse it as compiled vector drawable XML
    				try {
    					// XmlBlock is a hidden platform class, reached by reflection to read
    					// compiled binary XML. Any failure, including a denied reflective access,
    					// is caught and leaves the drawable null.
    					Class<?> clazz = Class.forName("android.content.res.XmlBlock");
    					Constructor<?> conXmlBlock = clazz.getConstructor(new Class[] {byte[].class});
    					Method methodBlockParser = clazz.getDeclaredMethod("newParser", new Class[0]);
    					conXmlBlock.setAccessible(true);
    					methodBlockParser.setAccessible(true);
    					Object openXmlBlockInsance = conXmlBlock.newInstance(byteData);
    					XmlPullParser parser = (XmlPullParser) methodBlockParser.invoke(openXmlBlockInsance, new Object[0]);
    					drawable = VectorDrawableCompat.createFromXml(FennetroApplication.instance().getResources(), parser);
    				}
    				catch (Throwable t) {
    					t.printStackTrace();
    				}
                }
                if (drawable != null) {
                    // The outer drawable takes the inner bounds because the image span measures
                    // the outer drawable. The image is shown at its intrinsic size.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
                    setBounds(drawable.getBounds());
                    if (container != null) {
                        // postInvalidate may be called from a thread other than the UI thread, so
                        // the load callback can request a redraw.
                        container.postInvalidate();
                    }
                }
            }
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

    }
    
	/**
	 * Creates a text size object.
	 * @param factor The zoom factor of the text compared the standard size 1.0. 
	 */
	private TextSize(float factor) {
		// Multiplier applied to every base size; 1.0 means unscaled.
		mFactor = factor;
	}

	/**
	 * getCalculatedFontSize calculates a font size by zooming the base size.
	 * @param basesize float the size to be zoomed.
	 * @return float the zoomed font size.
	 */
	public float getCalculatedFontSize(float basesize) {
		// Example: a base size of 14 with LARGE gives 14 * 2.2 = 30.8.
		return basesize * mFactor;
	}

	/**
	 * getSmallFontSize calculates the small font size depending on the selected standard font size.
	 * @return float the zoomed small font size.
	 */
	public float getSmallFontSize() {
		return BFS_SMALL * mFactor;
	}
	
	/**
	 * getMediumFontSize calculates the medium font size depending on the selected standard font size.
	 * @return float the zoomed medium font size.
	 */
	public float getMediumFontSize() {
		return BFS_MEDIUM * mFactor;
	}

	/**
	 * getLargeFontSize calculates the large font size depending on the selected standard font size.
	 * @return float the zoomed large font size.
	 */
	public float getLargeFontSize() {
		return BFS_LARGE * mFactor;
	}	
}
