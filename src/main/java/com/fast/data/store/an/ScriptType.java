/*
 * Kinds of script a data method runs; None is Script's default.
 */
package com.fast.data.store.an;

public enum ScriptType
{
    None, Query, Update, Exec
}
