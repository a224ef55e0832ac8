/*
 * Stand-in for the screen as a device, seen through a virtual display. Robolectric's display manager creates
 * virtual displays but nothing ever draws into them. This shadow composes the screen, which stays still, into the
 * surface a virtual display is created with: one blank picture on the SurfaceTexture behind it, as the compositor
 * draws a mirrored display once and again only when the screen changes.
 */
package com.zalmevik.stub.nativelib;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {
    @RealObject
    private VirtualDisplay virtualDisplay;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token,
                                   Surface surface) {
        Shadow.invokeConstructor(VirtualDisplay.class, virtualDisplay,
                ClassParameter.from(DisplayManagerGlobal.class, global), ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, token), ClassParameter.from(Surface.class, surface));
        if (surface != null && ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture() != null) {
            ShadowHardwareCamera.newPicture(((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture());
        }
    }
}
