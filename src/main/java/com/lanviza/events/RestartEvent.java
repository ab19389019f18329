package com.lanviza.events;

import com.lanviza.SessionEvent;

import java.util.Collections;

/**
 * Marks a session restarted without the update offer; carries the update result that caused it.
 */
public class RestartEvent extends SessionEvent {

    public RestartEvent(int reason) {
        super(20, Collections.singletonMap("reason", reason));
    }
}
