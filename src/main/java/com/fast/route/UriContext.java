/*
 * Wraps one Uri in a context object, and get builds a fresh wrapper on every call with no caching.
 */
package com.fast.route;

import com.fast.Uri;

public class UriContext {

    public static UriContext get(Uri uri) {
        return new UriContext(uri);
    }

    private Uri _uri;

    private UriContext(Uri uri) {
        this._uri = uri;
    }

    public Uri uri() {
        return _uri;
    }


}
