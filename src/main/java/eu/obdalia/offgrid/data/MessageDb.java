/*
 * Queue of messages waiting to be shown, safe to use from several threads. Each add posts the
 * current time to a LiveData so an observer can read the head with getFirst and remove it once
 * handled. remove and clear post nothing.
 */
package eu.obdalia.offgrid.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageDb {
    private MutableLiveData<Long> messagesUpdated = new MutableLiveData<>();
    private ConcurrentLinkedQueue<Message> messageQueue;

    public MessageDb() {
        messageQueue = new ConcurrentLinkedQueue<>();
    }

    public LiveData<Long> getUpdated() {
        return messagesUpdated;
    }

    public void add(Message m) {
        messageQueue.add(m);
        // postValue works from any thread; the timestamp only signals that something changed.
        messagesUpdated.postValue(System.currentTimeMillis());
    }

    public void addUniqueTypeAndExtraInt(Message m) {
        // Check if a message with the same type and extra int is already in the queue
        for (Message queued : messageQueue) {
            // Messages with no int argument all share MIN_VALUE, so a second message of the same
            // type without one is dropped.
            if (queued.type == m.type && queued.extraInt == m.extraInt) {
                return;
            }
        }
        add(m);
    }

    public Message getFirst() {
        // peek leaves the message queued and gives null when empty; the caller must call remove
        // itself.
        return messageQueue.peek();
    }

    public void remove(Message m) {
        messageQueue.remove(m);
    }

    public void clear() { messageQueue.clear(); }
}
