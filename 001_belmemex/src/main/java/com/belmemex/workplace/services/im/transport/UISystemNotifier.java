/*
 * Forwards incoming, not-sent and confirmed message lists to a single registered receiver, each as
 * a task on a cached thread pool, so callers never wait for the receiver. The receiver is read
 * only when the task runs, so after stop clears it, tasks still queued deliver nothing; deliveries
 * may run at the same time, and their order is not guaranteed.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.workplace.services.im.bl.impl.IMessageReceiver;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UISystemNotifier {

    private IMessageReceiver           mReceiver;
    private static final UISystemNotifier notifier    = new UISystemNotifier();
    private ExecutorService               executor    = 
                                              Executors.newCachedThreadPool();

    public static UISystemNotifier getInstance() {
        return notifier;
    }

    public synchronized void stop() {
        mReceiver = null;
    }

    /**
     * Only the first receiver is kept; a later one is ignored until stop clears the slot.
     */
    public synchronized void registerMessageReceiver(IMessageReceiver receiver) {
        if (mReceiver == null) {
            mReceiver = receiver;
        }
    }

    public void incomingMessages(final List<GlobalMessage> list) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (mReceiver != null) {
                    mReceiver.receiveMessage(list);
                }
            }
        });
    }

    public void notSent(final List<GlobalMessage> list) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                if (mReceiver != null) {
                    mReceiver.notSent(list);
                }
            }

        });
    }

    public void confirmed(final List<GlobalMessage> list) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                if (mReceiver != null) {
                    mReceiver.confirmed(list);
                }
            }

        });
    }

}
