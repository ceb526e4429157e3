/*
 * Declares a single call taking a reflected member and arguments and returning a boolean.
 */
package com.fast.route;

import java.lang.reflect.Member;

public interface IMumberInvoker {
    boolean invoke(Member member, Object... args);
}
