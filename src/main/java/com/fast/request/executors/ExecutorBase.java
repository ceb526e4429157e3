/*
 * Holds an executor's scheduler and Security and resolves security through a parent chain.
 * getSecurity returns the root's value, and setting security also pushes it up to every ancestor.
 * It implements Security itself by delegating encrypt and decrypt lookups to that resolved value,
 * and returns null when none is set.
 */
package com.fast.request.executors;

import com.fast.request.Decrypt;
import com.fast.request.Encrypt;
import com.fast.request.Security;
import com.fast.schedules.IScheduler;

public class ExecutorBase implements Security
{
    private IScheduler _asyncScheduler;
    private Security _security;
    private ExecutorBase base;

    public IScheduler getScheduler()
    {
        return _asyncScheduler;
    }

    public <T extends ExecutorBase> T scheduler(IScheduler scheduler)
    {
        _asyncScheduler = scheduler;
        return (T) this;
    }

    public Security getSecurity()
    {
        if(base != null)
            return base.getSecurity();
        return _security;
    }

    public <T extends ExecutorBase> T security(Security security)
    {
        if (base != null)
            base.security(security);
        this._security = security;
        return (T) this;
    }

    /**
     * A null base marks the root, whose own _security is the value every descendant's getSecurity
     * returns.
     */
    public ExecutorBase(ExecutorBase base, IScheduler scheduler)
    {
        this.base = base;
        this._asyncScheduler = scheduler;
    }

    @Override
    public Encrypt getEncrypt()
    {
        if(getSecurity() != null)
            return getSecurity().getEncrypt();
        return null;
    }

    @Override
    public Decrypt getDecrypt()
    {
        if(getSecurity() != null)
            return getSecurity().getDecrypt();
        return null;
    }
}
