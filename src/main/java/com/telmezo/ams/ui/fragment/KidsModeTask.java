/*
 * Restarts the remote gateway session off the main thread and tells an OnKidsModeResult listener
 * whether it worked, judged by RemoteGateway.gwSessionId differing from "-1" afterwards.
 */
package com.telmezo.ams.ui.fragment;

import android.os.AsyncTask;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.RemoteGateway;

public class KidsModeTask extends AsyncTask<Void, Void, Boolean> {
    
    OnKidsModeResult mListener;
    
    public KidsModeTask(OnKidsModeResult listener) {
        mListener = listener;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
    }

    /**
     * restartSession runs synchronously on the worker thread; the result rests on the static
     * gwSessionId it leaves behind.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean modeChanged = false;
        
        RemoteGateway.restartSession(AmsApplication.getApplication().getApplicationContext());
        if (!RemoteGateway.gwSessionId.equals("-1")) {
            modeChanged = true;
        }
        
        return modeChanged;
    }
    
    /**
     * Runs on the main thread; with a null listener the result is dropped.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        
        if(mListener != null) {
            mListener.onKidsModeResult(result);
        }
    }
}
