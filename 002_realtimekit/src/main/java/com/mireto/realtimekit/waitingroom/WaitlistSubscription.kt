package com.mireto.realtimekit.waitingroom

/**
 * Base class for subscribing to specific waiting request events
 */
public abstract class WaitlistSubscription {
    /**
     * Holds at most one subscriber; a second subscribe is refused until the current one
     * unsubscribes.
     */
    protected var subscriber: WaitlistSubscriber? = null

    /**
     * Subscribing to waiting request events
     *
     * @return successful subscription
     */
    public open fun subscribe(subscriber: WaitlistSubscriber): Boolean {
        // First subscriber wins: returns false without replacing an existing subscriber.
        if (this.subscriber == null) {
            this.subscriber = subscriber
            return true;
        }
        return false;
    }

    /**
     * Unsubscribing from waiting request events
     *
     * @return successful unsubscription
     */
    public open fun unsubscribe(subscriber: WaitlistSubscriber): Boolean {
        // Only the current subscriber can clear the slot; any other instance leaves it untouched
        // and gets false.
        if (this.subscriber == subscriber) {
            this.subscriber = null
            return true;
        }
        return false;
    }

    /**
     * Waitlist subscription interface.
     */
    public interface WaitlistSubscriber {
        /**
         * called if the waiting request is accepted by the Admin
         */
        public fun onWaitingRequestAccepted()

        /**
         * called if the waiting request is rejected by the Admin
         */
        public fun onWaitingRequestRejected()
    }

}
