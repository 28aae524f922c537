// Stand-in for Android's hidden com.android.internal.util.Predicate, which the SDK jar leaves out.
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
