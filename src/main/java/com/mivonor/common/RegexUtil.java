/*
 * Reports whether the whole string matches the pattern, compiling the pattern again on every call.
 */
package com.mivonor.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>用于客户端正则检测</p>
 */
public final class RegexUtil {
    public static boolean matches(String pat, String str) {
        Pattern p = Pattern.compile(pat);
        Matcher m = p.matcher(str);
        return m.matches();
    }

}
