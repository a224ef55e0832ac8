/*
 * Static helpers for SDP editing, PCM peak measurement and screen rotation. sdpCodec reorders
 * payload types on an m= line through preferCodec, movePayloadTypesToFront and joinString, while
 * resizeSsrc renumbers simulcast and FID SSRCs so later layers sit at offsets of 1000 from the
 * first layer. The SDP helpers split on CRLF, edit the resulting line array and rejoin it with a
 * trailing CRLF; several fall back to returning the input SDP unchanged when a needed line is
 * missing or unparsable.
 */
package com.zalmevik.hirtc.android.kit;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
  private static final String TAG = "Utils";

  /**
   * 修改SDP中的编解码器顺序，使其对指定编解码器"优先"
   * @param sdp the source SDP String
   * @param audioCodec the name of audio codec, null = do not change audio codec order.
   * @param videoCodec the name of video codec, null = do not change video codec order.
   * @return the modified SDP String
   */
  public static String sdpCodec(String sdp, String audioCodec, String videoCodec) {
    // Audio is reordered only for the exact name ISAC; any other audio name is ignored. The video
    // name is normalized first, e.g. "H264 High" becomes H264 and an unknown name becomes VP8, and
    // is applied to the audio-adjusted SDP when one was produced. If neither step runs, the
    // original string is returned.
    String finalSdp = null;

    // Set audio code first.
    if (audioCodec != null && audioCodec.equals("ISAC")) {
      finalSdp = preferCodec(sdp, "ISAC", true);
    }

    // Set video code.
    if (videoCodec != null) {
      videoCodec = getSdpVideoCodecName(videoCodec);
      finalSdp = preferCodec(finalSdp != null ? finalSdp : sdp, videoCodec, false);
    }

    return finalSdp != null ? finalSdp : sdp;
  }

  /**
   * Works on the first a=ssrc-group:SIM line: keeps its first SSRC and rewrites layer i as first +
   * i*1000, e.g. SIM 100 555 777 becomes SIM 100 1100 2100. A missing SIM line, a SIM line without
   * SSRCs or a non-numeric SSRC returns the input unchanged.
   */
  public static String resizeSsrc(String sdp) {
    String[] lines = sdp.split("\r\n");
    int simLine = findSimulcastLine(lines);
    if (simLine == -1) {
      HiCloudLog.d(TAG, "no simulcast line");
      return sdp;
    }
    String[] segments = lines[simLine].split(" ");
    HiCloudLog.d(TAG, "ssrc size:" + segments.length);
    if (segments.length <= 1) {
      HiCloudLog.w(TAG, "config simulcast line, but no ssrc:" + segments.length);
      return sdp;
    }
    // Counts SSRCs only; segments[0] is the "a=ssrc-group:SIM" token itself.
    int streamNum = segments.length - 1;
    long[] ssrcs = new long[streamNum];
    for (int i = 1; i < segments.length; i++) {
      try {
        ssrcs[i - 1] = Long.parseLong(segments[i]);
      } catch (NumberFormatException e) {
        HiCloudLog.e(TAG, "ssrc not numbers:" + segments[i]);
        return sdp;
      }
    }
    String simLineStr = segments[0] + " " + segments[1];
    // Without FID groups the a=ssrc lines of each layer are renumbered together with this line.
    boolean hasFid = !findLinesWithMark("a=ssrc-group:FID ", lines).isEmpty();
    List<List<Integer>> layerLines = new ArrayList<>();
    // Line indices are collected before any SSRC is changed, because the next loop overwrites
    // ssrcs[i] and the old values could no longer be searched for.
    for (int i = 1; i < streamNum; i++) {
      layerLines.add(hasFid ? new ArrayList<Integer>() : findLinesWithMark("a=ssrc:" + ssrcs[i] + " ", lines));
    }
    for (int i = 1; i < streamNum; i++) {
      ssrcs[i] = ssrcs[0] + i * 1000;
      simLineStr += " " + ssrcs[i];
      for (Integer idx : layerLines.get(i - 1)) {
        // Everything from the first space on, such as the cname attribute, is kept; only the SSRC
        // number is replaced.
        lines[idx] = "a=ssrc:" + ssrcs[i] + lines[idx].substring(lines[idx].indexOf(' '));
      }
    }
    HiCloudLog.d(TAG, "Change ssrc simulcast line from: " + lines[simLine] + " to " + simLineStr);
    // Stored after the log call so the log can show both the old and the new SIM line.
    lines[simLine] = simLineStr;

    List<long[]> fidStreams = new ArrayList<>();
    List<Integer> fidLine = findLinesWithMark("a=ssrc-group:FID ", lines);
    HiCloudLog.d(TAG, "fid ssrc line size: " + fidLine.size());
    // Group i (counting from 0) after the first is rewritten to the first group's SSRCs plus
    // i*1000, e.g. FID 100 101 stays and FID 555 556 becomes FID 1100 1101.
    for (int i = 0; i < fidLine.size(); i++) {
      HiCloudLog.d(TAG, "fid ssrc line: " + i + " " + lines[fidLine.get(i)]);
      String[] segs = lines[fidLine.get(i)].split(" ");
      HiCloudLog.d(TAG, "fid ssrc line segment: " + segs.length);
      // A FID line with no SSRCs is skipped and never added to fidStreams.
      if (segs.length <= 1) continue;
      long[] ssrc = new long[segs.length - 1];
      for (int j = 1; j < segs.length; j++) {
        try {
          ssrc[j - 1] = Long.parseLong(segs[j]);
        } catch (NumberFormatException e) {
          HiCloudLog.e(TAG, "fidLine ssrc not numbers:" + segs[j]);
          // Returning sdp discards every edit made so far, since only the local line array was
          // changed.
          return sdp;
        }
      }
      fidStreams.add(ssrc);

      // The first group is the base and keeps its numbers.
      if (i > 0) {
        long[] baseSsrc = fidStreams.get(0);
        String simLineStr2 = "a=ssrc-group:FID";
        for (int j = 0; j < baseSsrc.length; j++) {
          simLineStr2 += " " + (baseSsrc[j] + i * 1000);
        }
        HiCloudLog.d(TAG, "Change fid ssrc line from: " + lines[fidLine.get(i)] + " to " + simLineStr2);
        lines[fidLine.get(i)] = simLineStr2;
      }
    }

    if (fidStreams.size() > 0) {
      long[] baseSsrc = fidStreams.get(0);
      if (baseSsrc == null) {
        return joinString(Arrays.asList(lines), "\r\n", true);
      }
      // Second pass renames the a=ssrc lines of each non-first group to the numbers its FID line
      // received, matching old and new SSRCs by position; a group whose SSRC count differs from
      // the base keeps its old a=ssrc lines.
      for (int i = 1; i < fidStreams.size(); i++) {
        long[] fidSsrc = fidStreams.get(i);
        if (fidSsrc == null) continue;
        if (fidSsrc.length != baseSsrc.length) {
          continue;
        }
        for (int j = 0; j < baseSsrc.length; j++) {
          // Prefix match on the old SSRC; the tokens after the first space are rejoined with
          // single spaces behind the new number.
          List<Integer> ssrcLines = findLinesWithMark("a=ssrc:" + fidSsrc[j], lines);
          for (Integer idx : ssrcLines) {
            String[] segs = lines[idx].split(" ");
            String newSsrcLine = "a=ssrc:" + (baseSsrc[j] + i * 1000);
            for (int k = 1; k < segs.length; k++) {
              newSsrcLine += " " + segs[k];
            }
            HiCloudLog.d(TAG, "Change ssrc line from: " + lines[idx] + " to " + newSsrcLine);
            lines[idx] = newSsrcLine;
          }
        }
      }
    }
    // The result always ends with CRLF because joinString is called with delimiterAtEnd set.
    return joinString(Arrays.asList(lines), "\r\n", true);
  }

  /**
   * Moves every payload type whose a=rtpmap names codec to the front of the first m=audio or
   * m=video line; payload types are gathered from rtpmap lines anywhere in the SDP. Returns the
   * input unchanged when the m= line, a matching rtpmap or a valid m= line format is missing.
   */
  private static String preferCodec(String sdp, String codec, boolean isAudio) {
    String[] lines = sdp.split("\r\n");
    int mLineIndex = findMediaDescriptionLine(isAudio, lines);
    if (mLineIndex == -1) {
      HiCloudLog.d(TAG, "No mediaDescription line, so can't prefer " + codec);
      return sdp;
    }

    // A list with all the payload types with name |codec|. The payload types are
    // integers in the range 96-127, but they are stored as strings here.
    List<String> codecPayloadTypes = new ArrayList<>();
    // a=rtpmap:<payload type> <encoding name>/<clock rate>
    // [/<encoding parameters>]
    String pattern = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
    // The codec name is compared case-sensitively and must be followed by at least one /number,
    // e.g. a=rtpmap:96 VP8/90000 yields 96.
    Pattern regex = Pattern.compile(pattern);
    for (String line : lines) {
      Matcher matcher = regex.matcher(line);
      if (matcher.matches()) {
        codecPayloadTypes.add(matcher.group(1));
      }
    }
    if (codecPayloadTypes.isEmpty()) {
      HiCloudLog.d(TAG, "No payload types with name " + codec);
      return sdp;
    }

    String newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex]);
    if (newMLine == null) {
      return sdp;
    }
    HiCloudLog.d(TAG, "Change media description from: " + lines[mLineIndex] + " to " + newMLine);
    lines[mLineIndex] = newMLine;
    return joinString(Arrays.asList(lines), "\r\n", true /* delimiterAtEnd */);
  }

  /**
   * Joins items with delimiter, optionally adding one more at the end; an empty input gives ""
   * even when delimiterAtEnd is set.
   */
  private static String joinString(
          Iterable<? extends CharSequence> s, String delimiter, boolean delimiterAtEnd) {
    Iterator<? extends CharSequence> iter = s.iterator();
    if (!iter.hasNext()) {
      return "";
    }
    StringBuilder buffer = new StringBuilder(iter.next());
    while (iter.hasNext()) {
      buffer.append(delimiter).append(iter.next());
    }
    if (delimiterAtEnd) {
      buffer.append(delimiter);
    }
    return buffer.toString();
  }

  /**
   * Keeps the first three tokens (media, port, protocol) and puts the preferred payload types
   * first, in their given order, e.g. m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 with [98] becomes
   * m=video 9 UDP/TLS/RTP/SAVPF 98 96 97. A line with no payload type yields null.
   */
  private static String movePayloadTypesToFront(List<String> preferredPayloadTypes, String mLine) {
    // The format of the media description line should be: m=<media> <port> <proto> <fmt> ...
    final List<String> origLineParts = Arrays.asList(mLine.split(" "));
    if (origLineParts.size() <= 3) {
      Log.e(TAG, "Wrong SDP media description format: " + mLine);
      return null;
    }
    List<String> header = origLineParts.subList(0, 3);
    List<String> unpreferredPayloadTypes =
            new ArrayList<>(origLineParts.subList(3, origLineParts.size()));
    // removeAll drops every occurrence, so a preferred type never appears twice in the rebuilt
    // line.
    unpreferredPayloadTypes.removeAll(preferredPayloadTypes);
    // Reconstruct the line with |preferredPayloadTypes| moved to the beginning of the payload
    // types.
    List<String> newLineParts = new ArrayList<>();
    newLineParts.addAll(header);
    newLineParts.addAll(preferredPayloadTypes);
    newLineParts.addAll(unpreferredPayloadTypes);
    return joinString(newLineParts, " ", false /* delimiterAtEnd */);
  }

  /**
   * Index of the first SIM group line only, or -1 when there is none.
   */
  private static int findSimulcastLine(String[] lines) {
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].startsWith("a=ssrc-group:SIM ")) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Indices of every line starting with mark, in line order; a null mark or array gives an empty
   * list rather than null.
   */
  private static List<Integer> findLinesWithMark(String mark, String[] lines) {
    List<Integer> indexes = new ArrayList<>();
    if (mark != null && lines != null) {
      for (int i = 0; i < lines.length; i++) {
        if (lines[i].startsWith(mark)) {
          indexes.add(i); // Wants to report all indexes of fields.
        }
      }
    }
    return indexes;
  }

  /**
   * Index of the first line for the requested media kind, or -1 when it is absent.
   */
  private static int findMediaDescriptionLine(boolean isAudio, String[] sdpLines) {
    String mediaDescription = "m=video ";
    if (isAudio) {
      mediaDescription = "m=audio ";
    }
    for (int i = 0; i < sdpLines.length; ++i) {
      if (sdpLines[i].startsWith(mediaDescription)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Maps to the encoding name used in a=rtpmap lines: the H264 profile variants collapse to H264,
   * and null or any other name falls back to VP8.
   */
  private static String getSdpVideoCodecName(String videoCodec) {
    if (videoCodec == null) {
      return "VP8";
    }

    switch (videoCodec) {
      case "VP8":
      case "VP9":
      case "H264":
        return videoCodec;
      case "H264 High":
      case "H264 Baseline":
        return "H264";
      default:
        return "VP8";
    }
  }

  /**
   *  计算pcm 16bit的最大阈值
   *
   * @return  (0-32767)
   */
  public static short maxAbsValueW16(byte[] data, int points) {
    // Reads points little-endian signed 16-bit samples, so data must hold at least 2*points bytes.
    // The only absolute value above 32767 comes from -32768, which the final check clamps, keeping
    // the result within 0..32767.
    int max = 0;
    for (int i = 0; i < points; i++) {
      int low = data[i * 2] & 0xFF;
      int high = (short)(((int)data[i * 2 + 1]) << 8 & 0xFFFF);
      // 有符号16bit int;
      int result = Math.abs((short) (high | low));
      if (result > max) {
        max = result;
      }
    }
    if (max > 32767) {
      return 32767;
    } else {
      return (short) max;
    }
  }

  /**
   *  计算pcm 32bit的最大阈值
   *
   * @return  (0-2147483647)
   */
  public static int maxAbsValueW32(byte[] data, int points) {
    // Reads points little-endian 32-bit samples, so data must hold at least 4*points bytes; the
    // lower three bytes are masked before being ORed in, so only the top byte carries the sign.
    int max = 0;
    for (int i = 0; i < points; i++) {
      int low = data[i * 4] & 0xFF;
      int high1 = ((int)data[i*4 + 1] << 8 & 0xFFFF);
      int high2 = ((int)data[i*4 + 2] << 16 & 0xFFFFFF);
      int result_high = Math.abs(((int)(data[i * 4 + 3]) << 24 | high2 | high1 | low));
      if (result_high > max) {
        max = result_high;
      }
    }

    if (max >= 2147483647) {
      return 2147483647;
    } else {
      return max;
    }
  }

  /**
   *  获取屏幕rotation
   *  定义:
   *   @link android.view.Surface#ROTATION_0
   *   @link android.view.Surface#ROTATION_90
   *   @link android.view.Surface#ROTATION_180
   *   @link android.view.Surface#ROTATION_270
   */
  public static int getDisplayRotation() {
    // default natural screen
    int rotation = Surface.ROTATION_0;
    // Falls back to ROTATION_0 when the window service or the default display is unavailable.
    WindowManager windowManager = (WindowManager) SharedRuntime.sharedInstance().getAppContext().getSystemService(Context.WINDOW_SERVICE);
    if (windowManager == null) {
      return rotation;
    }

    Display display = windowManager.getDefaultDisplay();
    if(display == null) {
      return rotation;
    }
    return display.getRotation();
  }
}
