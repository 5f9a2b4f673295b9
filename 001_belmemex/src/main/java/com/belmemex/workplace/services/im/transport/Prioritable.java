/*
 * Contract for messages that carry a type, an integer priority and a long sequence, and that
 * compare against one another by them.
 */
package com.belmemex.workplace.services.im.transport;

public interface Prioritable extends Comparable<Prioritable> {

    public abstract void setType(MessageType type);

    public abstract MessageType getType();

    public abstract void setPriority(int priority);

    public abstract int getPriority();

    public abstract void setSequence(long sequence);

    public abstract long getSequence();

}
