package net.fennetro.android.ui.shard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fennetro.android.R;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.manager.IShardManager.ShardEvent;

/**
 * A sample shard demonstrating the header properties of a shard:
 * 
 * This class is an Android UI basic component with additional properties
 */
public class SampleConfigShard extends Shard
{
	/**
	 * The header getters below read these widgets on every call, so they are all created in the
	 * constructor before anything can ask for the header.
	 */
	private LinearLayout linearLayout = null;
	private EditText titleEditText = null;
	private CheckBox closeButtonCheckBox = null;
	private CheckBox backButtoncheckBox = null;
	private CheckBox iconCheckBox = null;

	public SampleConfigShard(IShardManager shardManager, Context context)
	{
		super(shardManager, context);

		// UI code, not important for understanding configuration
		linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		{
			TextView titleTextView = new TextView(context);
			titleTextView.setText("Enable Back Button");
			titleTextView.setTextColor(Color.BLACK);
			linearLayout.addView(titleTextView);
		}
		// Creating backButtoncheckBox which is responsible for enabling or disabling the view of back button
		backButtoncheckBox = new CheckBox(context);
		// The listener is attached before setChecked(true), so the header-changed event also fires
		// once during construction, before the shard is fully built.
		backButtoncheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The event carries no value; the new state is only available through
				// hasBackButton, hasIcon and hasCloseButton, which read the checkboxes.
				getShardManager().notifySM(SampleConfigShard.this, ShardEvent.SHARD_HEADER_CHANGED);
            }

        });
        backButtoncheckBox.setChecked(true);
		linearLayout.addView(backButtoncheckBox);

		{
			TextView titleTextView = new TextView(context);
			titleTextView.setText("Enable Icon");
			titleTextView.setTextColor(Color.BLACK);
			linearLayout.addView(titleTextView);
		}
        // Creating iconCheckBox which is responsible for enabling or disabling the shard icon
		iconCheckBox = new CheckBox(context);
		iconCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getShardManager().notifySM(SampleConfigShard.this, ShardEvent.SHARD_HEADER_CHANGED);
            }
		});
		iconCheckBox.setChecked(true);
		linearLayout.addView(iconCheckBox);

		{
			TextView titleTextView = new TextView(context);
			titleTextView.setText("Enable Close Button");
			titleTextView.setTextColor(Color.BLACK);
			linearLayout.addView(titleTextView);
		}

        // Creating closeButtonCheckBox which is responsible for enabling or disabling the view of close button
		closeButtonCheckBox = new CheckBox(context);
		closeButtonCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getShardManager().notifySM(SampleConfigShard.this, ShardEvent.SHARD_HEADER_CHANGED);
            }

        });
        closeButtonCheckBox.setChecked(true);
		linearLayout.addView(closeButtonCheckBox);

		// Creating titleEditText which is responsible for editing the title of shard
		titleEditText = new EditText(context);
		titleEditText.setText("Sample Shard Title");
		titleEditText.setTextColor(Color.BLACK);
		linearLayout.addView(titleEditText);
	}

	// This is the overridden method of Shard class.
	public View getView() {
		return linearLayout;
	}

    // This is the overridden method of Shard class.
	@Override
	public String getTitle() {
		// Read live from the edit text; typing sends no event, so a changed title appears only
		// when something calls getTitle again.
		return titleEditText.getText().toString();
	}

    // This is the overridden method of Shard class.
	@Override
	public boolean hasCloseButton() {
		return closeButtonCheckBox.isChecked();
	}

    // This is the overridden method of Shard class.
	@Override
	public boolean hasBackButton() {
		return backButtoncheckBox.isChecked();
	}

    // This is the overridden method of Shard class.
	@Override
	public void onShardBackAction()
    {
		super.onShardBackAction();
		// The base implementation does nothing, so the toast is the only visible effect of the
		// back action.
		Toast.makeText(getContext(), "Back Button clicked", Toast.LENGTH_SHORT).show();
    }

    // This is the overridden method of Shard class.
	@Override
	public boolean hasIcon()
    {
		return iconCheckBox.isChecked();
    }

    // This is the overridden method of Shard class.
	@Override
	public String getShardId() {
		// A fixed id, so every instance of this class reports the same id.
		return "sampleConfigShard";
	}

    // This is the overridden method of Shard class.
	@Override
	public Bitmap getIconBitmap() {
		// Returns no bitmap; the icon is given only as a resource id below.
		return null;
	}

    // This is the overridden method of Shard class.
	@Override
	public int getIconResource() {
		return R.drawable.netwakevision_icon;
	}


    // This is the overridden method of Shard class.
	@Override
	public boolean isModal() {
		return false;
	}


    // This is the overridden method of Shard class.
	@Override
	public void loadShardState(ShardOpenReason reason) {
		// No state saved, nothing to do
	}


    // This is the overridden method of Shard class.
	@Override
	public void onShardAdded() {
		// Nothing to initialize, controls are already accessible
	}


    // This is the overridden method of Shard class.
	@Override
	public String saveShardState(ShardCloseReason reason) {
		// Nothing to persist; this returns null, not the empty string the base class returns.
		return null;
	}


}
