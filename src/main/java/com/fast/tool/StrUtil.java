/*
 * Builds and splits strings. Private helpers turn "k=v;k=v" text into a map and back, and split
 * cuts a string into near-equal pieces. The join overloads append items to a StringBuilder with a
 * separator; most of them end in the overload that takes a converter, which writes the first item
 * bare and puts mid before each later one. QuickStringBuilder wraps one StringBuilder and chains
 * these joins, returning itself from each call so appends pile up in call order.
 */
package com.fast.tool;

import com.fast.Result1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StrUtil
{
    // <editor-fold desc="toMap">

    private static Map<String, String> toMap(String content)
    {
        return toMap(content, ";", "=");
    }

    /**
     * split is a regex, so characters such as '.' or '|' must be escaped. Parts without mid are
     * dropped, and for "a=b=c" only a maps to b while c is lost. A repeated key keeps its last
     * value. Empty content yields one empty part and so an empty map.
     */
    private static Map<String, String> toMap(String content, String split, String mid)
    {
        String[] keyValues = content.split(split);
        Map<String, String> map = new HashMap<String, String>();
        for (String keyValue : keyValues)
        {
            String[] values = keyValue.split(mid);
            if (values.length >= 2)
                map.put(values[0], values[1]);
        }
        return map;
    }

    // </editor-fold>


    // <editor-fold desc="toString">

    private static String toString(Map<String, String> map)
    {
        return toString(map, ";", "=");
    }

    /**
     * Entries come out in HashMap order, and the index check keeps split off the last entry. So
     * {a=1,b=2} gives "a=1;b=2" or "b=2;a=1", and an empty map gives an empty string.
     */
    private static String toString(Map<String, String> map, String split, String mid)
    {
        StringBuffer buffer = new StringBuffer();
        int count = map.size();
        int i     = 0;
        for (String key : map.keySet())
        {
            buffer.append(key);
            buffer.append(mid);
            buffer.append(map.get(key));
            if (i != count - 1)
                buffer.append(split);
            i++;
        }
        return buffer.toString();
    }

    /**
     * Each element goes through string concatenation, so a null element becomes the text "null"
     * rather than a null slot.
     */
    public static String[] toArray(Collection<? extends Object> list)
    {
        String[] stringArray = new String[list.size()];
        int      i           = 0;
        for (Object object : list)
        {
            stringArray[i++] = object + "";
        }
        return stringArray;
    }

    // </editor-fold>


    public static String[] split(String str, final int count)
    {
        // Cuts str into at most count pieces of length / count chars, and the last piece takes the
        // remainder. Length 10 with count 3 gives pieces of 3, 3 and 4. When str is shorter than
        // count, step is the whole length, giving one piece with the whole string. An empty
        // string gives an empty array.
        if (count <= 0)
            throw new IllegalArgumentException("count must be greater than 0");
        int                length = str.length();
        int                step   = length < count ? length : length / count;
        int                pre    = 0;
        int                cur    = 0;
        int                i      = 0;
        Collection<String> list   = new ArrayList<String>();
        while (cur < length)
        {
            pre = cur;
            cur += step;
            // i counts the pieces made so far. On the count-th piece, or when step overshoots the
            // end, cur is pinned to length, so the final piece takes the remainder instead of
            // leaving an extra short one.
            if (++i >= count || cur >= length)
                cur = length;
            list.add(str.substring(pre, cur));
        }
        return list.toArray(new String[0]);
    }


    /**
     * Pairs head and end items by position: head [a,b], end [1,2], flag ':' and mid ',' give
     * "a:1,b:2". If end runs out, later head items still get flag with nothing after it. Extra end
     * items are ignored, and an empty head appends nothing.
     */
    public static void join(StringBuilder builder, Iterable<? extends Object> head, Iterable<? extends Object> end, Object flag, Object mid)
    {
        Iterator<? extends Object> headIterator = head.iterator();
        Iterator<? extends Object> endIterator  = end.iterator();
        if (headIterator.hasNext())
        {
            builder.append(headIterator.next());
            builder.append(flag);
            if (endIterator.hasNext())
                builder.append(endIterator.next());
        }
        while (headIterator.hasNext())
        {
            builder.append(mid);
            builder.append(headIterator.next());
            builder.append(flag);
            if (endIterator.hasNext())
                builder.append(endIterator.next());
        }
    }

    /**
     * Appends the items back to back with no separator.
     */
    public static void join(StringBuilder builder, Iterable<? extends Object> list)
    {
        for (Object object : list)
        {
            builder.append(object);
        }
    }

    public static <T> StringBuilder join(Iterable<T> list, Object mid)
    {
        StringBuilder stringBuilder = new StringBuilder();
        join(stringBuilder, list, mid, it->String.valueOf(it));
        return stringBuilder;
    }

    public static <T> StringBuilder join(Iterable<T> list, Object mid, Result1<T, String> result)
    {
        StringBuilder stringBuilder = new StringBuilder();
        join(stringBuilder, list, mid, result);
        return stringBuilder;
    }

    public static <T> void join(StringBuilder builder, Iterable<T> list, Object mid)
    {
        join(builder, list, mid, it->String.valueOf(it));
    }

    /**
     * The lambda hands back the same iterator each time, so the Iterable can be walked only once;
     * the join it reaches calls iterator() just once.
     */
    public static <T> void join(StringBuilder builder, Iterator<T> list, Object mid)
    {
        join(builder, ()->list, mid);
    }

    /**
     * mid goes only between items: [1,2,3] with mid ',' gives "1,2,3", one item gives "1", and an
     * empty list gives nothing. Each item, the first included, passes through result.
     */
    public static <T> void join(StringBuilder builder, Iterable<T> list, Object mid, Result1<T, String> result)
    {
        Iterator<T> iterator = list.iterator();
        if (iterator.hasNext())
        {
            builder.append(result.call(iterator.next()));
        }
        while (iterator.hasNext())
        {
            builder.append(mid);
            builder.append(result.call(iterator.next()));
        }
    }


    public static class QuickStringBuilder
    {
        private StringBuilder _builder;

        public QuickStringBuilder()
        {
            _builder = new StringBuilder();
        }

        /**
         * Appends go into the caller's builder, so text it already holds stays in front and the
         * caller sees every join.
         */
        public QuickStringBuilder(StringBuilder builder)
        {
            _builder = builder;
        }

        public QuickStringBuilder join(Object item)
        {
            _builder.append(item);
            return this;
        }

        public QuickStringBuilder join(String exp, Object... args)
        {
            _builder.append(String.format(exp, args));
            return this;
        }

        public QuickStringBuilder join(Iterable<? extends Object> list, Object mid)
        {
            StrUtil.join(_builder, list, mid);
            return this;
        }

        /**
         * All items are converted into a list before anything is appended, then the converted
         * values are joined with String.valueOf.
         */
        public <T, TR> QuickStringBuilder join(Iterable<T> list, Result1<? super T, TR> result, Object mid)
        {
            List<TR> results = new ArrayList<>();
            for (T t : list)
            {
                results.add(result.call(t));
            }
            StrUtil.join(_builder, results, mid);
            return this;
        }

        public QuickStringBuilder join(Iterable<? extends Object> list)
        {
            StrUtil.join(_builder, list);
            return this;
        }

        public QuickStringBuilder join(Iterable<? extends Object> head, Iterable<? extends Object> end, Object flag, Object mid)
        {
            StrUtil.join(_builder, head, end, flag, mid);
            return this;
        }

        public QuickStringBuilder join(Iterator<? extends Object> list, Object mid)
        {
            StrUtil.join(_builder, list, mid);
            return this;
        }

        public QuickStringBuilder join(char c, int count){
            for (int i = 0; i < count; i++)
                _builder.append(c);
            return this;
        }

        /**
         * mid goes only between copies: 'a', '-', 3 gives "a-a-a". A count of 0 or less appends
         * nothing.
         */
        public QuickStringBuilder join(char c, char mid, int count){
            for (int i = 0; i < count; i++){
                _builder.append(c);
                if (i != count - 1)
                    _builder.append(mid);
            }
            return this;
        }

        public String toString()
        {
            return _builder.toString();
        }
    }


    public static QuickStringBuilder builder()
    {
        return new QuickStringBuilder();
    }


}
