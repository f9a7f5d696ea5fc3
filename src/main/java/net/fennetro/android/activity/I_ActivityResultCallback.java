package net.fennetro.android.activity;

import android.content.Intent;

/**
 * Receives another activity's result, split into ok and cancel callbacks keyed by request code.
 */
public interface I_ActivityResultCallback {
	void resultOk(int requestCode, Intent data);

	void resultCancel(int requestCode, Intent data);
}
