/*
 * A bus whose messages are Bundles tagged with a string under KEY; createMessage builds such a
 * Bundle, and a filter matches only a message whose KEY string equals it.
 */
package com.telmezo.ams.cwac.bus;

import android.os.Bundle;

public class SimpleBus extends AbstractBus<Bundle, String, SimpleBus.IntentMatchStrategy>
{
    private static final String TAG = "SimpleBus";

    public static final String KEY = "com.commonsware.cwac.bus.SimpleBus.KEY";

    public SimpleBus()
    {
        setStrategy(new IntentMatchStrategy());
    }

    public Bundle createMessage(String _key)
    {
        Bundle message = new Bundle();
        message.putString(KEY, _key);

        return message;
    }

    class IntentMatchStrategy implements Strategy<Bundle, String>
    {
        public boolean isMatch(Bundle _message, String _filter)
        {
            // A null filter or null message never matches; equality is an exact, case-sensitive
            // string comparison.
            return (_filter != null) && (_message != null) && (_filter.equals(_message.getString(KEY)));
        }
    }
}
