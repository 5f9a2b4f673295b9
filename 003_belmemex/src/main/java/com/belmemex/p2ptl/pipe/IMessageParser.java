package com.belmemex.p2ptl.pipe;

import net.jxta.endpoint.Message;

/**
 * The parser for peer specific type of <code>Message</code>.
 * This listener interface is used by <code>PipeServer</code>
 *
 * @see PipeServer
 */
public interface IMessageParser {

    /**
     * PipeServer calls this only for non-null messages that have at least one element.
     */
    void parse(Message msg);
}
