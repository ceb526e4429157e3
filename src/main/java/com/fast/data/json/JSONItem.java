package com.fast.data.json;

/**
 * The JSON library's interface to JSON values. This is a tagging interface for the
 * classes representing JSON values. It provides no members or methods, except the {@link #toString()}.
 *
 */
public interface JSONItem
{/**
 * JSON 数据类的根接口
 */

    @Override
    String toString();
}
