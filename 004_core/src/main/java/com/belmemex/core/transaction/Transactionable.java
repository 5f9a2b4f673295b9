package com.belmemex.core.transaction;

/**
 * <code>Transactionable</code> is a marker interface for transactional
 * components.
 */
public interface Transactionable {
}
