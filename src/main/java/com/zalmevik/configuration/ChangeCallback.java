package com.zalmevik.configuration;

/**
 * Registered per key with HiCloudConfiguration.addConfigurationCallback. onCheck vets a new value
 * before it is stored (false refuses it); onChanged follows once the value has changed.
 */
public interface ChangeCallback {
    default boolean onCheck(String key, Object newValue) {
        return true;
    }

    void onChanged(String key, Object oldValue, Object newValue);
}
