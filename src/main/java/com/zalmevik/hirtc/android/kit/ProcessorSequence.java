/*
 * Sequence numbers that order processor stages; Manager, zero, marks the ring's head.
 */
package com.zalmevik.hirtc.android.kit;

public @interface ProcessorSequence {
    int Manager = 0;
    int Effect = 1;
    int WaterMark = 2;

}
