/*
 * Screen states whose ids are distinct powers of two, except Default, which is zero.
 */
package com.zalmevik.hirtc.android.kit;

public enum  ScreenEvent {
    Default(0),
    Minimized(1),
    Recovery(2),
    Pause(4),
    Covered(8);

    private final int id;
    ScreenEvent(int id){
        this.id = id;
    }
    public int getId(){
        return id;
    }
}
