/*
 * Static text helpers for copying to the clipboard, counting words, loosely checking email
 * addresses and building random alphanumeric strings. count uses isLatinChar, isRussianChar and
 * isEmojiChar to decide whether text can be split into words at spaces.
 */
package com.velsadex.slib.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Random;

public class SText {
    private static final boolean DEBUG = false;
    private static final String TAG = SText.class.getSimpleName();

    private static final String CHAR_LIST = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";

    /**
     * Does nothing when there is no context or clipboard service. The clip label is always "Copy".
     */
    public static void setClipboard(Context ctx, String cont) {
        if(ctx == null)
            return;

        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if(cm == null)
            return;

        ClipData clipdata = ClipData.newPlainText("Copy", cont);
        cm.setPrimaryClip(clipdata);
    }

    /**
     * Counts words separated by whitespace while every code point passes one of the three
     * character tests. For example, "hi  there " gives 2, and text of only whitespace gives 1. The
     * first code point that fails all three tests makes the result the length of the whole text,
     * so "你好" gives 2.
     */
    public static int count(String txt) {
        if(txt == null || txt.isEmpty())
            return 0;

        log("LENGTH " + txt.length());
        log("codePointCount " + txt.codePointCount(0, txt.length()));

        boolean preCharIsSpace = false;
        int wordCnt = 0; //字数
        int curLettersCnt = 0; //当前字符个数
        for (int i = 0; i < txt.codePointCount(0, txt.length()); i ++) {
            int codePoint = txt.codePointAt(txt.offsetByCodePoints(0, i));
            log("[" + i + "] " + codePoint);
            if (isLatinChar(codePoint) || isRussianChar(codePoint) || isEmojiChar(codePoint)) {
                if (Character.isWhitespace(codePoint)) {
                    if (curLettersCnt > 0)
                        wordCnt ++;
                    preCharIsSpace = true;
                    curLettersCnt = 0;
                } else {
                    if (preCharIsSpace) {
                        preCharIsSpace = false;
                    }
                    curLettersCnt ++;
                }
            } else {
                // txt.length counts UTF-16 units, so a character outside the Basic Multilingual
                // Plane adds 2.
                wordCnt = txt.length(); //其它文字没有以空格分隔的概念
                break;
            }
        }

        if (curLettersCnt > 0)
            wordCnt ++;
        else if (wordCnt == 0 && preCharIsSpace)
            wordCnt = 1;

        log("COUNT " + wordCnt);

        return wordCnt;
    }

    /**
     * Accepts any trimmed text that has exactly one '@' and no space. For example, "@" alone
     * passes and "a b@c" fails.
     */
    public static boolean validEmailAddr(String addr) {
        boolean ret = false;
        if(addr != null && !addr.isEmpty()) {
            addr = addr.trim();
            int firstAtIndex = addr.indexOf('@');
            int lastAtIndex = addr.lastIndexOf('@');
            boolean onlyOneAt = lastAtIndex >= 0 && lastAtIndex == firstAtIndex;
            boolean hasSpace = addr.indexOf(' ') >= 0;
            if(onlyOneAt && !hasSpace) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the part before the first '@', or an empty string when there is no '@' or it is at
     * index 0. Unlike validEmailAddr, it does not trim the input.
     */
    public static String getNameFromEmailAddr(String addr) {
        if(addr != null && !addr.isEmpty()) {
            int atPlace = addr.indexOf("@");
            if(atPlace > 0)
                return addr.substring(0, atPlace);
        }

        return "";
    }

    /**
     * Each character is drawn uniformly from the 62 in CHAR_LIST. A len of 0 or less gives an
     * empty string.
     */
    public static String getRandomString(int len){
        Random rd = new Random();
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<len; i++){
            int index = rd.nextInt(CHAR_LIST.length());
            sb.append(CHAR_LIST.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Shifting away the low 8 bits gives the 256-code-point block number, which is matched against
     * a fixed list, so each listed value accepts a whole block. For example, U+1F600 gives 0x1F6.
     */
    public static boolean isEmojiChar(int codePoint) {
        int p = codePoint >> 8;
        return p == 0x20 ||
                p == 0x21 ||
                p == 0x23 ||
                p == 0x25 ||
                p == 0x27 ||
                p == 0x29 ||
                p == 0x2B ||
                p == 0x1F0 || p == 0x1F1 || p == 0x1F3 || p == 0x1F4 || p == 0x1F5 || p == 0x1F6 || p == 0x1F9 || p == 0x1FA;
    }

    /**
     * Covers U+0000 to U+00FF, including the ASCII whitespace that count treats as separators.
     */
    public static boolean isLatinChar(int codePoint) {
        return codePoint < 256;
    }

    /**
     * Masking keeps bits 8 to 15, so any code point whose value ANDed with 0xFF00 equals 0x0400
     * passes, which includes U+0400 through U+04FF.
     */
    public static boolean isRussianChar(int codePoint) { return (codePoint & 0xFF00) == 0x0400; }

    /**
     * The body is empty, so log calls in count have no effect.
     */
    private static void log(String cont) {
    }
}
