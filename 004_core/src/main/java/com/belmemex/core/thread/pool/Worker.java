package com.belmemex.core.thread.pool;

/**
 * Implemented by adapters. The pool creates one per thread through newInstance(), so an accessible
 * no-argument constructor is needed, and it reuses that instance for every item the thread runs.
 * The priority constants equal java.lang.Thread's 1, 5 and 10.
 */
public interface Worker {

    /**
     * Constant that specifies that an asynch action will be run
     * in the highest possible priority.
     */
    public static final int MAX_PRIORITY = 10;
    /**
     * Constant that specifies that an asynch action will be run
     * in the normal priority.
     */
    public static final int NORMAL_PRIORITY = 5;
    /**
     * Constant that specifies that an asynch action will be run
     * in the lowest possible priority.
     */
    public static final int MIN_PRIORITY = 1;

    /**
     * Will be run in the "NOT swing" Thread.
     * First method to be run, when the Worker is used in
     * an Thread
     *
     * @param data   data for working
     * @param worker the <code>Worker</code> who tells use what to do
     * @param thread the <code>Thread</code> in which we are standing in
     */
    public void run(Object data, Worker worker, Thread thread);


    /**
     * Sets the Priority of the Worker
     *
     * @param priority the priority to set
     */
    public void setPriority(int priority);

    /**
     * Gets the Priority of the Worker
     *
     * @return priority the priority
     */
    public int getPriority();

}
