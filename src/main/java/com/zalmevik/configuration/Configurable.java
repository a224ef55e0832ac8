package com.zalmevik.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One configuration key: its value and the callbacks registered for it. HiCloudConfiguration
 * calls it under its list lock.
 */
class Configurable {
    private final String key;
    private final List<ChangeCallback> callbacks = new ArrayList<>();
    private Object value;

    Configurable(String key) {
        this.key = key;
    }

    boolean keyEquals(String key) {
        return this.key.equals(key);
    }

    void addCallback(ChangeCallback callback) {
        callbacks.add(callback);
    }

    void clear() {
        callbacks.clear();
    }

    Object getValue() {
        return value;
    }

    /**
     * Stores a default without asking or notifying anyone.
     */
    void setValue(Object value) {
        this.value = value;
    }

    /**
     * Every callback is asked; one refusal keeps the old value. Otherwise the value is stored and,
     * if it differs, every callback hears of the change. Values arrive as the caller gave them
     * (a String from the plug-in, org.json values from setParameters) and callbacks cast them, so
     * a callback that throws counts as a refusal too. The result reaches setCallback, if any.
     */
    void setValue(Object value, SetCallback setCallback) {
        Object old = this.value;
        boolean accepted = true;
        try {
            for (ChangeCallback callback : callbacks) {
                accepted &= callback.onCheck(key, value);
            }
            if (accepted) {
                this.value = value;
                if (!Objects.deepEquals(old, value)) {
                    for (ChangeCallback callback : callbacks) {
                        callback.onChanged(key, old, value);
                    }
                }
            }
        } catch (RuntimeException e) {
            this.value = old;
            accepted = false;
        }
        if (setCallback != null) {
            setCallback.onSetResult(key, accepted);
        }
    }
}
