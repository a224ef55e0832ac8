/*
 * Defines the two enum types used to report trouble through the engine's handler interfaces.
 * Warning codes go to onWarning, which is documented there as carrying SDK notices. Error codes go
 * to onError, which is documented as unrecoverable and to be shown to the user. Neither enum gives
 * its constants explicit numbers, so a constant's only numeric identity is its ordinal, fixed by
 * declaration order. Inserting a constant in the middle shifts the ordinal of every constant after
 * it.
 */
package com.zalmevik.hirtc.android.kit.engine;

/**
 * SDK的警告码与错误码
 */
public class HiCloudRTCCode {

    /**
     * Each warning arrives in onWarning together with a free-text message, so the constant gives
     * the category and the message gives the detail. Ordinals follow declaration order:
     * WARNING_NET_BUSY is 0 and WARNING_HW_ENCODER_START_FAIL is 1.
     */
    public enum HiCloudRTCWarningCode {
        /**
         * 网络状况不佳
         */
        WARNING_NET_BUSY,

        WARNING_HW_ENCODER_START_FAIL,
        WARNING_VIDEO_ENCODER_SW_TO_HW,
        WARNING_INSUFFICIENT_CAPTURE_FPS,
        WARNING_SW_ENCODER_START_FAIL,

        WARNING_REDUCE_CAPTURE_RESOLUTION,
        WARNING_VIDEO_FRAME_DECODE_FAIL,  //视频解码失败
        WARNING_AUDIO_FRAME_DECODE_FAIL,  //音频解码失败
        WARNING_LIVE_STREAM_SERVER_RECONNECT,   //低延迟拉流实时服务器重连
        WARNING_VIDEO_PLAY_LAG,   //视频卡顿

        WARNING_HW_DECODER_START_FAIL,
        WARNING_VIDEO_DECODER_HW_TO_SW,
        WARNING_SW_DECODER_START_FAIL,
        WARNING_PLAY_LIVE_STREAM_INFO_CONNECT_FAIL,     //拉流服务器的info-server连接失败
        WARNING_INVALID_OPERATION_NO_LOCAL_STREAM,
        WARNING_ROOM_DISCONNECT,            // 房间连接断开
        WARNING_ROOM_RECONNECT,             // 房间重新连接回来
        WARNING_ROOM_NET_BUSY,              // 网络状况不佳
        WARNING_TOO_MANY_CAMERAS,

        WARNING_LOCAL_MEDIA_STREAM_STOPPED,
        WARNING_REMOTE_MEDIA_STREAM_STOPPED,

        /**
         * The comma after the last warning constant is allowed by Java and adds no constant. This
         * enum body declares nothing after its constants.
         */
        WARNING_DUPLICATED_SETTING,
        WARNING_BAD_PARAMETERS,

    }

    /**
     * 错误码
     */
    public enum HiCloudRTCErrorCode{
        /**
         * ERR_NULL has ordinal 0 and, per its note, stands for success or nothing to handle. Code
         * that branches on error codes has to treat it as a non-error, even though it shares this
         * enum with the real failures.
         */
        ERR_NULL,                     //成功或者不需要处理
        ERR_UNSUPPORTED_PARAM,    //该参数不支持
        ERR_NOT_ALLOWED_DYNAMIC_PARAM,    //该参数不支持动态调整

        /**
         * These authentication rejections are separate constants from ERR_SDK_APPID_INVALID and
         * ERR_USER_SIG_INVALID further down. The enum has no grouping, so a switch that handles
         * bad credentials must name each of them.
         */
        ERR_SERVER_APPID_NOT_FOUND,     //sdkappid错误
        ERR_SERVER_SIG_INVALID,            //userSig鉴权失败

        ERR_SERVER_LIMITED_BY_SECURITY,             //受安全限制，该用户不允许推送音视频流
        ERR_SERVER_INVALID_LOGIN_STATUS,            //非法的登陆状态，可能是没有成功登陆或者被踢出

        ERR_SERVER_TICKET_VERIFICATION_FAILED,            //票据验证失败
        ERR_SERVER_TICKET_EXPIRED,                     //票据过期
        ERR_SERVER_ACCOUNT_IN_BLACKLIST,              //账号在黑名单中，禁止登陆
        ERR_SERVER_ACCOUNT_EXCEED_PURCHASES,          //账号购买的授权超过限制个数，禁止登陆

        ERR_SERVER_SIGN_ERROR,                        //签名异常
        ERR_SERVER_SIGN_TIMEOUT,                       //签名超时

        ERR_ROOM_REQUEST_TOKEN_INVALID_PARAMETER,         //request token check fail

        ERR_ENTER_ROOM_PARAM_NULL,           //enter room param is null

        ERR_SDK_APPID_INVALID,                 // SDKAppID错误
        ERR_USER_SIG_INVALID,                   // userSig错误
        ERR_ROLE_UNAUTHORIZED,                 // 身份验证失败
        ERR_KICKED_OUT,                         // 被踢出房间

        //集中服务
        ERR_SERVER_CENTER_SYSTEM_ERROR,                //系统异常
        ERR_SERVER_CENTER_ROOM_ID_INVALID,               //无效的roomid
        ERR_SERVER_CENTER_USER_ID_INVALID,               //无效的userid
        ERR_SERVER_CENTER_CREATE_ROOM_FAILED,             //创建房间失败
        ERR_SERVER_CENTER_ROOM_NOT_EXIST,                 //房间不存在
        ERR_SERVER_CENTER_ADD_USER_FAILED,                //加User失败
        ERR_SERVER_CENTER_FIND_USER_FAILED,              //查不到此User
        ERR_SERVER_CENTER_NO_PRIVILEGE_CREATE_ROOM,             //没有权限创建房间
        ERR_SERVER_CENTER_NO_PRIVILEGE_ENTER_ROOM,             //没有权限进入房间
        ERR_SERVER_CENTER_NO_PRIVILEGE_PUSH_VIDEO,              //没有权限推送视频流
        ERR_SERVER_CENTER_ROUTE_TABLE_ERROR,                   //路由表错误

        //辅路视频流
        ERR_SERVER_CENTER_NO_PRIVILEGE_PUSH_SUB_VIDEO,        //没有权限推送辅路视频流
        ERR_SERVER_CENTER_ANOTHER_USER_PUSH_SUB_VIDEO,        //别的用户正在推辅路视频流
        ERR_SERVER_CENTER_NOT_PUSH_SUB_VIDEO,                  //当前没有推辅路视频流，但是尝试删除辅路视频流
        ERR_SERVER_CENTER_USER_WAS_DELETED,                    //user被删了
        ERR_SERVER_CENTER_NO_PRIVILEGE_REQUEST_VIDEO,          //没有权限发起拉流请求

        /**
         * Constants ending in _TIMEOUT are spread over three places: these two, the six under 超时错误
         * below, and ERR_SERVER_SIGN_TIMEOUT. Code that classifies timeouts by constant needs all
         * nine.
         */
        ERR_ROOM_REQUEST_QUIT_ROOM_TIMEOUT,             //quitroom指令超时
        ERR_ROOM_REQUEST_CONN_ROOM_TIMEOUT,             //请求配置信息超时
        ERR_ROOM_REQUEST_CONN_ROOM_INVALID_PARAM,         //请求配置信息非法参数
        ERR_ROOM_REQUEST_TOKEN_ERROR,                          //request token error
        ERR_ROOM_REQUEST_RESPONSE_ERROR,                      //response error

        //摄像头的错误
        ERR_CAMERA_START_FAIL,               // 启动摄像头失败
        ERR_CAMERA_NOT_AUTHORIZED,             // 没有权限开启摄像头
        ERR_CAMERA_SET_PARAM_FAIL,             // 设置参数出错
        ERR_CAMERA_OCCUPY,                    // 摄像头被占用
        ERR_CAMERA_NOT_EXIST,                  // 无摄像头

        //麦克风的相关错误
        ERR_MIC_START_FAIL,                 // 启动麦克风失败
        ERR_MIC_NOT_AUTHORIZED,               // 没有权限开启麦克风
        ERR_MIC_SET_PARAM_FAIL,               // 设置参数出错
        ERR_MIC_OCCUPY,   			// 麦克风被占用
        ERR_MIC_STOP_FAIL,    		// 无法关闭麦克风
        ERR_MIC_READ_FAIL,			// 读取麦克风出错

        //扬声器的相关错误
        ERR_SPEAKER_START_FAIL,         // 启动扬声器失败
        ERR_SPEAKER_SET_PARAM_FAIL,       // 设置参数出错
        ERR_SPEAKER_PLAY_FAIL,          // 播放出错
        ERR_SPEAKER_STOP_FAIL,          // 无法停止扬声器

        //视频的相关错误
        ERR_VIDEO_ENCODE_FAIL,           // 视频压缩失败
        ERR_VIDEO_EFFECT_FAIL,                  // 视频滤镜失败

        //音频的相关错误
        ERR_AUDIO_ENCODE_FAIL,                  // 音频压缩失败

        ERR_UNSUPPORTED_RESOLUTION,            //设置的分辨率不支持
        ERR_UNSUPPORTED_SAMPLERATE,            //设置的采样率不支持

        ERR_SCREEN_CAPTURE_START_FAIL,          //录屏失败
        ERR_SCREEN_CAPTURE_UNSUPPORT,           //不支持录屏
        ERR_PIXEL_FORMAT_UNSUPPORTED,           //不支持像素格式
        /**
         * Per its note, this is the unrecoverable form of a low-latency live-stream disconnect.
         * The reconnect case is reported instead through WARNING_LIVE_STREAM_SERVER_RECONNECT.
         */
        ERR_PLAY_LIVE_STREAM_NET_DISCONNECT,           //拉低延迟直播流网络断连,且无法自动重连
        ERR_FILE_NOT_FOUND,           //文件不存在
        ERR_PLAY_LIVE_STREAM_SWITCH_FAIL,          //切换拉流地址失败
        ERR_PLAY_LIVE_STREAM_SERVER_REFUSE,   //服务端拒绝了本次拉流请求
        ERR_ROOM_HEARTBEAT_FAIL,          //心跳失败

        //超时错误
        ERR_ROOM_REQUEST_ENTER_ROOM_TIMEOUT,     //enter room接口调用超时
        ERR_ROOM_REQUEST_VIDEO_DATA_ROOM_TIMEOUT,     //请求推送视频数据房间号超时，或答复超时
        ERR_ROOM_REQUEST_CHANGE_ABILITY_TIMEOUT,     //请求改变能力配置回包超时
        ERR_ROOM_REQUEST_STATUS_REPORT_TIMEOUT,         //状态信息上报回包超时
        ERR_ROOM_REQUEST_CLOSE_VIDEO_TIMEOUT,          //请求关闭视频回包超时
        ERR_ROOM_REQUEST_SET_RECEIVE_TIMEOUT,         //设置屏蔽数据下发请求超时

        // 录制相关错误码
        /**
         * 启动录制失败
         */
        ERR_STREAM_RECORDING_START_FAILED,
        /**
         * 停止录制失败
         */
        ERR_STREAM_RECORDING_STOP_FAILED,
        /**
         * This semicolon ends the constant list. New constants go before it, and any field,
         * constructor or method added to the enum must come after it.
         */
        ;

    }
}
