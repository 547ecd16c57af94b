package com.telmezo.ams.cwac.bus;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message sent to the receivers whose filter the bus's strategy matches with it.
 * Delivery runs on the sender's thread, in the order the receivers were registered; receivers that
 * touch views have to move to the UI thread themselves.
 *
 * @param <M>
 *            Type of message
 * @param <F>
 *            Type of filter a receiver is registered with
 * @param <S>
 *            Strategy that decides whether a message matches a filter
 */
public abstract class AbstractBus<M, F, S extends AbstractBus.Strategy<M, F>>
{
    /**
     * Decides whether a message goes to a receiver registered with a filter.
     */
    public interface Strategy<M, F>
    {
        boolean isMatch(M _message, F _filter);
    }

    /**
     * Gets the messages that match the filter it was registered with.
     */
    public interface Receiver<M>
    {
        void onReceive(M _message);
    }

    /**
     * One receiver with the filter it was registered with.
     */
    private class Registration
    {
        final F filter;
        final Receiver<M> receiver;

        Registration(F _filter, Receiver<M> _receiver)
        {
            filter = _filter;
            receiver = _receiver;
        }
    }

    private S strategy = null;

    /**
     * Copy-on-write, so receivers may register while a message is being delivered
     * (that delivery still goes to the receivers present when it began).
     */
    private final CopyOnWriteArrayList<Registration> registrations = new CopyOnWriteArrayList<Registration>();

    protected void setStrategy(S _strategy)
    {
        strategy = _strategy;
    }

    /**
     * Adds a receiver for the messages matching the filter. A receiver registered with several
     * filters gets a message once per matching filter.
     */
    public void register(F _filter, Receiver<M> _receiver)
    {
        if (_receiver != null) {
            registrations.add(new Registration(_filter, _receiver));
        }
    }

    /**
     * Delivers the message to each matching receiver. Without a strategy, or for a null message,
     * nothing is delivered.
     */
    public void send(M _message)
    {
        S s = strategy;
        if (s == null || _message == null) {
            return;
        }
        for (Registration r : registrations) {
            if (s.isMatch(_message, r.filter)) {
                r.receiver.onReceive(_message);
            }
        }
    }
}
