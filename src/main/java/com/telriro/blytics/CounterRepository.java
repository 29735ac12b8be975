/*
 * Provides counter operations on top of an abstract store that subclasses fill in with lookup by
 * event and counter name and with persistence. Increment and reset read the stored copy, or create
 * a fresh one with the caller's scope, then change it and store it. They then copy the resulting
 * value back onto the caller's object and return that object.
 */
package com.telriro.blytics;

import com.telriro.blytics.model.Counter;

abstract public class CounterRepository {
    abstract public void storeCounter(Counter counter);

    abstract public Counter getCounter(String eventName, String counterName);

    public Counter getCounter(Counter counter) {
        return getCounter(counter.getEventName(), counter.getName());
    }

    public boolean hasCounter(Counter counter) {
        return getCounter(counter) != null;
    }

    public Counter incrementCounter(Counter counter) {
        Counter localCounter = getCounter(counter);
        if (localCounter == null) {
            localCounter = new Counter(counter.getEventName(), counter.getName(), counter.getScope());
        }
        localCounter.increment();
        storeCounter(localCounter);

        // Only the value is copied back, so the caller's other fields stay as they were passed in.
        counter.setValue(localCounter.getValue());
        return counter;
    }

    public Counter incrementCounter(String eventName, String counterName, int scope) {
        // incrementCounter(Counter) repeats this lookup, so the given scope matters only when no
        // counter is stored yet.
        Counter counter = getCounter(eventName, counterName);
        if (counter == null) {
            counter = new Counter(eventName, counterName, scope);
        }
        return incrementCounter(counter);
    }

    public Counter resetCounter(Counter counter) {
        Counter localCounter = getCounter(counter);
        if (localCounter == null) {
            localCounter = new Counter(counter.getEventName(), counter.getName(), counter.getScope());
        }
        localCounter.setValue(0);
        storeCounter(localCounter);

        counter.setValue(localCounter.getValue());
        return counter;
    }
}
