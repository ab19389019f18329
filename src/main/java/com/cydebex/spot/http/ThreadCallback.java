package com.cydebex.spot.http;

// This interface is able to receive thread end status call from PoolWorker
interface ThreadCallback {
     // This function will be overriden by calling class
     public void onThreadCall(long threadId);
}
