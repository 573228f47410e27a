/*
 * Regular expression patterns for common input fields, and a matcher that tests a whole string
 * against any pattern.
 */
package com.zalbera.springcloud.commonapi.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则表达式工具.
 *
 * **/

public class RegExpUtils {
    /**
     * 数字
     */
    public static final String NUMBER = "^[0-9]+$";
    /**
     * 邮箱
     */
    public static final String EMAIL = "^[-_A-Za-z0-9]+@([-_A-Za-z0-9]+\\.)+[A-Za-z0-9]{2,}$";
    /**
     * 包含数字大小写字母和下划线 正则表达式
     */
    public static final String NUMBEROR_LETTER = "^[0-9a-zA-Z_]+$";
    /**
     * 字母与数字
     */
    public static final String NUMBERORLETTER = "^[0-9a-zA-Z]+$";
    /**
     * 字母数字中文字符、下划线、点及间隔号
     */
    public static final String CHINAORNUMBORLETT = "^[_\\.·0-9a-zA-Z\u4E00-\u9FA5]+$";
    /**
     * 手机：11位
     */
    public static final String MOBILEPHONE= "^[0-9]{11}$";
    /**
     * 身份证：15或18位字母 数字组合
     * */
    public static final String IDCARDNO = "^([0-9a-zA-Z]{15})|([0-9a-zA-Z]{18})$";

    /**
     * 验证字符串是否匹配正则表达式.
     *
     * @param str   需要验证的字符串
     * @param regEx 正则表达式字符串
     * @return true=str与regEx一致，false=str与regEx不一致
     */
    public static boolean validateStrRegular(String str, String regEx) {
        // The pattern is compiled on each call, and matches needs the entire string to match, not
        // just a part. Example: NUMBER accepts "123" and rejects "12a".
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
}
