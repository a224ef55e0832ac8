// Stand-in for the maker's WebRTC fork (org.webrtc): plain behaviour, no media coding. See README "Stand-ins".
package org.webrtc;

/** Types shared by the renderers. */
public class RendererCommon {
    /** Draws frames in GL. */
    public interface GlDrawer {
    }

    /** Renderer events. */
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    /** Keeps the scaling type a view lays its frames out with. */
    public static class VideoLayoutMeasure {
        private ScalingType scalingType = ScalingType.SCALE_ASPECT_FIT;

        public VideoLayoutMeasure() {
        }

        public void setScalingType(ScalingType scalingType) {
            this.scalingType = scalingType;
        }
    }
}
