/*
 * Callback receiving the scheduler that runs it and a state value of type TState.
 */
package com.fast.schedules;

public interface ScheduleTask<TState> {
    void run(IScheduler scheduler, TState state);
}
