package com.lannonia.lightdj;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

//Application wide executors which you can use to bring in some order to multi-threading
public class AppExecutors {
    /**
     * A single thread runs disk tasks one at a time, in submission order.
     */
    public Executor diskIO = Executors.newSingleThreadExecutor();
    /**
     * At most three network tasks run at once.
     */
    public Executor networkIO = Executors.newFixedThreadPool(3);
}
