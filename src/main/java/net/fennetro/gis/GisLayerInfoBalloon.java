/*
 * Holds a layer's balloon popup settings, a title and optional HTML content, read from and written
 * back to a JSON object. A null JSON object yields no balloon, a missing title becomes "" and
 * missing content stays null.
 */
package net.fennetro.gis;

import org.json.JSONObject;

public class GisLayerInfoBalloon {
    private String title;

    private String contentHtml;
    
    public static GisLayerInfoBalloon parseJson(JSONObject json) {
        if (json == null) return null;
        
        GisLayerInfoBalloon ret = new GisLayerInfoBalloon();
        ret.title = json.optString("title", "");
        ret.contentHtml = json.optString("contentHtml", null);
        
        return ret;
    }
    
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();
        ret.put("title", this.title);
        // Null content is left out, so parsing this output again gives null content once more.
        if (this.contentHtml != null) ret.put("contentHtml", this.contentHtml);
        return ret;
    }

    public String getContentHtml() {
        return this.contentHtml;
    }

    public void setContentHtml(String contentHtml) {
        this.contentHtml = contentHtml;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
