package com.easemob;

/**
 * Stand-in for the Easemob chat SDK's EMNotifierEvent: one chat event as handed to an
 * EMEventListener. The only kind here is EventNewMessage, sent when a message is added to a
 * conversation.
 */
public class EMNotifierEvent {

    public enum Event {
        EventNewMessage
    }

    private final Event event;

    public EMNotifierEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
