/*
 * Static helpers that share no state and can be called in any order. They read the device's
 * Android ID, make a random UUID string, search an AssetManager tree depth-first for the first
 * entry whose name contains a given text, and turn JSON objects, maps, lists, numbers, strings and
 * booleans into JSON text.
 */
package com.bellelin;

import android.content.res.AssetManager;

import com.telmezo.ams.AmsApplication;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClutchUtils {
	
  public static String getUDID() {
    // Reads Settings.Secure.ANDROID_ID through the content resolver of the context returned by
    // AmsApplication.getContext().
    return android.provider.Settings.Secure.getString(AmsApplication.getContext().getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID);
  }
  
  public static String getUUID() {
  	// Makes a new random UUID on each call, so two calls give different strings.
  	return java.util.UUID.randomUUID().toString();
  }
  
  public static String findAsset(AssetManager mgr, String path, String stop) {
    String resp = null;
    String[] list;
    try {
      list = mgr.list(path);
      if(list != null) {
        for(String file : list) {
          String nPath = path;
          // Joins the child name onto its parent with no slash at the root: path "" and file
          // "fonts" give "fonts", and its child "a.ttf" then gives "fonts/a.ttf".
          if(nPath.length() > 0)
            nPath += "/"+file;
          else
            nPath += file;
          // Only the entry's own name is matched, as a substring. An entry that does not match is
          // searched as a directory, and the first hit ends the loop, so earlier entries in the
          // listing win.
          if(file.indexOf(stop) != -1) {
            resp = nPath;
            break;
          } else {
            String lpath = findAsset(mgr, nPath, stop);
            if(lpath != null) {
              resp = lpath;
              break;
            }
          }
        }
      }
    } catch(IOException e) {
    	// path can't be listed, nothing found
    }
    return resp;
  }
  
  public static String jsonEncode(Object item) {
  	String response = "null";
  	if(item instanceof JSONObject) {
  		response = ((JSONObject)item).toString();
  	} else if(item instanceof JSONArray) {
  		response = ((JSONArray)item).toString();
  	} else if(item instanceof Map) {
  		response = (new JSONObject((Map)item)).toString();
  	} else if(item instanceof List) {
  		response = (new JSONArray((List)item)).toString();
  	} else if(item instanceof Integer) {
  		response = ((Integer)item).toString();
  	} else if(item instanceof Double) {
  		response = ((Double)item).toString();
  	} else if(item instanceof Float) {
  		response = ((Float)item).toString();
  	} else if(item instanceof String) {
  		String str = (String)item;
  		// Quotes, backslashes and control characters are escaped.
  		response = JSONObject.quote(str);
  	} else if(item instanceof Boolean) {
  		boolean tf = ((Boolean)item).booleanValue();
  		response = (tf ? "true":"false");
  	} else if(item == null) {
  		// stays "null"
  	} else {
  		// Types not handled above, such as Long, give a Java null. A null item instead gives the
  		// text "null".
  		response = null;
  	}
  	return response;
  }
  
  
}
