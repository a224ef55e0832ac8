/*
 * Two string helpers: simplify cuts an object's text back to where its own class's simple name
 * appears, and trim returns what follows the last occurrence of a literal separator.
 */
package com.zalmevik.hirtc.android.kit;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * UserAgent(app://com.example.app/xxxx==)
     * 精简成: app://com.example.app/xxxx==，去掉String类的保留字
     *        (String{###content###})
     *
     *  @param object  通常是 String
     */
    public static String simplify(Object object) {
        if (object == null) {
            return "";
        }
        // The class name goes into the regex unescaped; greedy group 1 makes group 2 start at the
        // last occurrence of the name with text before and after it, e.g. "aStringb" gives
        // "Stringb"; no match returns toString() whole.
        Pattern pattern = Pattern.compile("(.+)("+object.getClass().getSimpleName()+".+)");
        Matcher matcher = pattern.matcher(object.toString());
        while (matcher.find()) {
            return matcher.group(2);
        }
        return object.toString();
    }

    /**
     * 截取字符串中指定前缀的内容，
     * 如：宽带url，{@code http://host.example/workload/123?shared=1&psToken=xxx}，对于psToken，可以根据{@code psToken=}进行截取
     * 如：url要跟房间号，{@code rtmp://203.0.113.10:18100/live/007890?token=xxx}，对于房间号，可以根据{@code /live/}进行截取
     *
     * @param str 要分割的字符串
     * @param startsWith 分割符，前缀，默认要取前缀后面的内容
     * @return 最后一个分隔符之后的内容
     */
    public static String trim(String str, String startsWith) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(startsWith)) {
            return str;
        }
        // Quoted so the separator is literal; limit -1 keeps a trailing empty piece, so "a/live/"
        // gives "" and a missing separator returns str whole.
        String[] split = str.split(Pattern.quote(startsWith), -1);
        if (split.length > 0) {
            str = split[split.length - 1];
        }
        return str;
    }
}
