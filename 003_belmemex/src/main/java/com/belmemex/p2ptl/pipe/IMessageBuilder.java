package com.belmemex.p2ptl.pipe;

import net.jxta.endpoint.Message;

/**
 * The builder for peer specific type of <code>Message</code>.
 *
 */
public interface IMessageBuilder {

    /**
     * Fills the empty message that PipeClient creates for each send.
     */
    void build(Message msg);
}
