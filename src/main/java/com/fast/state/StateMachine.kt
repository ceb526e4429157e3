/*
 * A generic finite-state machine whose states are registered by name and hold one transition per
 * input value. States are built through StateBuilder, reached via define or the String invoke
 * operators, which attach enter and exit callbacks and transitions naming a target state. init
 * stores a context and enters the starting state. After that, input looks up the current state's
 * transition, resolves its target by name at that moment, switches state and then runs the
 * transition's callback. The current state sits in an AtomicReference, while the state map and
 * context are plain fields.
 */
package com.fast.state

import java.util.concurrent.atomic.AtomicReference

class StateMachine<TContext, TInput> {
    /**
     * Registering a transition for an input that already has one replaces the earlier transition.
     * The context is reattached by changeState each time this state is entered.
     */
    inner class State(private var _name: String) {
        private val _transitions = mutableMapOf<TInput, Transition>()
        private var _exit: ((State) -> Unit)? = null
        private var _enter: ((State) -> Unit)? = null
        private var _context: TContext? = null
        fun name(): String {
            return _name
        }

        private fun name(name: String) {
            _name = name
        }

        fun addTransition(input: TInput, transition: Transition) {
            _transitions[input] = transition
        }

        fun match(input: TInput): Transition? {
            return _transitions[input]
        }

        fun exit(exit: (State) -> Unit) {
            this._exit = exit
        }

        fun enter(enter: (State) -> Unit) {
            this._enter = enter
        }

        fun callEnter() {
            _enter?.invoke(this)
        }

        fun callExit() {
            _exit?.invoke(this)
        }

        fun context(): TContext? {
            return _context
        }

        fun attach(context: TContext?) {
            _context = context
        }

        override fun toString(): String {
            return name()
        }
    }

    /**
     * The target is kept as a name and resolved only in to(), so a transition may name a state
     * defined later. An unknown or null name resolves to null.
     */
    inner class Transition(private val _stateBuilder: StateBuilder) {
        private var _caller: ((TInput, State) -> Unit)? = null
        private var _state: String? = null
        /**
         * Registers this transition on the builder's state; calling it with several inputs makes
         * them all share one transition object.
         */
        fun input(input: TInput): Transition {
            _stateBuilder.state().addTransition(input, this)
            return this
        }

        fun transit(caller: (TInput, State) -> Unit): Transition {
            this._caller = caller
            return this
        }

        fun call(input: TInput, state: State) {
            // A transition without a transit callback just changes the state.
            _caller?.invoke(input, state)
        }

        fun to(name: String?): Transition {
            _state = name
            return this
        }

        fun to(): State? {
            return this@StateMachine.find(_state)
        }
    }

    inner class StateBuilder(private val _state: State) {
        fun state(): State {
            return _state
        }

        /**
         * The returned transition belongs to no state until input is called on it.
         */
        fun transition(): Transition {
            return Transition(this)
        }

        fun input(input: TInput): Transition {
            val transition = Transition(this)
            transition.input(input)
            return transition
        }

        /**
         * Example: inside the builder for "idle", key to "busy" registers a transition from idle
         * on key to the state named busy.
         */
        infix fun TInput.to(state: String): Transition {
            return input(this).to(state)
        }

        fun define(name: String): StateBuilder {
            return this@StateMachine.define(name)
        }

        infix fun exit(caller: (State) -> Unit): StateBuilder {
            _state.exit(caller)
            return this
        }

        infix fun enter(caller: (State) -> Unit): StateBuilder {
            _state.enter(caller)
            return this
        }
    }

    private val _states = mutableMapOf<String, State>()
    private val _current = AtomicReference<State>()
    private var _context: TContext? = null

    companion object {
        @JvmStatic
        fun <TContext, TInput> machine(block: (StateMachine<TContext, TInput>) -> Unit): StateMachine<TContext, TInput> {
            val stateMachine = StateMachine<TContext, TInput>()
            block(stateMachine)
            return stateMachine
        }
    }

    infix fun define(name: String): StateBuilder {
        // Defining an existing name reuses its State, so repeated definitions add to the same
        // state instead of replacing it.
        val state = _states[name] ?: State(name)
        _states[name] = state
        return StateBuilder(state)
    }

    /**
     * "idle" { ... } defines or reopens the state and runs the block with its builder as receiver.
     */
    operator fun String.invoke(block: StateBuilder.() -> Unit): StateBuilder {
        val state = define(this)
        block(state)
        return state
    }

    operator fun String.invoke(): StateBuilder {
        return define(this)
    }

    /**
     * With a null initState only the context is stored and no state is entered, so later inputs
     * are ignored.
     */
    fun init(context: TContext, initState: State?) {
        _context = context
        changeState(initState)
    }

    fun init(context: TContext, initState: String?) {
        init(context, find(initState))
    }

    // Does nothing until init has supplied a context.
    private infix fun changeState(state: State?) {
        val context = _context ?: return
        if (state != null) {
            state.attach(context)
            // The previous state's exit runs after the new state is already current, and enter
            // runs last; re-entering the current state runs both its exit and enter.
            val pre = _current.getAndSet(state)
            pre?.callExit()
            _current.set(state)
            state.callEnter()
        }
    }

    fun states(): Iterable<State> {
        return _states.values
    }

    fun find(name: String?): State? {
        return name?.let { _states[name] }
    }

    /**
     * Inputs arriving before any state is entered, with no matching transition, or whose target is
     * unresolvable do nothing. The transit callback runs after the target's enter callback.
     */
    fun input(input: TInput) {
        val state = _current.get()
        val transition = state?.match(input)
        if (transition != null) {
            val target = transition.to()
            if (target != null) {
                changeState(target)
                transition.call(input, target)
            }
        }
    }
}
