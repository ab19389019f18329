package com.cydebex.spot.http;

import java.util.Vector;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * @category Fire all connections to the Network
 */

public class ConnectionManager {
    
    public static final int MAX_CONNECTIONS = 10;
    /*
     * This Vector holds all of the requests that are currently being processed.
     */
    private Vector<Runnable> active;
    /*
     * This Vector holds all of the queued requests in the order they were added.
     */
    private Vector<Runnable> queue;
    private static ConnectionManager instance = new ConnectionManager();
    
    private String guestSessionCookies;
    private String networkSessionCookies;
    /**
     * Constructor - Creates a new ConnectionManager object.
     */
    
    private ConnectionManager() {
        active = new Vector<Runnable>();
        queue = new Vector<Runnable>();
    }
    
    /**
     * Returns the instance of the ConnectionManager.
     * @return ConnectionManager 
     */
    
    public static ConnectionManager getInstance() {
        return instance;
    }
    
    /**
     * Adds a new Runnable object (a Thread) to the queue.
     *
     * @param r A Thread object, or any subclass thereof.
     */
    
    public synchronized void push(Runnable r) {
        // Add the Runnable r to the queue
        queue.add(r);
        
        // If there's room to acquire this new thread
        if (active.size() < MAX_CONNECTIONS) {
            startNext();
        }
    }
    
    /**
     * Start the next item in the processing queue.
     * This private function is to be triggered only by the public functions of this class.
     */
    private synchronized void startNext() {
        // Don't do anything if we have no more tasks.
        if (queue.isEmpty()) {
            return;
        }

        // Grab the next task.
        Runnable r = queue.get(0);
        queue.remove(0);
        // Add it to active
        active.add(r);
        // Start the Runnable r
        Thread t = new Thread(r);
        t.start(); 
    }
    
    
    /**
     * Called by external classes to inform the ConnectionManager that
     * a Thread is finished.
     * @param r Runnable
     */
    
    public synchronized void didComplete(Runnable r) {
        // Remove the finished task from active and start the next one.
        active.remove(r);
        startNext();
    }
    
    
    public String getCookies() {
        return networkSessionCookies;
    }
    
    /**
     * @category sets the header cookies
     *
     * @param networkSessionCookies
     *            Cookies string.
     */
    public void setCookies(String networkSessionCookies) {
        this.networkSessionCookies = networkSessionCookies;
    }
    
    public String getGuestCookies() {
        return this.guestSessionCookies;
    }
    
    public void setGuestCookies(String guestSessionCookies) {
        this.guestSessionCookies = guestSessionCookies;
    }
    
    /**
     * @category Cancel the Given SPoT request connection
     * @param r Runnable Object
     *
     */
    
    
    public void cancelRequest(Runnable r) {
        if ( queue != null )
            queue.remove(r);

        if ( active != null && active.remove(r) )
            startNext();
    }
    
    
    /**
     * @category Cancel all the SPoT Request Connection
     *
     */
    
    public synchronized void emptyQueue() {
        
        for (Runnable r : queue) {
            final SPoTHttpConnection connection = (SPoTHttpConnection) r;
            if ( connection != null ) {
                connection.getApiRequest().cancel();
            }
        }
        queue.clear();
        
        
        for(Runnable r : active) {
            final SPoTHttpConnection connection = (SPoTHttpConnection) r;
            if ( connection != null ) {
                final HttpGet getRequest = connection.getGet();
                final HttpPost postRequest = connection.getPost();
                new Thread() {
                    public void run() {
                        if (getRequest != null)
                            getRequest.abort();
                        if ( postRequest != null )
                            postRequest.abort();
                    }
                }.start();
                connection.getApiRequest().cancel();
            }
        }
        active.clear();
    }

}
