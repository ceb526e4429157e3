/*
 * Session steps, matching IDataContext's openSession, commit and rollback.
 */
package com.fast.data.store.an;

public enum SessionType
{
    Open, Commit, Rollback
}
