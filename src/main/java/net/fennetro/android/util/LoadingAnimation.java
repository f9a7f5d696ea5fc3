/*
 * Plays a twelve-frame loading animation on an ImageView. A background thread advances a frame
 * index every 100 ms and posts each image change to the UI handler, because views may only be
 * changed on the UI thread. start launches the thread, and stop ends the loop and hides the view.
 */
package net.fennetro.android.util;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.R;

public class LoadingAnimation
{
	
	private boolean requestStop; 
	private int frame = 0;
	private final long sleepTime = 100;
	private Thread animationThread;
	private List<Integer> frameList = new ArrayList<Integer>();
	
	private ImageView imageView;

	public LoadingAnimation(ImageView imageView, final Handler uiHandler)
	{		
		this.imageView = imageView;
		
		frameList.add(R.drawable.llw_frame1);
		frameList.add(R.drawable.llw_frame2);
		frameList.add(R.drawable.llw_frame3);
		frameList.add(R.drawable.llw_frame4);
		frameList.add(R.drawable.llw_frame5);
		frameList.add(R.drawable.llw_frame6);
		frameList.add(R.drawable.llw_frame7);
		frameList.add(R.drawable.llw_frame8);
		frameList.add(R.drawable.llw_frame9);
		frameList.add(R.drawable.llw_frame10);
		frameList.add(R.drawable.llw_frame11);
		frameList.add(R.drawable.llw_frame12);
		
		//cycles through the frames until stop is requested
		animationThread = new Thread()
		{
			@Override
			public void run() 
			{
				while(!requestStop)
			    {
					// 11 is the last index of the twelve frames, so the index runs 1..11 and then
					// wraps to 0; the first image shown is index 1. Adding frames means changing
					// this bound.
					if(frame < 11)
					{
						frame++;
					}else
					{
						frame = 0;
					}
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// The runnable reads frame when it runs on the UI thread, not when it
							// was posted.
							imageView.setImageResource(frameList.get(frame));							
						}
					});
					try
				    {
				      Thread.sleep(sleepTime);
				    }
				    catch (InterruptedException e) { }	      
			    }
			}
		};
	}
	
	/**
	 * A Thread can be started only once, so each instance supports a single start, and stop cannot
	 * be undone.
	 */
	public void start()
	{
		animationThread.start();
	}
	
	public void stop()
	{		
		// The thread sees the flag after at most one more sleep of sleepTime.
		requestStop = true;
		if(imageView != null)
			imageView.setVisibility(View.INVISIBLE);
	}
	
}
