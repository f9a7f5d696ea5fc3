/*
 * The contract a POI editor offers: its root view, the input views it built, and the values
 * collected from them.
 */
package net.fennetro.android.ui.poieditor;

import android.view.View;

import java.util.ArrayList;

import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.InputViewBase;

public interface PoiEditorBase {

	View getView();
	ArrayList<InputViewBase> getInputViewList();

	ValueHolderContainer[] getResultFromUi();
}
