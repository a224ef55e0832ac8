/*
 * Keeps one shared list of runtime configuration entries, each a Configurable keyed by a string,
 * and turns some of them into video capture and encoding settings. The set of valid keys is found
 * by reflection over the public static final String fields of HiCloudConfigurationKey. load()
 * creates a default entry for each key. load(InputStream) does the same and then applies values
 * from a JSON document, but only when its manufacturer and model match the device. setParameter
 * and setParameters change values later: they update an existing entry, or create one only for a
 * known key. Typed getters read values back and fall back to a neutral value on a type mismatch,
 * and every access to the entry list synchronizes on the list.
 */
package com.zalmevik.configuration;

import android.text.TextUtils;

import com.zalmevik.hirtc.android.kit.HiCloudLog;
import com.zalmevik.hirtc.android.kit.VideoEncodingParameter;
import com.zalmevik.hirtc.android.kit.VideoSpatialParameter;
import com.zalmevik.hirtc.android.kit.engine.HiCloudRTCBase;
import com.zalmevik.utils.PropertyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton with a private constructor, obtained through sharedInstance(). It starts
 * with no entries until load() or load(InputStream) fills them.
 */
public class HiCloudConfiguration {
    /**
     * Created lazily by sharedInstance() and set back to null by destroyInstance(), both under the
     * class lock.
     */
    private static HiCloudConfiguration configuration;
    private static final String TAG = "HiCloudConfiguration";

    /**
     * This value fills the sixth slot of each default encoding array below.
     * parseVideoEncodingLayerParameter rejects an array in which more than one layer has 1 in that
     * slot, so each single-layer default passes.
     */
    public static final int DEFAULT_ENCODER_TYPE = 1;
    public static final int DEFAULT_CAMERA_WIDTH = 1280;
    public static final int DEFAULT_CAMERA_HEIGHT = 720;
    public static final int DEFAULT_CAMERA_FRAME_RATE = 15;
    public static final int DEFAULT_CAMERA_MIN_BITRATE = 500000;
    public static final int DEFAULT_CAMERA_MAX_BITRATE = 1100000;

    public static final int DEFAULT_SCREEN_WIDTH = 1920;
    public static final int DEFAULT_SCREEN_HEIGHT = 1080;
    public static final int DEFAULT_SCREEN_FRAME_RATE = 15;
    public static final int DEFAULT_SCREEN_MIN_BITRATE = 700000;
    public static final int DEFAULT_SCREEN_MAX_BITRATE = 2000000;

    /**
     * Callback for traverseKey; returning true stops the traversal at the current key.
     */
    private interface KeyVisitor {
        boolean onKey(String key);
    }

    /**
     * Lookups walk this list in order and stop at the first entry whose key matches, so the
     * earliest entry added for a key is the one read and written.
     */
    private final List<Configurable> configurables = new ArrayList<>();

    /**
     * The class-level lock makes concurrent first calls create a single instance. The instance
     * comes back empty unless load() has already run on it.
     */
    public static HiCloudConfiguration sharedInstance() {
        synchronized (HiCloudConfiguration.class) {
            if (configuration == null) {
                configuration = new HiCloudConfiguration();
            }
            return configuration;
        }
    }

    /**
     * Clears every entry before dropping the reference, so the next sharedInstance() returns a
     * fresh, empty object that needs loading again.
     */
    public static void destroyInstance() {
        synchronized (HiCloudConfiguration.class) {
            if (configuration != null) {
                configuration.clear();
                configuration = null;
            }
        }
    }

    /**
     * Uses find(), so the pattern may appear anywhere inside the text: "1280x720@15fps" yields
     * width 1280, height 720 and fps 15. Returns null for null input, a non-matching string, any
     * zero value, or a number too large for int, which raises the caught NumberFormatException.
     */
    public static VideoSpatialParameter parseCaptureParameter(String captureParameters) {
        VideoSpatialParameter spatialParameter = null;
        if (captureParameters == null) {
            HiCloudLog.w(TAG, "capture setting is null");
            return null;
        }

        try {
            // The character class [x|X] accepts 'x', 'X' or '|' between width and height.
            Pattern pattern = Pattern.compile("(\\d+)[x|X](\\d+)@(\\d+)fps");
            Matcher matcher = pattern.matcher(captureParameters);
            if (matcher.find()) {
                int width = Integer.parseInt(matcher.group(1));
                int height = Integer.parseInt(matcher.group(2));
                int fps = Integer.parseInt(matcher.group(3));
                // Zero values still reach the debug log below, but the result stays null.
                if (width > 0 && height > 0 && fps > 0) {
                    spatialParameter = new VideoSpatialParameter();
                    spatialParameter.width = width;
                    spatialParameter.height = height;
                    spatialParameter.fps = fps;
                }
                HiCloudLog.d(TAG, "capture size:" + width + "x" + height + "@" + fps);
            } else {
                HiCloudLog.w(TAG, "wrong capture setting format, please use string like this: 1280x720@15fps");
            }
        } catch (NumberFormatException e) {
            HiCloudLog.w(TAG, "wrong capture resolution setting");
        }

        return spatialParameter;
    }

    /**
     * 分层输出时，不同分层parameter 标签不一致，通过标签获取对应parameter
     * @param tag parameter 的标签
     * @param captureParameters 所有采集参数
     * @return 对应标签的参数
     */
    public static VideoSpatialParameter parseCaptureParameter(String tag, Map<String, String> captureParameters) {
        VideoSpatialParameter spatialParameter = null;
        // A tag that is absent from the map also ends with null, because spatialParameter is left
        // unset.
        if (tag == null || captureParameters == null || captureParameters.isEmpty()) {
            HiCloudLog.e(TAG, "parseCaptureParameter, tag is null or encoding para is null or empty, tag:" + tag);
            return null;
        }

        if (captureParameters.containsKey(tag)) {
            spatialParameter = parseCaptureParameter(captureParameters.get(tag));
        }

        HiCloudLog.d(TAG, "parseCaptureParameter tag: " + tag + ", captureParameters:" + spatialParameter);
        return spatialParameter;
    }

    /**
     * Reads a flat array in groups of six: width, height, fps, minBitrate, maxBitrate,
     * encoderType. For example, {1280,720,15,500000,1100000,1} gives one layer. The method never
     * returns null; a null array, a length that is not a multiple of six, or more than one layer
     * with type 1 all give an empty list.
     */
    public static List<VideoEncodingParameter> parseVideoEncodingLayerParameter(int[] encodingParameter) {
        List<VideoEncodingParameter> encodingLayerParametersList = new ArrayList<>();
        if (encodingParameter == null) {
           return encodingLayerParametersList;
        }

        int hwCount = 0;
        // An empty array passes this check and yields an empty list.
        if (encodingParameter.length % 6 == 0) {
            for (int i = 0; i < encodingParameter.length; i++) {
                // Index 5 of each group is the encoder type slot, so this counts layers whose type
                // equals 1.
                if (i % 6 == 5) {
                    if (encodingParameter[i] == 1) {
                        hwCount++;
                    }
                }
            }
            if (hwCount > 1) {
                HiCloudLog.w(TAG, "wrong encoding para, too many hw encoder setting:" + hwCount);
                return encodingLayerParametersList;
            }
        } else {
            HiCloudLog.w(TAG, "wrong encoding para size:" + encodingParameter.length + ", not multiple of 6");
            return encodingLayerParametersList;
        }

        for (int j = 0; j < encodingParameter.length; j += 6) {
            boolean valid = true;
            // Only the first five values of a group must be positive; the type slot may be zero or
            // negative.
            for (int i = 0; i < 5; i++) {
                if (encodingParameter[i+j] <= 0) {
                    HiCloudLog.w(TAG, "encoding para error:" + encodingParameter[i+j] + " index:" + (j+i));
                    valid = false;
                    break;
                }
            }
            // layers with a non-positive value are skipped
            if (!valid) {
                continue;
            }

            VideoEncodingParameter encodingParameters = VideoEncodingParameter.builder();
            encodingParameters.videoParameter.width = encodingParameter[j];
            encodingParameters.videoParameter.height = encodingParameter[j + 1];
            encodingParameters.videoParameter.fps = encodingParameter[j + 2];
            encodingParameters.minBitrate = encodingParameter[j + 3];
            encodingParameters.maxBitrate = encodingParameter[j + 4];
            encodingParameters.encoderType = encodingParameter[j + 5];
            HiCloudLog.d(TAG, "encoding para " + encodingParameters.videoParameter.width + "x"
                    + encodingParameters.videoParameter.height + "@" + encodingParameters.videoParameter.fps + "("
                    + encodingParameters.minBitrate + ":" + encodingParameters.maxBitrate + ")-"
                    + encodingParameters.encoderType);
            encodingLayerParametersList.add(encodingParameters);
        }

        return encodingLayerParametersList;
    }

    /**
     * Private so the only instance comes from sharedInstance().
     */
    private HiCloudConfiguration() {
    }

    /**
     * needCheck is true, so duplicate key values are logged. setDefault returns false, so every
     * key gets a default entry.
     */
    public void load() {
        traverseKey(true, this::setDefault);
    }

    /**
     * Does not need load() first. With isInit true, parseItemAndSet creates each default entry and
     * then overlays the JSON value. Throws JSONException if the text is not a JSON object or lacks
     * manufacturer or model.
     */
    public void load(InputStream is) throws IOException, JSONException {
        StringBuilder outString = new StringBuilder();
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        // readLine drops line terminators, so the lines are joined directly; JSON does not depend
        // on those newlines.
        while ((line = reader.readLine()) != null) {
            outString.append(line);
        }
        // Closing the BufferedReader also closes the wrapped InputStream that the caller passed
        // in.
        reader.close();

        parseAndSetDefault(outString.toString());
    }

    /**
     * Attaches the callback only to the first entry for the key. If no entry exists yet, for
     * example before load(), the callback is dropped without notice.
     */
    public void addConfigurationCallback(String key, ChangeCallback changeCallback) {
        synchronized (configurables) {
            for (Configurable configurable : configurables) {
                if (configurable.keyEquals(key)) {
                    configurable.addCallback(changeCallback);
                    break;
                }
            }
        }
    }

    /**
     * Each entry is cleared before the list is emptied, so entries still held elsewhere are reset
     * too.
     */
    private void clear() {
        synchronized (configurables) {
            for (Configurable configurable : configurables) {
                configurable.clear();
            }

            configurables.clear();
        }
    }

    /**
     * Each known key present in the JSON object goes through setParameter with the same callback;
     * JSON keys not declared in HiCloudConfigurationKey are ignored. A parse failure reports the
     * whole input string as failed.
     */
    public void setParameters(String parameters, SetCallback setCallback) {
        try {
            JSONObject jsonObject = new JSONObject(parameters);
            // isInit is false, so existing entries are updated in place and no defaults are
            // re-created.
            traverseAndSet(jsonObject, false, setCallback);
        } catch (JSONException e) {
            HiCloudLog.w(TAG, "setParameter exception:" + e + ",parameters:" + parameters);
            if (setCallback != null) {
                setCallback.onSetResult(parameters, false);
            }
        }
    }

    /**
     * Updates the first matching entry if one exists. Otherwise it creates a new entry only when
     * the key matches a declared key constant. An unknown key changes nothing and never invokes
     * setCallback.
     */
    public void setParameter(String key, Object value, SetCallback setCallback) {
        HiCloudLog.d(TAG, "setParameter:" + key + "->" + value);
        synchronized (configurables) {
            for (Configurable configurable : configurables) {
                if (configurable.keyEquals(key)) {
                    configurable.setValue(value, setCallback);
                    return;
                }
            }

            // needCheck is false, which skips the duplicate scan. The visitor returns true on a
            // match, so at most one entry is created. The reflection runs while the list lock is
            // held.
            traverseKey(false, key1 -> {
                if (key1.equals(key)) {
                    Configurable configurable1 = new Configurable(key);
                    configurable1.setValue(value, setCallback);
                    configurables.add(configurable1);
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Only a Boolean instance passes; a missing key or any other type gives false.
     */
    public boolean getBooleanParameter(String key) {
        Object value = getParameter(key);
        if (value instanceof Boolean) {
            return (boolean) value;
        } else {
            HiCloudLog.w(TAG, "getBooleanParameter WARNING wrong type!!! use false for " + key);
            return false;
        }
    }

    /**
     * Only an Integer instance passes; a missing key or any other number type gives 0.
     */
    public int getIntegerParameter(String key) {
        Object value = getParameter(key);
        if (value instanceof Integer) {
            return (int) value;
        } else {
            HiCloudLog.w(TAG, "getIntegerParameter WARNING wrong type!!! use false for " + key);
            return 0;
        }
    }

    /**
     * Only a Float instance passes; any other number type, Double included, gives 0.0f.
     */
    public float getFloatParameter(String key) {
        Object value = getParameter(key);
        if (value instanceof Float) {
            return (float) value;
        } else {
            HiCloudLog.w(TAG, "getFloatParameter WARNING wrong type!!! use false for " + key);
            return 0.0f;
        }
    }

    /**
     * A missing key or a non-String value gives null.
     */
    public String getStringParameter(String key) {
        Object value = getParameter(key);
        if (value instanceof String) {
            return (String) value;
        } else {
            HiCloudLog.w(TAG, "getStringParameter use null for " + key);
            return null;
        }
    }

    /**
     * Only an int[] instance passes; a missing key or any other type gives null.
     */
    public int[] getIntegerArrayParameter(String key) {
        Object value = getParameter(key);
        if (value instanceof int[]) {
            return (int[]) value;
        } else {
            HiCloudLog.w(TAG, "getIntegerArrayParameter WARNING wrong type!!! use null for " + key);
            return null;
        }
    }

    /**
     * The stored string must hold a JSON object. The multi_ccp default "1280x720@15fps" is not
     * one, so conversion yields an empty map and this returns null, as "{}" would.
     */
    public Map<String, String> getStringMapStringParameter(String key) {
        Object obj = getParameter(key);
        Map<String, String> resultMap = convertJsonToStringMapString((String) obj);
        HiCloudLog.d(TAG, "getStringMapStringParameter key: " + key + ", value:" + obj + ", resultMap:" + resultMap);
        if (!resultMap.isEmpty()) {
            return resultMap;
        } else {
            HiCloudLog.w(TAG, "getStringMapStringParameter WARNING wrong type!!! use null for " + key);
            return null;
        }
    }

    /**
     * getString turns non-string JSON values into their string form. Any exception is logged and
     * swallowed, and entries read before the failure stay in the returned map.
     */
    public Map<String, String> convertJsonToStringMapString(String jsonString) {
        Map<String, String> resultMap = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String initvalue = jsonObject.getString(key);
                resultMap.put(key, initvalue);
            }

            HiCloudLog.d(TAG, "convertJsonToStringMapString resultMap:" + resultMap + ", jsonString:" + jsonString);
        } catch (Exception e) {
            HiCloudLog.e(TAG, "convertJsonToStringMapString:" + e);
        }
        return resultMap;
    }

    public VideoSpatialParameter getCaptureParameters(HiCloudRTCBase.StreamType streamType) {
        // Every stream type other than Camera reads the screen key.
        String key = (streamType == HiCloudRTCBase.StreamType.Camera) ? "v_ccp" : "v_scp";
        String value = getStringParameter(key);
        return parseCaptureParameter(value);
    }

    /**
     * 分层输出时，通过tag映射参数和对应的分层
     * @param tag tag
     * @param streamType 采集类型
     * @return 对应采集参数
     */
    public VideoSpatialParameter getCaptureParameters(String tag, HiCloudRTCBase.StreamType streamType) {
        // Expects a JSON object of tag to capture string under the multi key. For example,
        // {"low":"640x360@15fps"} with tag "low" gives 640x360 at 15 fps.
        String key;
        switch (streamType) {
            case Camera:
                key = "multi_ccp";
                break;

            case Screen:
                key = "multi_scp";
                break;

            default:
                key = null;
        }
        Map<String, String> value = getStringMapStringParameter(key);
        return parseCaptureParameter(tag, value);
    }

    public List<VideoEncodingParameter> getEncodingParameters(HiCloudRTCBase.StreamType type) {
        // Every stream type other than Camera reads the screen key. The v_cep default decodes to
        // one layer: 1280x720@15, 500000 to 1100000, type 1.
        String key = (type == HiCloudRTCBase.StreamType.Camera) ? "v_cep" : "v_sep";

        int[] value = getIntegerArrayParameter(key);
        return parseVideoEncodingLayerParameter(value);
    }

    /**
     * Returns null when no entry matches, and the typed getters turn that null into their fallback
     * value.
     */
    private Object getParameter(String key) {
        synchronized (configurables) {
            for (Configurable configurable : configurables) {
                if (configurable.keyEquals(key)) {
                    return configurable.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Order matters: when isInit is true, the default entry is appended first. setParameter then
     * finds that entry and overwrites it with the JSON value instead of adding a second one.
     */
    private void parseItemAndSet(JSONObject jsonObject, String key, boolean isInit, SetCallback setCallback) {
        if (isInit) {
            setDefault(key);
        }

        // has() is checked first, so missing keys keep their defaults and get() only runs for
        // present keys.
        if (jsonObject.has(key)) {
            try {
                setParameter(key, jsonObject.get(key), setCallback);
            } catch (JSONException e) {
               HiCloudLog.w(TAG, "parseItemAndSet exception:" + e + ",key:" + key);
            }
        }
    }

    /**
     * Always appends a new entry, even for a key with no case here, whose value is then whatever
     * Configurable starts with. Returns false so traverseKey goes on to every key.
     */
    private boolean setDefault(String key) {
        Configurable configurable = new Configurable(key);
        switch (key) {
            case "v_zoom":
                configurable.setValue(0.0f);
                break;

            case "v_caf":
                configurable.setValue(true);
                break;

            case "v_ccp":
                configurable.setValue("1280x720@15fps");
                break;

            case "multi_ccp":
                configurable.setValue("1280x720@15fps");
                break;

            case "v_cep":
                configurable.setValue(new int[]{
                        DEFAULT_CAMERA_WIDTH, DEFAULT_CAMERA_HEIGHT, DEFAULT_CAMERA_FRAME_RATE,
                        DEFAULT_CAMERA_MIN_BITRATE, DEFAULT_CAMERA_MAX_BITRATE, DEFAULT_ENCODER_TYPE
                });
                break;

            case "v_sep":
                configurable.setValue(new int[]{
                        DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT, DEFAULT_SCREEN_FRAME_RATE,
                        DEFAULT_SCREEN_MIN_BITRATE, DEFAULT_SCREEN_MAX_BITRATE, DEFAULT_ENCODER_TYPE
                });
                break;

            case "v_camera2":
            case "v_cfl":
            case "v_cif":
            case "m_ffec":
            case "a_aec2":
            case "a_rcs":
            case "a_cbb":
            case "v_cbb":
                configurable.setValue(false);
                break;

            case "v_x264":
                configurable.setValue(false);
                break;

            case "v_hwd":
                configurable.setValue(0);
                break;

            case "v_rs":
                configurable.setValue(0);
                break;

            case "a_pst":
                configurable.setValue(0);
                break;

            case "a_rs":
                configurable.setValue(7);
                break;

            case "a_rsr":
                configurable.setValue(-1);
                break;

            case "a_pl":
                configurable.setValue(150);
                break;

            case "a_sub_rsr":
                configurable.setValue(-1);
                break;

            case "a_sub_pl":
                configurable.setValue(150);
                break;

            case "a_sub_rcs":
                configurable.setValue(false);
                break;

            case "m_bwe":
                configurable.setValue(false);
                break;

            case "a_agc":
            case "a_aec":
            case "a_ans":
                configurable.setValue(true);
                break;

            case "a_ai_ns":
                configurable.setValue(false);
                break;

            case "m_svi":
                configurable.setValue(200);
                break;

            case "m_si":
                configurable.setValue(5000);
                break;

            case "m_tmjim":
                configurable.setValue(false);
                break;

            case "v_scp":
                configurable.setValue("1920x1080@15fps");
                break;

            case "multi_scp":
                configurable.setValue("1920x1080@15fps");
                break;

            case "n_as":
                configurable.setValue("");
                break;

            case "n_ash":
                configurable.setValue("");
                break;

            case "n_av":
                configurable.setValue("");
                break;

            case "n_sa":
                configurable.setValue(true);
                break;

            case "n_dns":
                configurable.setValue("");
                break;

            case "n_sr":
                configurable.setValue(true);
                break;

            case "n_rs":
                configurable.setValue("");
                break;

            case "n_rsh":
                configurable.setValue("");
                break;

            case "n_type":
                configurable.setValue(1);
                break;

            case "v_hw_eim":
                configurable.setValue(true);
                break;

            case "a_el":
                configurable.setValue(2);
                break;

            case "a_mm":
                configurable.setValue(false);
                break;

            case "a_aec_l":
                configurable.setValue(-1);
                break;

            case "a_efb":
                configurable.setValue(true);
                break;

            case "a_recv_agc":
                configurable.setValue(false);
                break;

            default:
                break;
        }

        // The entry is appended without checking for an existing one, so lookups keep reading the
        // entry that was added first.
        synchronized (configurables) {
            configurables.add(configurable);
        }

        return false;
    }

    /**
     * On a device mismatch it returns before any traversal, so no entries are created, not even
     * defaults.
     */
    private void parseAndSetDefault(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        String manufacturer = jsonObject.getString("manufacturer");
        String model = jsonObject.getString("model");

        // TextUtils.equals treats two nulls as equal and compares other values with String
        // equality.
        if (!TextUtils.equals(manufacturer, PropertyUtil.getManufacture()) || !TextUtils.equals(model, PropertyUtil.getModel())) {
            return;
        }

        traverseAndSet(jsonObject, true, null);
    }

    /**
     * The visitor always returns false, so every declared key is visited whether or not it appears
     * in the JSON.
     */
    private void traverseAndSet(JSONObject jsonObject, boolean isInit, SetCallback setCallback) {
        traverseKey(isInit, key -> {
            parseItemAndSet(jsonObject, key, isInit, setCallback);
            return false;
        });
    }

    /**
     * Only fields that are public, static, final and hold a String count as keys. If the key class
     * is missing, the exception is logged and no key is visited.
     */
    private void traverseKey(boolean needCheck, KeyVisitor keyVisitor) {
        try {
            Class<?> keyClz = Class.forName("com.zalmevik.configuration.HiCloudConfigurationKey");
            Field[] fields = keyClz.getDeclaredFields();

            for (int i = 0; i < fields.length; i++) {
                Field f1 = fields[i];
                // setAccessible lets get(null) read non-public fields too; the modifier test below
                // then filters them out.
                f1.setAccessible(true);
                Object value1 = f1.get(null);
                int modifiers = f1.getModifiers();

                if (value1 instanceof String && Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    if (needCheck) {
                        // Compares each key against every later field and only logs a match. A
                        // duplicated value is still visited twice, so setDefault adds two entries
                        // for it.
                        for (int j = i + 1; j < fields.length; ++j) {
                            Field f2 = fields[j];
                            f2.setAccessible(true);
                            if (value1.equals(f2.get(null))) {
                                HiCloudLog.e(TAG, "duplicated key value:" + value1 + " for " + f1.getName() + "&" + f2.getName());
                            }
                        }
                    }

                    // A true return from the visitor ends the whole traversal at this key.
                    if (keyVisitor != null && keyVisitor.onKey((String)value1)) {
                        return;
                    }
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            HiCloudLog.w(TAG, "loadDefault exception:" + e);
        }
    }
}
