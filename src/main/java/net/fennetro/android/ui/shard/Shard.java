package net.fennetro.android.ui.shard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import net.fennetro.android.js.UiCssParserAndroid;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.util.SharingManager;
import net.fennetro.ble.BleFennetroInfo;

/**
 * Base for all shards: subclasses describe their header and content through the abstract methods;
 * every lifecycle hook defaults to doing nothing.
 */
public abstract class Shard {

	/**
	 * False until setDestroyOnClose is called.
	 */
	private boolean destroyOnClose;	

	protected final IShardManager shardManager;
	protected final Context context;

	/**
	 * This returns the IShardManager instance that controls this {@link Shard} instance. 
	 * @return The IShardManager that controls this {@link Shard} instance.
	 */
	public IShardManager getShardManager()
    {
		return shardManager;
	}

	/**
	 * This returns the Context instance that is associated with this {@link Shard} instance.
	 * @return The Context instance that is associated with this {@link Shard} instance.
	 */
	public Context getContext()
    {
		return context;
	}

	/**
	 * This is a unique identifier for this {@link Shard} instance. 
	 * @return A unique identifier for this {@link Shard} instance.
	 */
	public abstract String getShardId();

	/**
	 * This returns the Title of the {@link Shard} instance.
	 * 
	 * @return The Title of the {@link Shard} instance.
	 */
	public abstract String getTitle();

	/**
	 * This returns the viewable content of the {@link Shard} instance.
	 * @return The viewable content of the {@link Shard} instance.
	 */
	public abstract View getView();

	/**
	 * This determines whether a close button is shown on the header of the {@link Shard}.
	 * @return true if this {@link Shard} has a close button, otherwise false.
	 */
	public abstract boolean hasCloseButton();

	/**
	 * This determines whether the back button is shown on the header of the {@link Shard}.
	 * @return true if this {@link Shard} has a back button, otherwise false.
	 */
	public abstract boolean hasBackButton();

	/**
	 * The share and save header buttons are off unless a subclass overrides these.
	 */
	public boolean hasSharingButton() {
		return false;
	}

	public boolean hasSaveButton() {
		return false;
	}

	/**
	 * This determines whether an icon is shown in the header of the {@link Shard}
	 * @return true if this {@link Shard} has an icon, otherwise false.
	 */
	public abstract boolean hasIcon();

	/**
	 * This determine whether this {@link Shard} instance should be displayed in a modal fashion.
	 * @return true is modal mode
	 */
	public abstract boolean isModal();

	public abstract Bitmap getIconBitmap();

	public abstract int getIconResource();

	/**
	 * This method is called whenever this {@link Shard} instance is being added to the shard manager.
	 */
	public abstract void onShardAdded();

	/**
     * This method is called prior to closing the {@link Shard} instance.
	 * @param closeReason The ShardCloseReason that holds the reason for closing this {@link Shard} instance.
	 * @return true if the {@link Shard} has closed successfully, otherwise false.
	 */
	public boolean onShardCloseAction(ShardCloseReason closeReason)
    {
		// The default reports success for every close reason.
		return true;
	}

	/**
	 * This method is called whenever the focus of this {@link Shard} instance is being modified.
	 * @param hasFocus Whether the {@link Shard} instance has focus or not.
	 */
    public void onShardFocus(boolean hasFocus)
    {
	}

	/**
	 * This method is called whenever this {@link Shard} instance is being opened.
	 */
    public void onShardOpenAction()
    {
	}

	/**
	 * This method is called whenever the back button associated with the {@link Shard} instance is pressed.
	 */
    public void onShardBackAction()
    {
	}


	/**
	 * This method is called whenever the share button associated with the {@link Shard} instance is pressed.
	 */
	public void onSharePressed()
	{
		// The default shares this whole shard through SharingManager; hasSharingButton decides
		// whether the button appears.
		SharingManager.share(this);
	}

	/**
	 * This method is called whenever the save button associated with the {@link Shard} instance is pressed.
	 */
	public void onSavePressed()
	{
	}


	/**
	 * Subclass constructors use getShardManager and getContext right after super, so both fields
	 * are set here first.
	 */
	public Shard(IShardManager shardManager, Context context) {
		this.shardManager = shardManager;
		this.context = context;
	}

	/**
	 * This method is called whenever this {@link Shard} needs to retrieve its state from permanent storage.
	 */
	public void loadShardState(ShardOpenReason openReason)
    {
	}

	/**
	 * This method is called whenever this {@link Shard} needs to save its state to permanent storage.
	 * @param closeReason The ShardCloseReason that holds the reason for closing this {@link Shard} instance.
	 * @return The string representation of the state of this {@link Shard} instance.
	 */
	public String saveShardState(ShardCloseReason closeReason) {
		// The default is an empty string; SampleConfigShard and SetupShard return null instead.
		return "";
	}

	/**
	 * This method is called whenever this {@link Shard} needs to hide its UI for the moment.
	 * It will not be closed but the Shard is NOT topmost in the topmost stack and therefore not visible
	 */
	public void onHideAllShards()
    {
	}

	/**
	 * This method is called whenever this {@link Shard} needs to show its UI again.
	 * It will be visible at once.
	 */
	public void onUnhideAllShards()
    {
	}

	/**
	 * This method is called when this {@link Shard} needs to
	 * refresh its viewable contents.
	 */
	public void refreshShardContents()
    {
	}

	/**
	 * This allows a {@link Shard} to apply UI css to its title.
	 * @param containingCss The UI css that should be applied to the {@link Shard}.
	 * @return true if the css were set on this {@link Shard}, otherwise false
	 */
	public boolean setUi(UiCssParserAndroid containingCss)
    {
		// Null css is rejected with false.
		if (containingCss == null)
        {
			return false;
		}

		// Only title css is applied; any other css, or a missing title view, returns false.
		if (containingCss.isTitle()) {
			TextView titleTextView = getShardManager().getTitleTextView(this);
			if (titleTextView != null) {
				containingCss.applyTo(titleTextView);
				return true;
			}
		}

		return false;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
		return false;
	}

	public void onFennetro(BleFennetroInfo info) {
	}

	/**
	 * This is used to determine whether the {@link Shard} instance should be destroyed whenever it is being closed.
	 * @return Whether this {@link Shard} instance should be destroyed whenever it is being closed.
	 */
	public boolean isDestroyOnClose() {
		return destroyOnClose;
	}

	/**
	 * This is used to define that the {@link Shard} instance should be destroyed whenever it is being closed.
	 * @param destroyOnClose true will destroy the {@link Shard}, false will not.
	 */
	public void setDestroyOnClose(boolean destroyOnClose)
    {
		this.destroyOnClose = destroyOnClose;
	}

    @Override
    public String toString()
    {
        // Calls the abstract getters, so calling it from a constructor can fail in subclasses
        // whose getTitle reads fields set later, as SampleConfigShard does.
        return getShardId() + "-" + getTitle();
    }

}
