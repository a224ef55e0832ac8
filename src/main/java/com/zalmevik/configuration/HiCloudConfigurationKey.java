/*
 * Holds the string constants that name configuration entries for network, DNS, audio, video and
 * miscellaneous settings. The name prefix (KEY_STRING, KEY_INTEGER, KEY_BOOLEAN, KEY_FLOAT,
 * KEY_INTEGER_ARRAY, KEY_MAP) records the value type each entry is expected to carry, while the
 * short value is what actually identifies the entry. HiCloudDnsClient registers with
 * HiCloudConfiguration for the four DNS string keys, validates new values in onCheck and applies
 * changed values to native DNS options in onChanged.
 */
package com.zalmevik.configuration;

/**
 * Every member is a static final String, so each is a compile-time constant: HiCloudDnsClient can
 * switch on them, which fails to compile if two keys in one switch share a value, and their values
 * are inlined into callers, so changing one needs those callers recompiled.
 */
public class HiCloudConfigurationKey {

    // Network Configuration
    public static final String KEY_STRING_NET_AREA_VALUE = "n_av"; //用于获取服务器地址的参数（一般可以是区域名称）
    public static final String KEY_STRING_NET_AREA_SERVER = "n_as"; //通过KEY_STRING_NET_AREA_VALUE获取对应的服务器地址
    public static final String KEY_STRING_NET_AREA_SERVER_REQUEST_HEADER = "n_ash";
    public static final String KEY_STRING_NET_ROOM_SERVER = "n_rs";            //动态查询获取rs地址
    public static final String KEY_STRING_NET_ROOM_SERVER_REQUEST_HEADER = "n_rsh"; //用于获取房间服务器地址的请求头

    // Network Configuration
    public static final String KEY_STRING_NET_DNS_SERVER = "n_dns";
    /**
     * Expected to be empty or a JSON array string; HiCloudDnsClient.onCheck rejects text that does
     * not parse as a JSON array, and onChanged passes the value on as DNS_OPT_IPDOMAIN_LIST.
     */
    public static final String KEY_STRING_NET_DNS_EXTRA_DOMAIN_IP_LIST = "n_dns_el";
    /**
     * onCheck has no case for this key, so any value passes it and goes straight to
     * DNS_OPT_JHK_HTTPDNS_SERVER.
     */
    public static final String KEY_STRING_NET_HTTP_DNS_SERVER = "n_http_dns";
    /**
     * Accepted only when the path is an existing writable directory or one that mkdirs can create;
     * a path naming a plain file is rejected.
     */
    public static final String KEY_STRING_NET_DNS_LOG_PATH = "n_dns_lp";
    public static final String KEY_INTEGER_NETWORK_TYPE = "n_type";
    public static final String KEY_BOOLEAN_NETWORK_SECURE_AREA = "n_sa";
    public static final String KEY_BOOLEAN_NETWORK_SECURE_ROOM = "n_sr";

    // Audio Configuration
    public static final String KEY_STRING_AUDIO_PREFERRED_CODEC = "a_pc";
    public static final String KEY_INTEGER_AUDIO_RECORD_SOURCE = "a_rs";
    public static final String KEY_INTEGER_AUDIO_RECORD_SAMPLE_RATE = "a_rsr";
    public static final String KEY_BOOLEAN_AUDIO_RECORD_CHANNEL_STEREO = "a_rcs";
    public static final String KEY_INTEGER_AUDIO_PLAYBACK_STREAM_TYPE = "a_pst";
    public static final String KEY_INTEGER_AUDIO_PLAYBACK_LATENCY = "a_pl";
    public static final String KEY_BOOLEAN_AUDIO_EFFECT_ANS = "a_ans";
    public static final String KEY_BOOLEAN_AUDIO_EFFECT_AGC = "a_agc";
    public static final String KEY_BOOLEAN_AUDIO_EFFECT_AEC2 = "a_aec2";
    public static final String KEY_BOOLEAN_AUDIO_EFFECT_AEC = "a_aec";
    public static final String KEY_BOOLEAN_AUDIO_EFFECT_RECEIVE_AGC = "a_recv_agc";
    public static final String KEY_BOOLEAN_AUDIO_EFFECT_AI_NS = "a_ai_ns";
    public static final String KEY_INTEGER_AUDIO_EFFECT_AEC_LEVEL = "a_aec_l";
    public static final String KEY_INTEGER_AUDIO_SUB_PLAYBACK_LATENCY = "a_sub_pl";
    public static final String KEY_INTEGER_AUDIO_SUB_RECORD_SAMPLE_RATE = "a_sub_rsr";
    public static final String KEY_BOOLEAN_AUDIO_SUB_RECORD_CHANNEL_STEREO = "a_sub_rcs";
    public static final String KEY_INTEGER_AUDIO_ENHANCEMENT_LEVEL = "a_el";
    public static final String KEY_BOOLEAN_AUDIO_CAPTURE_BYTE_BUFFER = "a_cbb";
    public static final String KEY_BOOLEAN_AUDIO_EFB_CONTROL = "a_efb";
    public static final String KEY_BOOLEAN_AUDIO_MUSIC_MODE = "a_mm";


    // Video Configuration
    public static final String KEY_STRING_VIDEO_PREFERRED_CODEC = "v_pc";
    public static final String KEY_INTEGER_ARRAY_VIDEO_CAMERA_ENCODING_PARAMETERS = "v_cep";
    public static final String KEY_INTEGER_ARRAY_VIDEO_SCREEN_ENCODING_PARAMETERS = "v_sep";
    public static final String KEY_STRING_VIDEO_CAMERA_CAPTURE_PARAMETERS = "v_ccp";
    public static final String KEY_STRING_VIDEO_SCREEN_CAPTURE_PARAMETERS = "v_scp";
    public static final String KEY_STRING_VIDEO_CAMERA_CAPTURE_EXTRA_PARAMETERS = "v_ccep";
    public static final String KEY_STRING_VIDEO_CAMERA_CAPTURE_EXTRA_ROTATION = "v_ccer";
    /**
     * Unlike the other keys, these two values use a "multi_" prefix rather than a one-letter group
     * prefix.
     */
    public static final String KEY_MAP_MULTISTREAM_CAMERA_CAPTURE_PARAMETERS = "multi_ccp";
    public static final String KEY_MAP_MULTISTREAM_SCREEN_CAPTURE_PARAMETERS = "multi_scp";
    public static final String KEY_INTEGER_VIDEO_PREVIEW_RESOLUTION_STRATEGY = "v_rs";
    public static final String KEY_INTEGER_VIDEO_HW_DECODER_MODE = "v_hwd";
    public static final String KEY_BOOLEAN_VIDEO_HW_ENCODER_INPUT_BUFFER_MODE = "v_hw_eim";
    public static final String KEY_FLOAT_VIDEO_CAMERA_ZOOM = "v_zoom";
    public static final String KEY_BOOLEAN_VIDEO_CAMERA_AUTO_FOCUS = "v_caf";
    public static final String KEY_BOOLEAN_VIDEO_CAMERA_FLASH_LIGHT = "v_cfl";
    public static final String KEY_BOOLEAN_VIDEO_CAMERA2 = "v_camera2";
    public static final String KEY_BOOLEAN_VIDEO_CAMERA_INGORE_FACING = "v_cif";
    public static final String KEY_BOOLEAN_VIDEO_CAPTURE_BYTE_BUFFER = "v_cbb";
    public static final String KEY_BOOLEAN_VIDEO_X264_ENCODER = "v_x264";

    // Miscellaneous Configuration
    public static final String KEY_INTEGER_MISCELLANEOUS_STATISTICS_INTERVAL_MS = "m_si";
    public static final String KEY_INTEGER_MISCELLANEOUS_STATISTICS_AUDIO_VOLUME_INTERVAL_MS = "m_svi";
    public static final String KEY_BOOLEAN_MISCELLANEOUS_FLEX_FEC = "m_ffec";
    public static final String KEY_BOOLEAN_MISCELLANEOUS_BWE_TE_CAP = "m_bwe";
    public static final String KEY_BOOLEAN_MISCELLANEOUS_TASK_MONITOR_JUST_IN_MEETING = "m_tmjim";

}
