/*
 * A bus for ThumbnailMessage objects that matches a message to a filter when the filter string
 * equals the message's key exactly; a null filter or null message never matches.
 */
package com.telmezo.ams.cwac.thumbnail;

import com.telmezo.ams.cwac.bus.AbstractBus;

public class ThumbnailBus extends
        AbstractBus<ThumbnailMessage, String, ThumbnailBus.MatchStrategy>
{
    private static final String TAG = "ThumbnailBus";

    public ThumbnailBus()
    {
        setStrategy(new MatchStrategy());
    }

    public ThumbnailMessage createMessage(String _key)
    {
        return new ThumbnailMessage(_key);
    }

    class MatchStrategy implements Strategy<ThumbnailMessage, String>
    {
        @Override
        public boolean isMatch(ThumbnailMessage _message, String _filter)
        {
            return (_filter != null)
                    && (_message != null)
                    && (_filter.equals(_message.getKey()));
        }
    }
}
