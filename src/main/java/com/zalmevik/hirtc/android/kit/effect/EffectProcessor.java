/*
 * Video pipeline stage that applies beauty, matting and virtual-background effects through an
 * EffectHandler. Each processFrame call first sets up the handler and the GL resources at the
 * frame's rotated size. It then tears them down if the handler reports itself disabled. Otherwise
 * it draws the frame into an RGBA framebuffer, hands that texture to the handler and reads the
 * returned texture back as an I420 frame. The sdkInitialized state gates the whole path. Failed
 * blocks further set-up attempts until destroy() puts the state back to Uninitialized. The GL
 * calls need a current GL context on the calling thread.
 */
package com.zalmevik.hirtc.android.kit.effect;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;

import com.zalmevik.effect.EffectRenderHelper;
import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.PipedVideoProcessor;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCEventHandler;

import org.webrtc.GlRectDrawer;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.YuvConverter;

public class EffectProcessor extends PipedVideoProcessor {
    private static final String TAG = "EffectProcessor";
    /**
     * Failed stops a set-up that failed from being retried on every frame. Only destroy() resets
     * the state.
     */
    private InitialResult sdkInitialized = InitialResult.Uninitialized;
    private VideoFrameDrawer frameDrawer;
    private GlRectDrawer rectDrawer;
    private YuvConverter yuvConverter;
    private GlTextureFrameBuffer workingBuffer;
    private final EffectHandler effectHandler;
    private EffectCallback callback;
    /**
     * Holds the last rotated size seen by initEffectSDK and is compared against each new frame to
     * detect a change in resolution.
     */
    private int frameWidth;
    private int frameHeight;

    private enum InitialResult {
        Uninitialized,
        Success,
        Failed,
    }

    /**
     * 构造方法
     */
    public EffectProcessor() {
        super(false);
        effectHandler = new EffectRenderHelper();
    }

    @Override
    public int getSequence() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processStart() {
    }

    /***
     * 设置美颜license文件路径
     * @param licensePath 美颜license文件路径
     */
    public void setLicensePath(String licensePath) {
        effectHandler.setLicensePath(licensePath);
    }

    /***
     * 设置肖像分割算法是否生效
     * @param portrait 开关
     */
    public void setPortraitMattingOn(boolean portrait) {
        effectHandler.setPortraitMattingOn(portrait);
    }

    /***
     * 设置关键点检测算法是否生效
     * @param faceDetect 开关
     */
    public void setFaceDetectEnable(boolean faceDetect) {
        effectHandler.setFaceDetectEnable(faceDetect);
    }

    /***
     * 设置检测关键点回调
     * @param callback 关键点信息
     * @param frequency 监听频率。 如：每隔帧数取出检测到人脸
     */
    public void setPortraitFaceCallback(HiCloudRTCEventHandler.IHiCloudRTCPortraitFaceCallback callback, int frequency) {
        // A null callback is passed through as null, because a method reference on a null receiver
        // would throw NullPointerException.
        if (callback != null)
            effectHandler.setPortraitFaceCallback(callback::onPortraitFace, frequency);
        else
            effectHandler.setPortraitFaceCallback(null, frequency);
    }

    /***
     * 设置虚拟背景位图
     * @param virtualBack 虚拟背景资源
     */
    public void setVirtualBackground(Bitmap virtualBack) {
        effectHandler.setVirtualBackground(virtualBack);
    }

    public void setEffectCallback(EffectCallback callback) {
        this.callback = callback;
    }

    /***
     * 美颜初始化是否完成
     * @return 返回值
     */
    public boolean isEnabled() {
        return effectHandler.isEnabled();
    }

    /**
     * Maps the status to the handler's integers: OPEN gives 1, UPDATE gives 2, and CLOSE gives 0.
     */
    private int convertStatus(HiCloudRTCBase.VideoEffectStatus status) {
        switch (status) {
            case OPEN:
                return 1;
            case UPDATE:
                return 2;
            default:
                return 0;
        }
    }

    /***
     * 设置美颜
     * @param type 美颜类型
     * @param status 美颜状态
     * @param beautyValue 美颜值
     */
    public void setFaceBeauty(HiCloudRTCBase.VideoEffectType type, HiCloudRTCBase.VideoEffectStatus status, float beautyValue) {
        // A null type throws here, and a null status throws in convertStatus's switch.
        HiCloudLog.d(TAG, "setFaceBeauty:[" + type.name() + "," + status + "," + beautyValue + "]");
        // The handler receives the enum constant name as its type string, for example
        // FACE_BEAUTY_SMOOTH.
        effectHandler.setFaceBeauty(type.name(), convertStatus(status), beautyValue);
    }

    /**
     * Runs on every frame. Example: after a successful set-up at 1280x720, a 720x1280 frame marks
     * the size as changed. It then calls onCameraChanged and resizes workingBuffer. A frame of the
     * same size returns with no work.
     */
    private void initEffectSDK(int frameWidth, int frameHeight) {
        if (!isEnabled() || sdkInitialized == InitialResult.Failed) {
            return;
        }

        // The size is stored even on the first attempt, so later frames compare against it.
        boolean changed = (frameWidth != this.frameWidth || frameHeight != this.frameHeight);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        if (sdkInitialized == InitialResult.Success) {
            if (changed) {
                HiCloudLog.d(TAG, "frame resolution changed to:" + frameWidth + "x" + frameHeight);
                onCameraChanged();
                if (workingBuffer != null) {
                    workingBuffer.setSize(frameWidth, frameHeight);
                }
            }
            return;
        }

        HiCloudLog.d(TAG, "initEffectSDK");
        boolean initEffectSDK = initEffectSDKModule(frameWidth, frameHeight);
        // GL resources are created only after the handler has started. On failure the state
        // becomes Failed and no surface exists.
        if (initEffectSDK) {
            initSurface(frameWidth, frameHeight);
            sdkInitialized = InitialResult.Success;
        } else {
            sdkInitialized = InitialResult.Failed;
        }
        // Fires once per attempt. Frames that arrive later without a change in size do not fire it
        // again.
        if (callback != null) {
            callback.onStatus(initEffectSDK);
        }
        HiCloudLog.d(TAG, "initEffectSDK done");
    }

    private void destroyEffectSDK(boolean forceRelease) {
        // processStop forces teardown. processFrame passes false, so teardown then happens only
        // while the handler reports itself disabled.
        if (forceRelease || !isEnabled()) {
            destroy();
        }
    }

    private void destroy() {
        // Nothing has been set up, so repeated calls return at once.
        if (sdkInitialized == InitialResult.Uninitialized) {
            return;
        }

        HiCloudLog.d(TAG, "destroy");
        destroyEffectSDK();
        releaseSurface();
        // This also clears Failed, which lets a later enabled frame try set-up again.
        sdkInitialized = InitialResult.Uninitialized;
        HiCloudLog.d(TAG, "destroy finish");
    }

    /***
     * 初始化美颜功能，初始化美颜资源
     * @param width 宽
     * @param height 高
     * @return true: 初始化完成，返回false：初始化失败
     */
    public boolean initEffectSDKModule(int width, int height) {
        return effectHandler.initEffectSDK(width, height);
    }

    /***
     * 反初始化美颜功能，反初始化美颜资源
     */
    public void destroyEffectSDK() {
        effectHandler.destroyEffectSDK();
    }

    /***
     * camera摄像头切换时调用
     */
    public void onCameraChanged() {
        effectHandler.onFrameChanged();
    }

    //-------------------内部实现---------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void processStop() {
        // Tears down whatever the handler's enabled state is.
        destroyEffectSDK(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Disposes only the handler. The GL resources are freed through processStop or
        // releaseSurface.
        effectHandler.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VideoFrame processFrame(VideoFrame frame) {
        // When the handler is disabled, the set-up returns early and destroyEffectSDK(false) then
        // releases anything still set up.
        initEffectSDK(frame.getRotatedWidth(), frame.getRotatedHeight());
        destroyEffectSDK(false);
        if (sdkInitialized != InitialResult.Success || !isEnabled()) {
            return frame;
        }

        return processEffect(frame);
    }

    private VideoFrame processEffect(VideoFrame frame) {
        // Builds a vertical flip about the texture centre. Composed, y becomes 1 - y, so 0.25 maps
        // to 0.75. The same matrix is also given to the output buffer.
        Matrix textureMatrix = new Matrix();
        textureMatrix.preTranslate(0.5f, 0.5f);
        textureMatrix.preScale(1f, -1f); // I420-frames are upside down. The image needs to be flipped vertically.
        textureMatrix.preTranslate(-0.5f, -0.5f);

        // Draws the frame into the working framebuffer's texture. It then binds the default
        // framebuffer again so that later drawing is not redirected there.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, workingBuffer.getFrameBufferId());
        frameDrawer.drawFrame(frame, rectDrawer, textureMatrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // The handler reads workingBuffer's texture at the rotated size, with rotateMatrix set to
        // false.
        EffectResult result = effectHandler.processFrame(frame.getRotatedWidth(), frame.getRotatedHeight(), frame.getTimestampNs(), workingBuffer.getTextureId(), false);
        if (result != null) {
            // Wraps the handler's output texture with an empty release action, so the wrapper
            // never frees that texture. The final argument carries isMatting as 1 or 0.
            VideoFrame.TextureBuffer buffer = new TextureBufferImpl(frame.getRotatedWidth(), frame.getRotatedHeight(), VideoFrame.TextureBuffer.Type.RGB, result.outputTexture, textureMatrix, new Handler(), yuvConverter, () -> {
            }, result.isMatting ? 1 : 0);
            // Reads the texture back to I420 through yuvConverter. The content was already drawn
            // at the rotated size, so the new frame uses rotation 0.
            VideoFrame.I420Buffer i420Buffer = buffer.toI420();
            return new VideoFrame(i420Buffer, 0, frame.getTimestampNs());
        } else {
            return frame;
        }
    }

    /**
     * Called only after the handler has started. It allocates the RGBA framebuffer at the frame
     * size and the drawers and converter that processEffect uses.
     */
    private void initSurface(int width, int height) {
        HiCloudLog.d(TAG, "initSurface:" + width + "x" + height);

        workingBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
        workingBuffer.setSize(width, height);
        HiCloudLog.d(TAG, "initSurface:" + width + "x" + height + "," + workingBuffer.getFrameBufferId() + "-" + workingBuffer.getTextureId());

        frameDrawer = new VideoFrameDrawer();
        rectDrawer = new GlRectDrawer();
        yuvConverter = new YuvConverter();
    }

    /***
     * 释放渲染数据
     */
    public void releaseSurface() {
        // Each resource is null-checked and then set to null. A second call, or a call before
        // initSurface, therefore only logs.
        HiCloudLog.d(TAG, "releaseSurface");
        if (workingBuffer != null) {
            workingBuffer.release();
            workingBuffer = null;
        }
        if (frameDrawer != null) {
            frameDrawer.release();
            frameDrawer = null;
        }
        if (rectDrawer != null) {
            rectDrawer.release();
            rectDrawer = null;
        }
        if (yuvConverter != null) {
            yuvConverter.release();
            yuvConverter = null;
        }
        HiCloudLog.d(TAG, "releaseSurface done");
    }
}
