/*
 * Lower-case key strings for named report values, such as counters, error details, server
 * addresses and media properties. Constants in an annotation type are implicitly public static
 * final, so code refers to them as LogKey.Fps and so on, and each one compiles to its string
 * value.
 */
package com.zalmevik.logreport;

public @interface LogKey {
    /**
     * Bytessent and BytesSent further down hold the same string, as do Pktssent and PktsSent, so
     * either spelling produces the same key.
     */
    String Bytessent = "bytessent";
    String Pktssent = "pktssent";
    /**
     * Pktslost and PktsLost share one value, so code using either name produces the same key.
     */
    String Pktslost = "pktslost";
    String Fps = "fps";
    String Fir = "fir";
    String Pli = "pli";
    String WeakStatus = "weak";
    String WeakDuration = "weakduration";
    String EchoQSize = "echoqsize";
    String EchoJitter = "echojitter";
    String EchoJitterMax = "echojittermax";
    String PktsLost = "pktslost";
    String PktsRcvd = "pktsrcvd";
    String UserEvent = "userevent";
    /**
     * Only these two keys use an underscore and the full word interruption, so writing them out by
     * hand from the constant name would give a different key.
     */
    String InterruptCount = "interruption_count";
    String InterruptDuration = "interruption_duration";
    String PeerUserId = "peeruserid";
    String PeerDeviceType = "peerdevicetype";
    String StuckCount = "stuckcount";
    String StuckDuration = "stuckduration";
    String PlayDuration = "playduration";

    String ErrType = "errtype";
    String ErrCode = "errcode";
    String ErrDesc = "errdesc";

    // server type
    String BmcsIp = "bmcsip";
    String MfsIp = "mfsip";


    String FpsCap = "fpscap";
    String FramesDropped = "framesdropped";
    String Nack = "nack";
    /**
     * The value is "inecho", not a spelling of the constant name, so always refer to the constant.
     */
    String InputEcho = "inecho";
    String InNoise = "innoise";
    String OutNoise = "outnoise";
    String Delay = "delay";
    String Width = "width";
    String Height = "height";
    String Codec = "codec";

    String Rtt = "rtt";
    String BwTarget = "bwtarget";
    String BwActual = "bwactual";
    String EncodeTime = "encodetime";
    String Remb = "remb";
    String FpsOut = "fpsout";
    String StreamType = "streamtype";
    String Ssrc = "ssrc";
    String LayerIndex = "layerindex";
    /**
     * The value shortens Request to "req".
     */
    String RequestLayerIndex = "reqlayerindex";
    /**
     * The value is "layerscount", with an s that the constant name lacks.
     */
    String LayerCount = "layerscount";
    String Jitter = "jitter";
    String NetLevel = "netlevel";
    String BwTransmit = "bwtransmit";
    String BwSend = "bwsend";
    String BwRetransmit = "bwretransmit";
    String BwRecv = "bwrecv";
    String StreamId = "streamid";
    String AudioLevel = "audiolevel";
    String AudioLevelApm = "audiolevelapm";
    String AudioLevelMic = "audiolevelmic";
    String SampleRate = "samplerate";
    String CodecName = "codecname";
    String Duration = "duration";
    String PktsSent = "pktssent";
    String BytesSent = "bytessent";
    String Mute = "mute";
    String BytesRcvd = "bytesrcvd";
    String AudioPlayFrames = "audioplayframes";
    String SpanDuration = "spanduration";
    String MediaType = "mediatype";
    String RestEcho = "restecho";
    String RestEchoMax = "restechomax";
}
