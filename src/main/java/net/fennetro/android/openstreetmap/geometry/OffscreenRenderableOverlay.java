package net.fennetro.android.openstreetmap.geometry;

import android.content.Context;
import android.graphics.Canvas;

import java.lang.ref.WeakReference;

import org.osmdroid.util.RectL;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay which can be rendered offscreen by an {@link OffscreenOverlayManager}, which
 * draws it into cached tiles instead of drawing it directly on the map view.
 */
public abstract class OffscreenRenderableOverlay extends Overlay {

	/**
	 * Held weakly so an overlay does not keep its manager alive. It stays empty until
	 * setOverlayManager is called, and until then requestRedraw does nothing.
	 */
	private WeakReference<OffscreenOverlayManager> overlayManager;

	public OffscreenRenderableOverlay(Context ctx) {
		super(ctx);

		this.overlayManager = new WeakReference<>(null);
	}

	/**
	 * Delegates so the same drawing also works when the overlay sits directly on a map view.
	 */
	@Override
	public void draw(Canvas canvas, Projection projection){
		drawOffscreen(canvas, projection);
	}

	public abstract void drawOffscreen(Canvas canvas, Projection projection);

	public abstract RectL getRelativeDrawingBounds(Projection projection);

	public void setOverlayManager(OffscreenOverlayManager overlayManager){
		this.overlayManager = new WeakReference<>(overlayManager);
	}

	protected OffscreenOverlayManager getOffscreenOverlayManager(){
		return this.overlayManager.get();
	}

	public synchronized void requestRedraw(){
		OffscreenOverlayManager manager = this.overlayManager.get();

		if (manager != null) {
			manager.requestRedraw(this);
		}
	}
}
