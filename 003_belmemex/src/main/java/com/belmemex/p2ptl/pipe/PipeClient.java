/*
 * Sends messages to a PipeServer's pipe. The constructor discovers the server's pipe advertisement
 * by the same hashed name PipeServer publishes, then opens an output pipe to it. Each send()
 * creates an empty message, lets the caller's builder fill it and writes it to the pipe;
 * destruct() closes the pipe, and the finalizer calls it if nobody else did.
 */
package com.belmemex.p2ptl.pipe;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.discovery.DiscoveryUtils;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;

import net.jxta.discovery.DiscoveryService;
import net.jxta.endpoint.Message;
import net.jxta.pipe.OutputPipe;
import net.jxta.protocol.PipeAdvertisement;

/**
 * A pipe client sending messages, built by an <code>IMessageBuilder</code>,
 * to a <code>PipeServer</code>.
 *
 * @see PipeServer
 */
public final class PipeClient implements IDestructive {

    private OutputPipe outPipe = null;
    private IMessageBuilder builder = null;
    /**
     * Milliseconds passed to createOutputPipe, so opening the output pipe waits up to one minute.
     */
    private static final int TIMEOUT = 60 * 1000;

    public PipeClient(IDomain domain, String pipeName, IMessageBuilder builder)
            throws IOException, InterruptedException {
        TLErrMessage.throwNullPointerException(domain);
        TLErrMessage.throwNullPointerException(pipeName);
        TLErrMessage.throwNullPointerException(builder);

        this.builder = builder;
        PipeAdvertisement pipeAdv = null;

        // Searches by advertisement Name through buildServerName, so the client looks for the
        // exact name the server derived from the same pipe name and peer group.
        pipeAdv = (PipeAdvertisement) DiscoveryUtils.discover(domain,
                DiscoveryService.ADV, "Name",
                PipeServer.buildServerName(domain, pipeName),
                5);
        if (pipeAdv == null) {
            // A failed discovery surfaces as a socket-timeout RuntimeException, and no output pipe
            // is created.
            TLErrMessage.throwRuntimeException(TLErrMessage.SOCKET_TIMEOUT);
        }

        outPipe = domain.getPeerGroup().getPipeService().createOutputPipe(
                pipeAdv, TIMEOUT);
    }

    /**
     * Synchronized so concurrent callers never interleave building and sending; any failure is
     * logged and rethrown to the caller.
     */
    public synchronized void send() throws Exception {
        try {
            Message msg = new Message();
            builder.build(msg);

            outPipe.send(msg);
            Logger.trace(this, "Message has sent");
        } catch (Exception ex) {
            Logger.error(this, ex);
            throw ex;
        }
    }

    public void destruct() {
        if (outPipe != null) {
            Logger.trace(this, "Destruct output pipe: " + outPipe);
            outPipe.close();
            outPipe = null;
        }
    }

    @Override
    protected void finalize() {
        if (outPipe != null) {
            Logger.warning(this, "Finalizer's called before destruct(), "
                    + "FIXIT of " + this);
        }
        destruct();
    }
}
