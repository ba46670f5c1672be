/*
 * Static guard checks that throw an AssertionException built from the given ErrorMessage when a
 * value fails its condition, and return silently otherwise. The emptiness tests delegate to
 * Commons Collections and Commons Lang, so a null argument counts as empty in those checks.
 */
package com.telrevel.doc.x.assertion;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import com.telrevel.doc.enums.ErrorMessage;

public class Assertions {


    /**
     * 断言不能为null
     * @param obj
     * @param errorMessage
     */
    public static void requireNonNull(Object obj, ErrorMessage errorMessage){
        if(obj == null){
            throw new AssertionException(errorMessage);
        }
    }

    /**
     * 断言不能为空
     * @param collection
     * @param errorMessage
     */
    public static <T> void requireNotEmpty(Collection<T> collection, ErrorMessage errorMessage){
        // CollectionUtils.isEmpty is true for a null collection as well as a size-zero one, so
        // both throw.
        if(CollectionUtils.isEmpty(collection)){
            throw new AssertionException(errorMessage);
        }
    }

    /**
     * 断言不能为空
     * @param map
     * @param errorMessage
     * @param <T>
     * @param <K>
     */
    public static <T,K> void requireNotEmpty( Map<T,K> map,  ErrorMessage errorMessage){
        if(MapUtils.isEmpty(map)){
            throw new AssertionException(errorMessage);
        }
    }

    /**
     * 最大集合数量
     *
     * @param errorMessage
     */
    public static <T> void requireSizeAtMost(Collection<T> collection, int maxSize, ErrorMessage errorMessage) {
        // A null collection passes, and only a non-null one larger than maxSize fails. For
        // example, with maxSize 4, a size of 5 throws and a size of 4 passes.
        if (null != collection && collection.size() > maxSize) {
            throw new AssertionException(errorMessage);
        }
    }

    /**
     * 断言不能为空
     * @param s
     * @param errorMessage
     */
    public static void requireNotBlank(String s, ErrorMessage errorMessage){
        // Blank covers null, empty and whitespace-only strings, so "  " fails here but passes
        // requireNonEmpty below.
        if(StringUtils.isBlank(s)){
            throw new AssertionException(errorMessage);
        }
    }

    /**
     * 断言不能为空串
     * @param s
     * @param errorMessage
     */
    public static void requireNonEmpty( String s, ErrorMessage errorMessage){
        if(StringUtils.isEmpty(s)){
            throw new AssertionException(errorMessage);
        }
    }

    /**
     * 断言不能为 true
     *
     * @param b            布尔
     * @param errorMessage 错误消息
     */
    public static void requireFalse(Boolean b, ErrorMessage errorMessage) {
        // Objects.equals treats null as not equal to true, so null passes this check but fails
        // requireTrue.
        if (Objects.equals(b, true)) {
            throw new AssertionException(errorMessage);
        }
    }

    /**
     * 断言必须为 true
     *
     * @param b
     * @param errorMessage
     */
    public static void requireTrue(Boolean b, ErrorMessage errorMessage) {
        // Only a Boolean equal to true passes; both false and null throw.
        if (!Objects.equals(b, true)) {
            throw new AssertionException(errorMessage);
        }
    }

}
