/*
 * Converts Chinese numeral text to int values. A static block fills a character-to-value table
 * covering plain and formal digits, 零, 两 and the units 十 百 千 万 亿, and getDigitValue looks
 * characters up there. parseChineseNumber splits the text at each unit from 亿 down to 十, recursing
 * on the part before the unit to get its multiplier, and reads what is left as positional digits.
 * parseChineseDigits does only that positional reading.
 */
package com.garrevan.base.util;

import java.util.HashMap;
import java.util.Map;

/**
 * <ul>
 * <li>说明:汉字数字转换为数字的工具类</li>
 * </ul>
 */
@SuppressWarnings("all")
public class ChineseNumberUtil
{
    private static final Character[] NUMERALS = new Character[]
    { '一', '二', '三', '四', '五', '六', '七', '八', '九', '壹', '贰', '叁', '肆',
            '伍', '陆', '柒', '捌', '玖', '十', '百', '千', '拾', '佰', '仟', '万', '亿', '零' };

    private static Map<Character, Integer> NUMERAL_VALUES = null;

    /**
     * <ul>
     * <li>说明:初始化汉字对应的数值 </li>
     * </ul>
     */
    static
    {
        // Indices 0–8 and 9–17 of NUMERALS are the plain and formal digits, each mapped to 1–9 by
        // position; the remaining indices are assigned their unit values by hand.
        NUMERAL_VALUES = new HashMap<Character, Integer>(40, (float) .85);
        for (int i = 0; i < 9; i++)
        {
            NUMERAL_VALUES.put(NUMERALS[i], i + 1);
        }
        for (int i = 9; i < 18; i++)
        {
            NUMERAL_VALUES.put(NUMERALS[i], i - 8);
        }
        NUMERAL_VALUES.put(NUMERALS[26], 0);
        NUMERAL_VALUES.put('两', 2);
        NUMERAL_VALUES.put(NUMERALS[18], 10);
        NUMERAL_VALUES.put(NUMERALS[21], 10);
        NUMERAL_VALUES.put(NUMERALS[19], 100);
        NUMERAL_VALUES.put(NUMERALS[22], 100);
        NUMERAL_VALUES.put(NUMERALS[20], 1000);
        NUMERAL_VALUES.put(NUMERALS[23], 1000);
        NUMERAL_VALUES.put(NUMERALS[24], 10000);
        NUMERAL_VALUES.put(NUMERALS[25], 100000000);
    }

    /**
     * <ul>
     * <li>说明:汉字转化成对应的数值，未知字符返回-1 </li>
     * @return
     */
    public static int getDigitValue(char c)
    {
        Integer i = NUMERAL_VALUES.get(c);
        if (i == null)
        {
            return -1;
        }
        else
        {
            return i;
        }
    }

    /**
     * <ul>
     * <li>说明:将汉字转换成数字 </li>
     * @param s 汉字字符串
     * @param ignoreErrors 是否先将佰、仟、拾换成百、千、十并将零换成空格
     * @return 转化后的数字，结果为0时返回null
     */
    public static Integer parseChineseNumber(String s, boolean ignoreErrors)
    {
        if (null == s)
        {
            return null;
        }
        s = s.trim();
        // A lone character is returned as is, so '零' yields 0 here, while longer text summing to 0
        // yields null.
        if (s.length() == 1)
        {
            int i = ChineseNumberUtil.getDigitValue(s.charAt(0));
            return (i != -1) ? i : null;
        }
        if (ignoreErrors)
        {
            // Formal units are rewritten to the plain ones the lastIndexOf searches look for;
            // otherwise '佰' or '仟' would reach the final digit loop as digits worth 100 or 1000.
            // Recursive calls pass false because the whole string has already been rewritten.
            s = s.replace('佰', '百').replace('仟', '千').replace('拾', '十')
                    .replace('零', ' ');
        }
        int result = 0;
        // 亿前操作
        int index = s.lastIndexOf('亿');
        if (index > -1)
        {
            int i = parseChineseNumber(s.substring(0, index), false)
                    .intValue();
            // The sum is kept in an int, so totals past Integer.MAX_VALUE wrap around.
            result += i * 100000000;
            if (index < s.length() - 1)
            {
                s = s.substring(index + 1, s.length());
            }
            else
            {
                s = "";
            }
            // A single character left after a unit is read as shorthand for the next lower unit:
            // '一亿五' adds 5 × 10000000.
            if (s.length() == 1)
            {
                i = ChineseNumberUtil.getDigitValue(s.charAt(0));
                result += (i <= 10) ? i * 10000000 : 0;
                s = "";
            }
        }

        // 万前操作
        index = s.lastIndexOf('万');
        if (index > -1)
        {
            int i = parseChineseNumber(s.substring(0, index), false)
                    .intValue();
            result += i * 10000;
            if (index < s.length() - 1)
            {
                s = s.substring(index + 1, s.length());
            }
            else
            {
                s = "";
            }
            // Same shorthand one level down: '一万二' gives 10000 + 2 × 1000 = 12000.
            if (s.length() == 1)
            {
                i = ChineseNumberUtil.getDigitValue(s.charAt(0));
                result += (i <= 10) ? i * 1000 : 0;
                s = "";
            }
        }

        // 千前操作
        index = s.lastIndexOf('千');
        // Example '三千五百二十一': the part before 千 recurses to 3 for 3000, 百 adds 5 × 100, 十 adds 2 ×
        // 10, and the digit loop adds the trailing 1, for 3521.
        if (index > -1)
        {
            int i = parseChineseNumber(s.substring(0, index), false)
                    .intValue();
            result += i * 1000;
            if (index < s.length() - 1)
            {
                s = s.substring(index + 1, s.length());
            }
            else
            {
                s = "";
            }
            if (s.length() == 1)
            {
                i = ChineseNumberUtil.getDigitValue(s.charAt(0));
                result += (i <= 10) ? i * 100 : 0;
                s = "";
            }
        }

        // 百前操作
        index = s.lastIndexOf('百');
        if (index > -1)
        {
            int i = parseChineseNumber(s.substring(0, index), false)
                    .intValue();
            result += i * 100;
            if (index < s.length() - 1)
            {
                s = s.substring(index + 1, s.length());
            }
            else
            {
                s = "";
            }
            if (s.length() == 1)
            {
                i = ChineseNumberUtil.getDigitValue(s.charAt(0));
                result += (i <= 10) ? i * 10 : 0;
                s = "";
            }
        }

        // 十前操作
        index = s.lastIndexOf('十');
        if (index > -1)
        {
            // A leading 十 has no multiplier, so '十五' counts as 10 plus the trailing 5.
            if (index == 0)
            {
                result += 10;
            }
            else
            {
                try
                {
                    result += parseChineseNumber(s.substring(0, index), false)
                            .intValue() * 10;
                }
                catch (Throwable e)
                {
                    throw e;
                }
            }
            s = (index < s.length() - 1) ? s.substring(index + 1, s.length())
                    : "";
        }
        // 操作后剩下的字符
        s = s.trim();
        // Whatever remains is read positionally, each digit times a power of ten; the compound
        // assignment narrows the double back to int. Example: '零五' left after '一百' gives 0 × 10 +
        // 5, so '一百零五' is 105.
        for (int i = 0; i < s.length(); i++)
        {
            result += getDigitValue(s.charAt(i)) * Math.pow(10, s.length() - i
                    - 1);
        }
        return (result == 0 ? null : result);
    }

    /**
     * 
     * <ul>
     * <li>说明:按位将汉字数字转换为数字 </li>
     * @param s
     * @return
     */
    public static int parseChineseDigits(String s)
    {
        // Reads each character as one decimal place, e.g. '二零二三' gives 2000 + 0 + 20 + 3 = 2023;
        // an unknown character contributes -1 times its place value.
        int result = 0;
        s = s.trim();
        for (int i = 0; i < s.length(); i++)
        {
            result += (getDigitValue(s.charAt(i)) * Math.pow(10,
                    s.length() - i - 1));
        }
        return result;
    }
}
