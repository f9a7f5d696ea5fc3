/*
 * Plain holder pairing one value holder container with its list of input views; it has no
 * behavior.
 */
package net.fennetro.android.ui.poieditor;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.inputview.InputViewBase;

public class ValuesWithInputViews {
	public ValueHolderContainer valueHolderContainer;
	public List<InputViewBase> inputViews = new ArrayList<InputViewBase>();
}
