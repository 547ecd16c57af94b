/*
 * Runs a background request to the app server for a channel's login and password, opens a channel
 * session with them, and reports the resulting code to the caller on the UI thread. doInBackground
 * builds the query, parses the JSON reply and turns each I/O or JSON failure, and a false
 * FPS-RESULT, into -15102. onPostExecute adds an ADD_DELAY extra and passes the code to
 * onLoginResult with 1002 as the first argument. The context and caller are kept only until the
 * task finishes or is cancelled; both are then set to null.
 */
package com.telmezo.ams.channelauth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telmezo.ams.R;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.FlippsHttpResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateWibiAccountTask extends AsyncTask<Void, Void, Integer>
{
    public static final String TAG = "CreateWibiAccountTask";
    
    /**
     * Used in both the background and UI phases, and set to null when the task ends so it holds no
     * reference afterwards.
     */
    private Context context;
    private Authorizable caller;
    private Channel channel;

    public CreateWibiAccountTask(Context context, Authorizable caller, Channel channel)
    {
        this.context = context;
        this.caller = caller;
        this.channel = channel;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        Integer result;
        
        try
        {
            String urlAddress = "http://" + RemoteGateway.appServer + "/app/";
            // The request parameters are set on the instance returned by getDefaultInstance and
            // passed unchanged to doGetRequest.
            AmsProperties args = AmsProperties.getDefaultInstance();
            args.setProperty("a", "W");
            args.setProperty("c", channel.getCode());
            args.setProperty("K", Integer.toString(channel.getChannelId()));
            args.setProperty("W", String.valueOf(1));
            FlippsHttpResponse resp = RemoteGateway.doGetRequest(urlAddress, ".info", args, -1);
            
            byte[] buffer = resp.getBody();
            // A null or empty body is handled like a connection failure: the IOException is caught
            // below and the result becomes -15102.
            if (buffer == null || buffer.length == 0)
            {
                throw new IOException("No response.");
            }
            else
            {
                String body = new String(buffer, "UTF8");
                JSONObject jobj = new JSONObject(body);
                // getBoolean and getString throw JSONException when a key is missing or has the
                // wrong type, which also ends as -15102.
                if (jobj.getBoolean("FPS-RESULT"))
                {
                    String wibiLogin = jobj.getString("FPS-WIBI-LOGIN");
                    String wibiPassword = jobj.getString("FPS-WIBI-PASS");
                    // The task's result is whatever openSession returns, which may be null;
                    // onPostExecute then skips the callback.
                    result = ChannelSessionManager.openSession(channel.getChannelId(), wibiLogin, wibiPassword);
                    if (result != null && (result == -15100 || result == -15101))
                    {
                        // The event label is the channel title, or the localized Wibi label string
                        // for Wibi channels.
                        String genre = channel.getTitle();
                        if (channel.isWibi())
                        {
                            genre = context.getString(R.string.lstr_label_wibi);
                        }
                        CommonUtil.logGAEvent(context, "system", "login", genre, null);            
                    }
                }
                else
                {
                    result = -15102;
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Error while reading/writing to the connection.", ex);
            result = -15102;
            
        }
        catch (JSONException ex)
        {
            // Ignore.
            result = -15102;
        }

        return result;
    }
        
    // The UI thread calls this method.
    @Override
    protected void onPostExecute(Integer respCode)
    {
        // If either reference is missing, the result is dropped because there is no one to report
        // it to.
        if (context == null || caller == null)
        {
            return;
        }
                
        try
        {
            // A null code is logged and not passed on, but the finally block still clears both
            // references.
            if (respCode == null)
            {
                Log.e(TAG, "error: Invalid HTTP response code");
                return;
            }
            Intent data = new Intent();
            data.putExtra("ADD_DELAY", true);
            caller.onLoginResult(1002, respCode, channel, data);
        }
        finally
        {
            context = null;
            caller = null;
        }
    }
    
    @Override
    protected void onCancelled(Integer result)
    {
        // Clearing the activity context.
        context = null;
        caller = null;
    }
}
