/*
 * Builds a native Android dialog for scripts. The constructor creates an AlertDialog with a title
 * and message, and a vertical layout wrapped in a scroll view. addView fills that layout with
 * input views, and getView finds them again by their attribute id. addButton and createButton
 * attach click listeners that call a JavaScript function, and show() displays the dialog. The
 * dialog, layout and scroll view are created once per bean and shared by every method.
 */
package net.fennetro.android.js;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.JsEventType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This bean class helps create a native dialog in Fennetro to setup the view,
 * field types, field options, events, etc.
 */

public class JsDialogBean {
	private static final Logger log = LoggerFactory.getLogger(JsDialogBean.class.getSimpleName());

	/**
	 * The dialog displays this scroll view, with contentLayout as its only child, so a long form
	 * scrolls instead of overflowing.
	 */
	private ScrollView contentScrollView;
	private LinearLayout contentLayout;


	public static String BUTTON_POSITIVE = "BUTTON_POSITIVE";
	public static String BUTTON_NEUTRAL = "BUTTON_NEUTRAL";
	public static String BUTTON_NEGATIVE = "BUTTON_NEGATIVE";


	/**
	 * Built in the constructor; every button, view and show() call goes to this one instance.
	 */
	private AlertDialog dialog;
	private Function callback;
	private Scriptable jsThisP;


	public JsDialogBean(String title, String msg, NativeObject options) {
		// The Fennetro activity is the context for the views and the dialog.
		contentScrollView = new ScrollView(FennetroApplication.instance().getFennetroActivity());
		contentLayout = new LinearLayout(FennetroApplication.instance().getFennetroActivity());
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		contentScrollView.addView(contentLayout);
		dialog = new AlertDialog.Builder(FennetroApplication.instance().getFennetroActivity())
				.setTitle(title)
				.setMessage(msg)
				.create();

		this.callback = callback;
		this.jsThisP = jsThisP;
	}


	public void show() {
		dialog.show();
	}


	/**
	 * Sets whether the dialog can be cancelled.
	 *
	 * @param cancelable  true to make the dialog cancelable, false to not
	 */
	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}


	public void addView(JsAttribBean attribBean) {
		addView(attribBean, null);
	}


	public void addView(JsAttribBean attribBean, NativeObject options) {
		InputViewBase attrib = attribBean.getInputView();

		// A divider goes before every view except the first, so three views get two dividers.
		// Passing contentLayout as the root attaches the inflated divider to it directly.
		if (contentLayout.getChildCount() > 0) {
			LayoutInflater inflater = (LayoutInflater)contentLayout.getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.divider, contentLayout);
		}
		contentLayout.addView(attrib);

		int paddingPx = ScreenDpi.dpToPixel(16);
		// Called again on every add with the same scroll view. ScreenDpi turns 16 dp into pixels
		// for the left and right padding; top and bottom stay 0.
		dialog.setView(contentScrollView, paddingPx, 0, paddingPx, 0);
	}


	public JsAttribBean getView(String name) {
		InputViewBase view;
		for (int i = 0; i < contentLayout.getChildCount(); i++) {
			View child = contentLayout.getChildAt(i);
			// Dividers and any other non-input children are skipped.
			if ( ! (child instanceof InputViewBase)) {
				continue;
			}
			view = (InputViewBase)child;
			// The first view whose config id equals name wins, and null is returned when none
			// matches. A bean stored in the view's tag is reused; otherwise a new bean is built
			// around the view.
			if (view.getPoiAttribConfig().getId().equals(name)) {
				if (view.getTag() instanceof JsAttribBean) {
					return (JsAttribBean)view.getTag();
				}
				return JsAttribBean.createBean(view, view.getInternalValueHolder(), null);
			}
		}
		return null;
	}


	@Deprecated
	public void addButton(String buttonId, String buttonLabel, Function cb) {
		addButton(buttonId, buttonLabel, cb, null);
	}


	@Deprecated
	public void addButton(String buttonId, String buttonLabel, Function cb, Scriptable jsThisP) {
		addButton(buttonId, buttonLabel, null, cb, jsThisP, null);
	}


	/**
	 * Adds a button to the dialog.
	 *
	 * The callback function gets as first argument an object with the attribute 'which'
	 * holding the given buttonId, and cbObject as second argument.
	 */
	@Deprecated
	public void  addButton(String buttonId, String buttonLabel, NativeObject options, Function cb, Scriptable jsThisP, Object cbObject) {
		// Any id other than the three constants maps to the positive position. AlertDialog keeps
		// one button per position, so a second button at the same position replaces the first.
		final int which = buttonIdToAndroidWhich(buttonId);
		dialog.setButton(which, buttonLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg, int which) {
				try {
					if (cb == null) {
						return;
					}
					// Without jsThisP, the function itself serves as 'this'.
					Scriptable thisP = (jsThisP == null ? cb : jsThisP);
					// The function's parent scope is used so that names from the script's globals
					// resolve during the call.
					Scriptable scope = cb.getParentScope();
					NativeObject attributes = new NativeObject();
					// The script gets back its own string id, e.g. "BUTTON_NEGATIVE", not
					// Android's integer constant.
					attributes.put("which", attributes, buttonId);
					Object[] args = new Object[] { attributes, cbObject };
					cb.call(Context.getCurrentContext(), scope, thisP, args);
				}
				catch (EcmaError e) {
					log.warn(e.getMessage());
					new JsUiBean().showToast(e.getErrorMessage());
				}
				catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(JsDialogBean.this, "dialog", e);
				}
			}
		});
	}

	/**
	 * Adds a button to the dialog. The option 'buttonId' selects the button position,
	 * BUTTON_POSITIVE by default.
	 */
	public void createButton(String buttonLabel, NativeObject options, Function cb) {
		Object optValue = options.get("buttonId");
		// A missing or non-string option falls back to BUTTON_POSITIVE. For example, buttonId 2 (a
		// number) gives the positive button.
		final String buttonId = (optValue instanceof String ? (String)optValue : BUTTON_POSITIVE);
 		final int which = buttonIdToAndroidWhich(buttonId);
		dialog.setButton(which, buttonLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg, int which) {
				try {
                    if (cb != null) {
						JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.cbEventData);
						eventBean.addAttribute("buttonId", buttonId);
						Object[] args = new Object[] { eventBean };
						Scriptable scope = cb.getParentScope();
						// This callback gets no 'this'; it gets one event bean whose buttonId
						// attribute names the clicked button.
						cb.call(Context.getCurrentContext(), scope, null, args);
					}
				}
				catch (EcmaError e) {
					log.warn(e.getMessage());
					new JsUiBean().showToast(e.getErrorMessage());
				}
				catch (Throwable e) {
					CrashReportSenderFennetro.instance().onExceptionMainThread(JsDialogBean.this, "dialog", e);
				}
			}
		});
	}


	/**
	 * Maps the public id strings to AlertDialog positions, with positive as the default.
	 */
	private int buttonIdToAndroidWhich(String buttonId) {
		if (BUTTON_POSITIVE.equals(buttonId)) {
			return AlertDialog.BUTTON_POSITIVE;
		}
		if (BUTTON_NEUTRAL.equals(buttonId)) {
			return AlertDialog.BUTTON_NEUTRAL;
		}
		if (BUTTON_NEGATIVE.equals(buttonId)) {
			return AlertDialog.BUTTON_NEGATIVE;
		}
		return AlertDialog.BUTTON_POSITIVE;
	}


	public void addTextField(String id, String displayMode, NativeObject options) {
		log.error("Not implemented");
	}


	public void addSelectionList(String id, JsListItem[] items, NativeObject options) {
		log.error("Not implemented");
	}


}
