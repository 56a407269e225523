/*
 * Wraps one app-wide greenrobot EventBus behind a lazily created singleton. Model code posts
 * events through it, and UI objects subscribe to receive them. Sticky events stay stored so that a
 * later subscriber or a getSticky call can still read the latest one of each class.
 */
package com.obvara.transit.model;

import org.greenrobot.eventbus.EventBus;

public class Bus {
    // double-checked locking: volatile is required here
    private static volatile Bus instance;

    private final EventBus eventBus;

    private Bus() {
        // Event inheritance is off, so a subscriber only receives events of the exact class it
        // handles. Exceptions thrown by subscribers are logged and swallowed rather than thrown
        // back to the poster.
        eventBus = EventBus.builder()
                .eventInheritance(false)
                .logNoSubscriberMessages(false)
                .logSubscriberExceptions(true)
                .throwSubscriberException(false)
                .build();
    }

    public static Bus getInstance() {
        if (instance == null) {
            synchronized (Bus.class) {
                if (instance == null) {
                    instance = new Bus();
                }
            }
        }
        return instance;
    }

    public void subscribe(Object subscriber) {
        // EventBus throws when an object registers twice, so skipping registered subscribers makes
        // repeated subscribe calls harmless.
        if (subscriber == null || eventBus.isRegistered(subscriber)) return;
        eventBus.register(subscriber);
    }

    public void unsubscribe(Object subscriber) {
        if (subscriber == null) return;
        eventBus.unregister(subscriber);
    }

    public void post(Object object) {
        eventBus.post(object);
    }

    public void postSticky(Object object) {
        eventBus.postSticky(object);
    }

    public void removeSticky(Object object) {
        eventBus.removeStickyEvent(object);
    }

    public void removeAllStickyEvents() {
        eventBus.removeAllStickyEvents();
    }

    public <T> T getSticky(Class<T> classType) {
        return eventBus.getStickyEvent(classType);
    }
}
