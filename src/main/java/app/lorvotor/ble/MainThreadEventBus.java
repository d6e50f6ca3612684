/*
 * Delivers payloads on the main thread to subscribers registered under an exact Class key. post
 * queues a Message on a handler bound to the main looper. deliver later looks up the subscribers
 * again under the same lock, so a subscriber that unregisters before delivery does not receive the
 * payload. The subscriber map is static and guarded by synchronizing on itself, so every caller
 * shares it.
 */
package app.lorvotor.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainThreadEventBus {
    private static final Logger logger = LoggerFactory.getLogger(MainThreadEventBus.class);

    private final Handler handler;

    /**
     * Created once, from the application context; the context passed to later getInstance calls is
     * not used.
     */
    private static MainThreadEventBus instance;
    private static final Object lock = new Object();

    private static final Map<Class<?>, Set<Subscriber>> receivers = new HashMap<>();

    private static class Event {
        public Object payload;
        public Class<?> eventClass;
    }

    public interface Subscriber {
        void doCallback(Object payload);
    }

    private MainThreadEventBus(Context context) {
        handler = new MainThreadHandler(context.getMainLooper());
    }

    public static MainThreadEventBus getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new MainThreadEventBus(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void unregister(Subscriber subscriber, Class<?> eventClass) {
        synchronized (receivers) {
            logger.debug("Unregistered receiver {}", subscriber);
            // Emptied sets are removed from the map because post checks only for a missing entry,
            // not an empty one.
            final Set<Subscriber> registeredForEvent = receivers.get(eventClass);
            if (registeredForEvent != null) {
                registeredForEvent.remove(subscriber);
                if (registeredForEvent.isEmpty()) {
                    receivers.remove(eventClass);
                }
            }
        }
    }

    public void register(Subscriber subscriber, Class<?> eventClass) {
        synchronized (receivers) {
            logger.debug("Registered receiver {}", subscriber);
            Set<Subscriber> subscriberSet = receivers.get(eventClass);
            if (subscriberSet == null) {
                subscriberSet = new HashSet<>();
                receivers.put(eventClass, subscriberSet);
            }
            // Subscribers are kept in a HashSet, so registering the same one twice for a class has
            // no extra effect and one unregister removes it.
            subscriberSet.add(subscriber);
        }
    }

    public void post(final Object payload, final Class<?> eventClass) {
        synchronized (receivers) {
            // With no subscribers at post time nothing is queued and the payload is dropped, even
            // if one registers before the main thread runs.
            if (receivers.get(eventClass) != null) {
                Event event = new Event();
                event.payload = payload;
                event.eventClass = eventClass;
                Message msg = handler.obtainMessage(0, event);
                handler.sendMessage(msg);
            }
        }
    }

    private boolean deliver(Event event) {
        boolean messageDelivered = false;
        // Callbacks run on the main thread while the receivers lock is held. They go over a copy
        // of the set, so a callback may register or unregister for the same event class.
        synchronized (receivers) {
            logger.debug("Sending callback() to {} receivers", receivers.size());
            Set<Subscriber> receiverSet = receivers.get(event.eventClass);
            // Lookup is by the exact class object, so subscribers of a superclass or interface are
            // not called.
            if (receiverSet != null && !receiverSet.isEmpty()) {
                for (Subscriber subscriber : new HashSet<>(receiverSet)) {
                    subscriber.doCallback(event.payload);
                    messageDelivered = true;
                }
            }
        }
        return messageDelivered;
    }

    private class MainThreadHandler extends Handler {
        public MainThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Event event = (Event) msg.obj;
            // When no subscriber is left, the message falls back to the default Handler behaviour.
            if (!MainThreadEventBus.this.deliver(event)) {
                super.handleMessage(msg);
            }
        }
    }

}
