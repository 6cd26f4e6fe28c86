/*
 * URL-encodes text as UTF-8 for web pages.
 */
package cn.velnebex.aider.ttpao.util;

import cn.velnebex.aider.ttpao.crash.ErrorLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes text handed to web pages.
 */
public final class TextEncoder {

    /**
     * URL-encodes the text as UTF-8.
     */
    public static String encode(String text) {
        try {
            // Spaces become plus signs, because URLEncoder does form encoding: "a b&c" becomes
            // "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ErrorLog.logError("encode error:" + e.getMessage());
            return text;
        }
    }
}
