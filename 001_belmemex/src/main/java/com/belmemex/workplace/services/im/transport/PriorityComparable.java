/*
 * Base class holding the type, priority and sequence of a Prioritable, with plain accessors and a
 * natural order used to rank messages.
 */
package com.belmemex.workplace.services.im.transport;

import java.io.Serializable;

public abstract class PriorityComparable implements Prioritable, Serializable {

    protected MessageType type;
    protected int         priority;
    protected long        sequence;

    public long getSequence() {
        return sequence;
    }

    public int getPriority() {
        return priority;
    }

    public MessageType getType() {
        return type;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    /**
     * Orders by type ordinal, then priority, then sequence, all ascending, and returns only -1, 0
     * or 1; for equal types, priority 2 against 5 gives -1 without looking at sequence.
     */
    @Override
    public int compareTo(Prioritable o) {
        if (getType().ordinal() == o.getType().ordinal()) {
            if (getPriority() == o.getPriority()) {
                return Integer
                                .signum((int) (getSequence() - o.getSequence()));
            } else {
                return Integer.signum(getPriority() - o.getPriority());
            }
        } else {
            return Integer.signum(getType().ordinal() - o.getType().ordinal());
        }
    }
}
