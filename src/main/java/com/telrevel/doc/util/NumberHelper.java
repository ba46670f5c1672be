/*
 * Null-tolerant helpers for comparing and clamping Integer, Float and Long values. Each method
 * settles the null case first and then compares the unboxed values.
 */
package com.telrevel.doc.util;

import org.apache.commons.lang3.ArrayUtils;

public class NumberHelper {


    /**
     * 判断入参是否等于列表中的任意一个
     */
    public static boolean equalsAny(Integer integer, Integer... searchIntegers) {
        // A null input or an empty list returns false. equals compares by value, so 1000 matches a
        // different Integer object holding 1000. A null entry never matches.
        if (integer == null || ArrayUtils.isEmpty(searchIntegers)) {
            return false;
        }
        for (Integer searchInteger : searchIntegers) {
            if (integer.equals(searchInteger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数字为空或者小于某个数字
     *
     * @param input   输入的值
     * @param compare 最小值
     * @return boolean
     */
    public static boolean nullOrLessThan(Integer input, int compare) {
        // Unlike greaterThan, a null input counts as a match here.
        if (input == null) {
            return true;
        }
        return input < compare;
    }

    /**
     * 数字大于某个值，为空时返回 false
     */
    public static boolean greaterThan(Integer input, int compare) {
        if (input == null) {
            return false;
        }
        return input > compare;
    }

    /**
     * 数字大于某个值，为空时返回 false
     */
    public static boolean greaterThan(Float input, float compare) {
        if (input == null) {
            return false;
        }
        return input > compare;
    }

    /**
     * 数字大于某个值，为空时返回 false
     */
    public static boolean greaterThan(Long input, long compare) {
        if (input == null) {
            return false;
        }
        return input > compare;
    }

    /**
     * 输入为空时返回默认值，超出范围时取边界值
     */
    public static float minMaxDefault(Float searchNum, float min, float max, float defaultNum) {
        // With min 1, max 10 and default 5: null gives 5, 0 gives 1, 20 gives 10 and 7 gives 7.
        // The min check runs first, so when min is greater than max, low values return min.
        if (searchNum == null) {
            return defaultNum;
        }
        if (searchNum < min) {
            return min;
        }
        if (searchNum > max) {
            return max;
        }
        return searchNum;
    }

    /**
     * 输入为空时返回默认值，超出范围时取边界值
     */
    public static int minMaxDefault(Integer searchNum, int min, int max, int defaultNum) {
        // Same order of checks as the Float overload: null, then min, then max.
        if (searchNum == null) {
            return defaultNum;
        }
        if (searchNum < min) {
            return min;
        }
        if (searchNum > max) {
            return max;
        }
        return searchNum;
    }

    /**
     * 当输入数字为空时，放一个默认值
     */
    public static Integer defaultIfNull(Integer input, int val) {
        // Returns val boxed when input is null, so the result is never null.
        if (input == null) {
            return val;
        }
        return input;
    }
}
