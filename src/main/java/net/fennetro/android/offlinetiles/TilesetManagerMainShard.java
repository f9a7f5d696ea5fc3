/*
 * Hosts the tileset manager UI as a container shard whose content starts as a MapDatasetShard, and
 * sizes its view to fit the way the shard manager presents it.
 */
package net.fennetro.android.offlinetiles;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.ui.shard.DynamicContentsShard;
import net.fennetro.android.ui.shard.manager.IShardManager;

public class TilesetManagerMainShard extends DynamicContentsShard{

	/**
	 * Used as a fixed pixel width only in windowed mode; the constructor replaces this default.
	 */
	private int windowWidth = 200;
	MapDatasetShard datasetShard;
	
	public TilesetManagerMainShard(IShardManager iShardManager, FennetroApplication fennetroApplication) {
		super(iShardManager, fennetroApplication.getFennetroActivity(), null);
		

		datasetShard = new MapDatasetShard(fennetroApplication, this); 
		changeShard(datasetShard, 0);
		

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Uses the shorter screen side so the width fits either orientation: 1080x1920 and
		// 1920x1080 both give 864 pixels.
		if (metrics.widthPixels > metrics.heightPixels) {
			windowWidth = (int) (metrics.heightPixels * 0.8);
		} else {
			windowWidth = (int) (metrics.widthPixels * 0.8);			
		}
	
	}

	/**
	 * Switches back to the MapDatasetShard instance created in the constructor rather than to a
	 * new one.
	 */
	public void changeToDatasetShard() {
		changeShard(datasetShard, 2);
	}
	

	@Override
	public String getShardId() {
		return "TilesetManagerMainShard";
	}	

	@Override
	public View getView() {
		View view = super.getView();
		LinearLayout.LayoutParams params;
		// Windowed managers get the fixed computed width; any other manager type stretches the
		// view to the parent's width. Height always wraps the content.
		if (getShardManager().getManagerType().equals(IShardManager.ShardManagerType.WINDOWED)) {
			params = new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
 		} else {
 			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		view.setLayoutParams(params);		
		return view;
	}	
	
	
	

}
