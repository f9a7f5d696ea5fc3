/*
 * Base class for entries in the map tools popup: it holds a button ID, a label, an icon and a sort
 * order, and subclasses supply the click action. Constructors take the label and icon as strings,
 * drawables or resource IDs; getView builds a list row from them.
 */
package net.fennetro.android.openstreetmap.maptools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.util.FileUtils;

public abstract class MenuEntry {

    /**
     * Protected so that subclasses such as the divider can inflate views with it.
     */
    protected Context context;

    private Drawable icon;

    private String buttonId;
    private String label;

    /**
     * Stays 0 unless setOrder is called; MapTools uses it as the popup sort position.
     */
    private int order;

    private LinearLayout layout;

    public MenuEntry(Context context, String buttonId){
        this.context = context;
        this.buttonId = buttonId;
    }

    public MenuEntry(Context context, String buttonId, String label, Drawable icon) {
        this.context = context;
        this.buttonId = buttonId;
        this.label = label;
        this.icon = icon;
    }

    /**
     * The icon stays null until the lookup callback assigns a bitmap, so getIcon can return null
     * before that happens.
     */
    public MenuEntry(Context context, String buttonId, String label, String icon){
        this(context, buttonId, label, (Drawable)null);
        if (icon != null){
            FileUtils.lookupIcon(icon, bitmap -> MenuEntry.this.icon = new BitmapDrawable(bitmap));
        }
    }

    /**
     * Gives an entry with a label from resources and no icon.
     */
    public MenuEntry(Context context, String buttonId, int labelResourceID){

        this.context = context;
        this.buttonId = buttonId;
        this.label = context.getString(labelResourceID);
    }

    public MenuEntry(Context context, String buttonId, int labelResourceID, int drawableResourceID){

        this.context = context;
        this.buttonId = buttonId;

        this.label = context.getString(labelResourceID);

        // A negative resource ID means no icon. Any icon that is loaded gets a black tint.
        if (drawableResourceID >= 0) {

            this.icon = FennetroApplication.instance().getDrawable(drawableResourceID);
            icon.setTint(Color.BLACK);
        }
    }

    public String getButtonId(){
        return buttonId;
    }

    public String getLabel(){
        return label;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public Drawable getIcon(){
        return icon;
    }

    public void setIcon(VectorDrawable drawable){
        this.icon = drawable;
    }


    public void setOrder(int order){
        this.order = order;
    }

    /**
     * Builds a basic list row with its checkbox hidden. A bitmap icon is set through its bitmap,
     * any other drawable is set as it is, and the label is parsed as HTML. A null icon or label
     * leaves that part of the row unset.
     */
    public View getView(){

        View view = LayoutInflater.from(context).inflate(R.layout.listitem_basic, null);
        ImageView imageView = view.findViewById(R.id.listitem_basic_icon);
        TextView textView = view.findViewById(R.id.listitem_basic_title);


        CheckBox checkBox = view.findViewById(R.id.listitem_basic_checkbox);
        checkBox.setVisibility(View.GONE);


        if (icon != null){
            if (icon instanceof BitmapDrawable) {
                imageView.setImageBitmap(((BitmapDrawable)icon).getBitmap());
            } else {
                imageView.setImageDrawable(icon);
            }
        }
        if (label != null){
            textView.setText(TextSize.fromHtml(label));
        }

        return view;

    }

    /**
     * Subclasses that need the network override this; MapTools hides them while offline.
     */
    public boolean requiresInternetConnection(){
        return false;
    }

    public int getOrder(){
        return order;
    }

    /**
     * Called by MapTools when the popup item for this entry is chosen.
     */
    public abstract void onClick();
}
