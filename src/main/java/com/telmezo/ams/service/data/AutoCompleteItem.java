/*
 * Holds one autocomplete suggestion, either built directly or read from a JSON object: its result
 * text, an optional thumbnail and a copyResult flag.
 */
package com.telmezo.ams.service.data;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteItem {

    private String thumbnailUrl;
    private String result;
    private boolean copyResult;
    
    public AutoCompleteItem() {
    }
    

    public AutoCompleteItem(String thumbnailUrl, String result, boolean copyResult) {
        this.thumbnailUrl = thumbnailUrl;
        this.result = result;
        this.copyResult = copyResult;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isCopyResult() {
        return copyResult;
    }

    public void setCopyResult(boolean copyResult) {
        this.copyResult = copyResult;
    }

    /**
     * thumbnailUrl is optional and becomes null when absent. result and copyResult are required,
     * so a missing or mistyped one makes getString or getBoolean throw JSONException.
     */
    public static AutoCompleteItem fromJSON(JSONObject jsonObject) throws JSONException {
        return new AutoCompleteItem(jsonObject.optString("thumbnailUrl", null),
                jsonObject.getString("result"), jsonObject.getBoolean("copyResult"));
    }

    /**
     * Gives the bare result text, which is null if no result was set.
     */
    @Override
    public String toString() {
        return result;
    }

    
}
