/*
 * Singleton front of the transport layer: creating it starts the bundle manager, base transport
 * and outgoing processor, and stop shuts them down together with the notifier. Regular messages
 * are split into outgoing bundles and registered with BundleManager, control messages are queued
 * only for known contacts, and delivery results are passed on to UISystemNotifier.
 */
package com.belmemex.workplace.services.im.transport;

import com.belmemex.workplace.services.im.bl.impl.ContactManager;
import com.belmemex.workplace.services.im.bl.impl.IMessageReceiver;
import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.im.transport.tl.BaseTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/* Transport Layer entry point
 * Sending API is synchronized
 */
public class TL {

    /**
     * Created eagerly, so the first use of TL starts the transport threads.
     */
    private static TL tl = new TL();

    private TL() {
        BundleManager.getInstance();
        BaseTransport.getInstance().start();
        TransferObjectProcessor.getInstance().start();
    }

    public static TL getInstance() {
        return tl;
    }

    public void stop() {
        TransferObjectProcessor.getInstance().stop();
        BaseTransport.getInstance().stop();
        BundleManager.getInstance().stop();
        UISystemNotifier.getInstance().stop();
    }

    public void registerMessageReceiver(IMessageReceiver receiver) {
        UISystemNotifier.getInstance().registerMessageReceiver(receiver);
    }

    /**
     * An empty list is ignored; the messages are marked pending before being split into bundles,
     * and each bundle is then registered.
     */
    public synchronized void sendPendingMessages(List<GlobalMessage> messages) {
        if (!messages.isEmpty()) {
            messages = OutgoingBundle.markAsPending(messages);
            List<OutgoingBundle> bundles = BundleManager.getInstance()
                            .createOutgoingBundles(messages);
            for (OutgoingBundle outgoingBundle : bundles) {
                BundleManager.getInstance().registerOutcomingBundle(
                                outgoingBundle);
            }
        }
    }

    /**
     * Scans every contact for one whose GUID equals the message destination; on the first match
     * the message is queued and true returned, otherwise nothing is queued and false is returned.
     */
    public synchronized boolean sendControlMessage(ControlMessage message) {
        Set<UserVO> users = ContactManager.getInstance().getAllUsers();
        for (UserVO user : users) {
            if (user.getGUID().equals(message.getDestination())) {
                BundleManager.enqueueMessage(message);
                return true;
            }
        }
        return false;
    }

    /**
     * Same bundling path as sendPendingMessages, for a single message that is not marked pending.
     */
    public synchronized void sendMessage(GlobalMessage message) {
        List<GlobalMessage> messages = new ArrayList<GlobalMessage>();
        messages.add(message);
        List<OutgoingBundle> bundles = BundleManager.getInstance()
                        .createOutgoingBundles(messages);
        for (OutgoingBundle outgoingBundle : bundles) {
            BundleManager.getInstance().registerOutcomingBundle(outgoingBundle);
        }
    }

    /**
     * Not synchronized: the notifier only hands the list to its executor, so these calls return at
     * once.
     */
    public void incomingMessages(List<GlobalMessage> list) {
        UISystemNotifier.getInstance().incomingMessages(list);
    }

    public void notSent(List<GlobalMessage> list) {
        UISystemNotifier.getInstance().notSent(list);
    }

    public void confirmed(List<GlobalMessage> list) {
        UISystemNotifier.getInstance().confirmed(list);
    }

}
