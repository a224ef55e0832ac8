/*
 * Tests Configurable's checked update. Every callback's onCheck must accept a new value before it
 * is stored. After that, each onChanged runs, and the SetCallback reports the key and the outcome.
 * The events list records each onChanged and result call in order, so the assertions check both
 * content and sequence. upTo(max) builds a ChangeCallback that accepts ints up to max.
 */
package com.zalmevik.configuration;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConfigurableTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Records "key true" or "key false" after each setValue that is given it.
     */
    private final SetCallback result = (key, ok) -> events.add(key + " " + ok);

    /** Accepts values up to max and records each change. */
    private ChangeCallback upTo(int max) {
        return new ChangeCallback() {
            @Override
            public boolean onCheck(String key, Object newValue) {
                // The cast assumes int values, as every test passes.
                return (int) newValue <= max;
            }

            @Override
            public void onChanged(String key, Object oldValue, Object newValue) {
                events.add(key + " " + oldValue + "->" + newValue);
            }
        };
    }

    @Test
    public void anyRefusalKeepsTheOldValueAndNotifiesNoOne() {
        Configurable configurable = new Configurable("a_pl");
        configurable.setValue(150);
        configurable.addCallback(upTo(500));
        configurable.addCallback(upTo(2000));

        // 1000 passes upTo(2000) but fails upTo(500); one refusal is enough, so 150 stays and no
        // onChanged runs.
        configurable.setValue(1000, result);

        assertEquals(150, configurable.getValue());
        assertEquals(List.of("a_pl false"), events);
    }

    @Test
    public void anAcceptedValueIsStoredAndEveryCallbackHearsOfItOnlyWhenItChanges() {
        Configurable configurable = new Configurable("a_pl");
        configurable.setValue(150);
        configurable.addCallback(upTo(2000));
        configurable.addCallback((key, oldValue, newValue) -> events.add("other " + newValue));

        configurable.setValue(300, result);
        // The same 300 again is accepted without onChanged, so only a second "a_pl true" is added.
        configurable.setValue(300, result);

        assertEquals(300, configurable.getValue());
        assertEquals(List.of("a_pl 150->300", "other 300", "a_pl true", "a_pl true"), events);
    }
}
