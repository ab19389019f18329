/*
 * Handles tasks the pool can't accept by calling remove, leaving them unrun and raising no
 * exception.
 */
package com.cydebex.spot.http;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class RejectedExecutionHandelerImpl implements RejectedExecutionHandler{
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        executor.remove(r);
    }
}
