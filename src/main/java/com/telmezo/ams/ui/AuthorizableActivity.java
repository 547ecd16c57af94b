package com.telmezo.ams.ui;

/**
 * Interface to be implemented by the activities that support
 * authorization.
 *
 */
public interface AuthorizableActivity {
    
    /**
     * Invoked with the result of a login attempt.  
     */
    void onLoginResult(int resultCode, int userId);

}
