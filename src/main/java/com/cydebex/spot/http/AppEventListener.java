package com.cydebex.spot.http;

/**
 * @category For monitoring(listening) to the different operations performed by SPoT-Client
 * 			 and to be notified when a user perform particular event.
 */

public interface AppEventListener {
    
    public void appEventOccured(AppEvent appEvent);
}
