/*
 * Provides a single channel registry whose constructor starts a daemon thread. That thread polls
 * every registered channel's incoming queue about every 50 ms and hands each ControlMessage it
 * finds to that channel's protocol. Channels join the registry through the inherited
 * getChannelByGUID, so a channel is polled from the first time any caller looks it up. Because the
 * thread is a daemon, it does not keep the JVM alive.
 */
package com.belmemex.workplace.services.im.transport.managers;

import com.belmemex.workplace.services.im.transport.ControlMessage;
import com.belmemex.workplace.services.im.transport.tl.Channel;

import java.util.ArrayList;

public class TransferManager extends ChannelManager {
    
    /**
     * Built during class initialization, so the processor thread starts as soon as the class is
     * first used.
     */
    private static ChannelManager instance = new TransferManager();

    private void start() {
        Thread thread = new Thread(new IncomingProcessor(), "Incoming Processor");
        thread.setDaemon(true);
        thread.start();
    }

    private TransferManager() {
        start();
    }

    public static ChannelManager getInstance() {
        return instance;
    }
    
    
    private class IncomingProcessor implements Runnable {

        private static final long timeToSleep = 50L;    //TODO Use wait/notify instead

        private boolean isRunning = true;

        @Override
        public void run() {
            while (isRunning) {
                doWork();
                try {
                    Thread.sleep(timeToSleep);
                } catch (InterruptedException e) {
                    //Ignore
                    //TODO Logic for stop
                }
            }
        }

        private void doWork() {
            try {
                for (Channel channel : new ArrayList<Channel>(getAllChannels())) {   //Iterate over a snapshot, because after change of this map the live view would throw exception (Concurrrent modification exception)
                    // Takes at most one message per channel per pass, so a backlog drains one
                    // message per channel every cycle.
                    ControlMessage controlMessage = (ControlMessage) channel.getIncoming();
                    if (null != controlMessage) {
                        channel.getProtocol().processMessage(controlMessage);
                    }
                }
            } catch (Exception e) {
                // Any exception ends the rest of the current pass only; run keeps looping and the
                // next pass starts after the sleep.
                e.printStackTrace();
            }
        }

    }    
    
}
