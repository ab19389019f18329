package com.lanviza.events;

import com.lanviza.SessionEvent;

/**
 * Marks a session ended because it reached the session limit of its options.
 */
public class SessionLimitEvent extends SessionEvent {

    public SessionLimitEvent() {
        super(21);
    }
}
