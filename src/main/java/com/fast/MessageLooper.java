package com.fast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued messages in order on its own worker threads.
 */
public class MessageLooper {

    private final BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<>();
    private final int _threads;

    private MessageLooper(int threads) {
        _threads = threads;
    }

    public static MessageLooper thread(int threads) {
        return new MessageLooper(threads);
    }

    public void run(Runnable message) {
        _queue.add(message);
    }

    /**
     * Starts the workers; they are daemons, so they do not keep the program alive.
     */
    public void loop() {
        for (int i = 0; i < _threads; i++) {
            Thread thread = new Thread(() -> {
                while (true) {
                    try {
                        _queue.take().run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, "looper-" + i);
            thread.setDaemon(true);
            thread.start();
        }
    }
}
