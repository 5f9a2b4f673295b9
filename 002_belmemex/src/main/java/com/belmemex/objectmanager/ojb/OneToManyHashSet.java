package com.belmemex.objectmanager.ojb;

import com.belmemex.models.base.AObjectVO;
import com.belmemex.objectmanager.OmRuntimeException;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.UnboundedFifoBuffer;
import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.PersistenceBrokerException;
import org.apache.ojb.broker.util.collections.ManageableHashSet;

/**
 * Special HashSet implementation that is used to
 * implement 1 to many mapping of iceberg value objects
 * 
 */
public class OneToManyHashSet extends ManageableHashSet {

	private static final long serialVersionUID = 7467517789731654602L;

    /** Buffer of collection new elements that will be stored after broker begins store.
     */
    private Buffer          addedElements;      // container of added elements

    /**
     * Synchronized wrapper, so each buffer operation is synchronized on its own; the
     * size/get/remove sequence in afterStore is not atomic as a whole.
     */
    public OneToManyHashSet() {
        // setup synchronized buffer
        addedElements = BufferUtils.synchronizedBuffer(new UnboundedFifoBuffer());
    }

    /**
     * This method is called by the OJB broker to trigger the
     * underlying manageable collection to take all necessary
     * action after an object has been stored.
     * @param brok broker that called
     */
    public void afterStore(PersistenceBroker brok) throws PersistenceBrokerException {
        // Drains in FIFO order and removes an element only after its store returns, so if store
        // throws, that element and later ones stay queued.
        while(addedElements.size() > 0) {
            brok.store(addedElements.get());
            addedElements.remove();
        }
    }

    /**
     * Add element that is an AObjectVO to collection.
     */
    public boolean add(Object o) {
        // Any element that is not an AObjectVO is rejected with OmRuntimeException before touching
        // the set.
        if (!(o instanceof AObjectVO)) {
            throw new OmRuntimeException("Only IcebergValueObject is applicable");
        }
        boolean res = super.add(o);
        // Queued only when newly added, so adding a duplicate does not store it twice.
        if (res) {
            addedElements.add(o);
        }
        return res;
    }

    /**
     * Remove the specified value from hashSet
     * @return <code>true</code> if removed successfully
     */
    public boolean remove(Object o) {
        if (!(o instanceof AObjectVO)) {
            throw new OmRuntimeException("Only IcebergValueObject is applicable");
        }
        boolean res = super.remove(o);
        if (res) {
            // Also drops the element from the pending buffer so an add followed by remove before
            // store does not persist it.
            addedElements.remove(o);
        }
        return res;
    }

}
