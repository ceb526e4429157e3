/*
 * Compiles a text template into a node tree once and renders it to a string against named bindings
 * and registered methods. On the first build(), prepare() runs FTTokenParser over the source,
 * which pushes Tokens one by one into FTTempleteNodeParser. That parser builds method, access,
 * literal and option nodes and reports each finished top-level node to FTTreeParser, which nests
 * if and list blocks under one ComplexTempleteNode root. FTTempleteNodeVisitor then walks the
 * root, resolving names through the template's TempleteContext and calling TempleteMethod
 * implementations, and concatenates the results. Text outside flag expressions is copied through
 * as string literals, and all three parsing stages are driven by the small StateMachine class.
 */
package com.fast.tool;

import com.fast.log.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * Base of compiled templates; FTTemplete is the implementation here. Its parser and visitor
 * classes are non-static, so they reach the instance's context() and its flag set through
 * Template.this.
 */
public abstract class Template {

    /**
     * Cache from template source to compiled instance, keyed by string equality. Every compile()
     * of equal text returns the same Template and therefore shares one TempleteContext, with its
     * bindings and registered methods, among all callers.
     */
    private static Map<String, Template> _builderMap = new WeakHashMap<>();

    /**
     * Returns the cached instance for this exact text or creates and caches a new FTTemplete.
     * Nothing is parsed here; parsing waits for the first build().
     */
    public static Template compile(String source) {
        if (_builderMap.containsKey(source)) {
            return _builderMap.get(source);
        }
        Template templete = new FTTemplete(source);
        _builderMap.put(source, templete);
        return templete;
    }

    /**
     * Factory helpers so the node parser can create and fill a node in one call.
     */
    static class Maker {

        public static LiteralTempleteNode literal(int type, Object value) {
            LiteralTempleteNode literal = new LiteralTempleteNode();
            literal.setValueType(type);
            literal.setValue(value);
            return literal;
        }

        public static AccessTempleteNode access(Object name, AccessTempleteNode child) {
            AccessTempleteNode access = new AccessTempleteNode();
            access.setName(name);
            access.setChild(child);
            return access;
        }

        public static NameValueTempleteNode nameValue(String name, TempleteNode value) {
            NameValueTempleteNode nameValue = new NameValueTempleteNode();
            nameValue.setName(name);
            nameValue.setValue(value);
            return nameValue;
        }
    }

    /**
     * Integer-keyed state machine used by the tokenizer, the node parser and the tree parser. Each
     * state object is created once in define() and reused on every visit, so data kept in its
     * fields survives until overwritten. TAttach is the input passed to handle() and TExtra the
     * object handed over on transitions. States often call gotoState() and then handle() again
     * from inside onHandle(), which gives the current input to the new state.
     */
    static class StateMachine<TAttach, TExtra> {

        /**
         * State objects by code; current() throws when the active code was never defined.
         */
        private Map<Integer, StateMachine.State<TAttach, TExtra>> _states = new HashMap<>();
        private int _state;
        private boolean _isRunning = false;
        /**
         * Codes of the states left by gotoState(), filled only when _isPush is true; back() pops
         * them.
         */
        private Stack<Integer> _stateStack = new Stack<>();

        private boolean _isPush = false;

        /**
         * Keeps history by default, which the tree parser needs to return from nested if and list
         * blocks.
         */
        public StateMachine(int initState) {
            this(initState, true);
        }

        /**
         * The tokenizer and node parser pass false, so their history stays empty. The initial
         * state gets no onEnter or onAttach call.
         */
        public StateMachine(int initState, boolean isPush) {
            _state = initState;
            _isPush = isPush;
        }

        /**
         * Plain transition: records the old code when pushing is on, switches, and calls only
         * onEnter on the new state; the old state gets no onDetach.
         */
        public void gotoState(int state) {
            if (_isPush) {
                _stateStack.push(_state);
            }
            _state = state;
            current().onEnter();
        }

        /**
         * Returning transition used by back(): only onBack runs, not onEnter, so a state resumed
         * this way keeps its fields as they were.
         */
        private void gotoBack(int state) {
            _state = state;
            current().onBack();
        }

        /**
         * Like gotoBack(int), but the extra object also goes through onDetach on the state being
         * left and onAttach on the resumed one before onBack.
         */
        private void gotoBack(int state, TExtra extra) {
            current().onDetach(extra);
            _state = state;
            current().onAttach(extra);
            current().onBack();
        }


        /**
         * Hand-over transition: the old state sees the object in onDetach, then the new state in
         * onAttach and finally onEnter. Callers use it to pass the in-progress Token or node to
         * the next state.
         */
        public void gotoState(int state, TExtra extra) {
            current().onDetach(extra);
            if (_isPush) {
                _stateStack.push(_state);
            }
            _state = state;
            current().onAttach(extra);
            current().onEnter();

        }


        /**
         * Does nothing when the history is empty, as on machines built with isPush false.
         */
        public void back() {
            if (_stateStack.size() > 0)
                gotoBack(_stateStack.pop());
        }

        public void back(TExtra extra) {
            if (_stateStack.size() > 0)
                gotoBack(_stateStack.pop(), extra);
        }

        public void define(int stateCode, StateMachine.State<TAttach, TExtra> state) {
            _states.put(stateCode, state);
        }

        /**
         * The running flag is only a marker; handle() does not check it. The tokenizer's loop
         * reads it to end early after an error.
         */
        public boolean isRunning() {
            return _isRunning;
        }

        public void stop() {
            _isRunning = false;
        }

        public void start() {
            _isRunning = true;
        }

        public StateMachine.State<TAttach, TExtra> current() {
            StateMachine.State<TAttach, TExtra> state = _states.get(_state);
            if (state != null)
                return state;
            throw new RuntimeException("not found state " + _state);
        }

        /**
         * Dispatches one input to the active state; a transition made inside onHandle takes effect
         * before the next call.
         */
        public void handle(TAttach input) {
            current().onHandle(input);
        }

        /**
         * Callback base for states. Only onHandle must be written; the other hooks default to
         * doing nothing.
         */
        public abstract static class State<TAttach, TExtra> {

            public void onEnter() {

            }

            public void onBack() {

            }

            public void onAttach(TExtra extra) {

            }

            public abstract void onHandle(TAttach input);

            public void onDetach(TExtra extra) {

            }
        }
    }

    //region --TempleteNode--
    abstract static class TempleteNodeBase implements TempleteNode {

        /**
         * Node kind code from the TempleteNode constants, fixed at construction.
         */
        private int _type = 0;

        public TempleteNodeBase(int type) {
            _type = type;
        }

        @Override
        public int getType() {
            return _type;
        }
    }

    /**
     * Double-dispatch interface: a node's accept() calls the matching visit method with the
     * caller's input and returns its result. EndTempleteNode has no visit method of its own.
     */
    static interface TempleteNodeVisitor<TAttach, TReturn> {
        TReturn visitMethod(MethodTempleteNode node, TAttach input);

        TReturn visitLiteral(LiteralTempleteNode node, TAttach input);

        TReturn visitAccess(AccessTempleteNode node, TAttach input);

        TReturn visitComplex(ComplexTempleteNode node, TAttach input);

        TReturn visitIf(IfTempleteNode node, TAttach input);

        TReturn visitList(ListTempleteNode node, TAttach input);

        TReturn visitNameValue(NameValueTempleteNode node, TAttach input);
    }

    /**
     * Kind codes returned by getType(). The If and List codes are passed in by the tree parser
     * when it builds those nodes.
     */
    interface TempleteNode {

        final int Method = 1;
        final int Access = 2;
        final int Literal = 3;
        final int Complex = 4;
        final int Const = 5;
        final int If = 6;
        final int For = 7;
        final int List = 8;
        final int NameValue = 9;
        final int End = 10;

        /**
         * Value-type codes stored on LiteralTempleteNode, chosen from the token type: Number gives
         * Literal_Int, Float gives Literal_Float, and quoted text and plain template text give
         * Literal_String.
         */
        final int Literal_Int = 1;
        final int Literal_Float = Literal_Int + 1;
        final int Literal_String = Literal_Float + 1;

        int getType();

        <A, R> R accept(TempleteNodeVisitor<A, R> visitor, A input);

    }

    /**
     * Marker the node parser emits when the token stream ends. accept() returns null, and the tree
     * parser drops the marker before it reaches any container.
     */
    static class EndTempleteNode extends TempleteNodeBase {

        public EndTempleteNode() {
            super(TempleteNode.End);
        }

        public <A, R> R accept(TempleteNodeVisitor<A, R> visitor, A input) {
            return null;
        }
    }

    /**
     * Constant produced from a quoted string, number or float token inside an expression, or from
     * plain text between expressions. The visitor returns value() unchanged, so a number renders
     * through its toString.
     */
    static class LiteralTempleteNode extends TempleteNodeBase {

        private int _valueType = 0;
        private Object _value = null;

        public LiteralTempleteNode() {
            super(TempleteNode.Literal);
        }

        public void setValueType(int _valueType) {
            this._valueType = _valueType;
        }

        public int valueType() {
            return _valueType;
        }

        public void setValue(Object _value) {
            this._value = _value;
        }

        public Object value() {
            return _value;
        }

        @Override
        public <A, R> R accept(TempleteNodeVisitor<A, R> visitor, A input) {
            return visitor.visitLiteral(this, input);
        }

        @Override
        public String toString() {
            return String.valueOf(_value);
        }
    }

    /**
     * A flag expression such as $name(args) or $(args); the name is empty for the $(...) form.
     * Parameters hold literal, access, nested method and name-value nodes in source order, and the
     * visitor evaluates all of them before it looks the name up.
     */
    static class MethodTempleteNode extends TempleteNodeBase {

        private String _name;
        private List<TempleteNode> _parameters = new ArrayList<>();

        public MethodTempleteNode() {
            super(TempleteNode.Method);
        }

        void addParameter(TempleteNode node) {
            _parameters.add(node);
        }

        public void setName(String _name) {
            this._name = _name;
        }

        public String name() {
            return _name;
        }

        public List<TempleteNode> parameters() {
            return _parameters;
        }

        /**
         * Returns null instead of throwing for an index outside the list; visitList relies on this
         * when the optional second argument is absent.
         */
        public TempleteNode parameter(int index) {
            if (index >= 0 && index < parameters().size()) {
                return parameters().get(index);
            }
            return null;
        }

        @Override
        public <A, R> R accept(TempleteNodeVisitor<A, R> visitor, A input) {
            return visitor.visitMethod(this, input);
        }

        @Override
        public String toString() {
            // Used in debug logging; a call to if with one access parameter user prints as
            // if[user].
            return name() + _parameters + "";
        }
    }

    /**
     * One segment of a lookup path, with child linking to the next one. name is a String for a key
     * or property and an Integer for an array index, e.g. user.address.city is three linked nodes
     * and items[2] is items with an Integer 2 child.
     */
    static class AccessTempleteNode extends TempleteNodeBase {

        private AccessTempleteNode _child;
        private Object _name;

        public AccessTempleteNode() {
            super(TempleteNode.Access);
        }

        public void setName(Object _name) {
            this._name = _name;
        }

        public Object name() {
            return _name;
        }

        public AccessTempleteNode child() {
            return _child;
        }

        public void setChild(AccessTempleteNode _child) {
            this._child = _child;
        }

        @Override
        public <A, R> R accept(TempleteNodeVisitor<A, R> visitor, A input) {
            return visitor.visitAccess(this, input);
        }

        @Override
        public String toString() {
            if (child() == null) {
                return String.valueOf(_name);
            }
            return _name + "." + child();
        }
    }

    /**
     * Named option written name:value inside a method's parentheses. It is added to the method as
     * a parameter, and the visitor turns its result into a MethodContext option instead of a
     * positional argument.
     */
    static class NameValueTempleteNode extends TempleteNodeBase {

        private String _name;
        private TempleteNode _value;

        public NameValueTempleteNode() {
            super(TempleteNode.NameValue);
        }

        public void setName(String _name) {
            this._name = _name;
        }

        public String name() {
            return _name;
        }

        public TempleteNode value() {
            return _value;
        }

        public void setValue(TempleteNode node) {
            this._value = node;
        }

        @Override
        public <A, R> R accept(TempleteNodeVisitor<A, R> visitor, A input) {
            return visitor.visitNameValue(this, input);
        }

        @Override
        public String toString() {
            return _name + ":" + _value;
        }
    }

    /**
     * Block opened by a $if(...) call and closed by $(). condition is that call node, which the
     * visitor evaluates through the method registered as if. Body nodes go to the then list until
     * $else() makes the tree parser switch to the else list.
     */
    static class IfTempleteNode extends TempleteNodeBase {

        private MethodTempleteNode _condition;
        private ComplexTempleteNode _thenNodes = new ComplexTempleteNode();
        private ComplexTempleteNode _elseNodes = new ComplexTempleteNode();

        public IfTempleteNode(int type, MethodTempleteNode condition) {
            super(type);
            _condition = condition;
        }

        public MethodTempleteNode getCondition() {
            return _condition;
        }

        public ComplexTempleteNode getElseNodes() {
            return _elseNodes;
        }

        public ComplexTempleteNode getThenNodes() {
            return _thenNodes;
        }

        @Override
        public <A, R> R accept(TempleteNodeVisitor<A, R> visitor, A input) {
            return visitor.visitIf(this, input);
        }
    }

    /**
     * Loop block opened by $list(collection, name) and closed by $(); the inherited body is the
     * loop body. The condition node supplies the collection as parameter 0 and the optional
     * loop-variable name as parameter 1.
     */
    static class ListTempleteNode extends ComplexTempleteNode {

        private MethodTempleteNode _condition;

        public ListTempleteNode(int type, MethodTempleteNode condition) {
            super(type);
            _condition = condition;
        }

        public MethodTempleteNode getCondition() {
            return _condition;
        }

        @Override
        public <A, R> R accept(TempleteNodeVisitor<A, R> visitor, A input) {
            return visitor.visitList(this, input);
        }
    }

    /**
     * Ordered container of nodes rendered by concatenation. The tree root and an if node's then
     * and else lists are instances of this class.
     */
    static class ComplexTempleteNode extends TempleteNodeBase {

        private List<TempleteNode> _body = new ArrayList<>();

        public ComplexTempleteNode() {
            super(TempleteNode.Complex);
        }

        public ComplexTempleteNode(int type) {
            super(type);
        }

        /**
         * Exposed only as an Iterable; nodes are added through add(), which the tree parser calls.
         */
        public Iterable<TempleteNode> body() {
            return _body;
        }


        void add(TempleteNode node) {
            _body.add(node);
        }

        @Override
        public <A, R> R accept(TempleteNodeVisitor<A, R> visitor, A input) {
            return visitor.visitComplex(this, input);
        }
    }
    //endregion


    //region --Tokenizer--

    interface TokenParser {
        void parse(TempleteNodeParser parser);
    }

    /**
     * A span of the source, Begin inclusive and End exclusive. Name, number, float and string
     * tokens start with only Begin and get End when their state sees the first character past
     * them. The End token is created with Begin -1.
     */
    private final static class Token {

        public TokenType Type;

        public int Begin;

        public int End;
    }

    /**
     * Cursor over the template text. The index starts at -1, so the first next() moves onto
     * character 0 and reports whether it exists; after the last next() the index equals the length
     * and isEnd() is true.
     */
    private static class StringSource {

        private String _source;

        private int _index = -1;
        private int _markIndex = -1;

        public StringSource(String source) {
            _source = source;
        }

        /**
         * Valid only while next() has returned true; at the end index charAt throws, which is why
         * every state checks isEnd() first.
         */
        public final char current() {
            return _source.charAt(_index);
        }

        public boolean next() {
            _index++;
            return _index < _source.length();
        }

        public boolean pre() {
            _index--;
            return _index >= 0;
        }

        public boolean isEnd() {
            return _index >= _source.length();
        }

        public void mark() {
            _markIndex = _index;
        }

        public void reset() {
            _index = _markIndex;
        }

        public final int index() {
            return _index;
        }

        public final String getSource() {
            return _source;
        }

        /**
         * The End token has Begin -1, so it gets a label instead of a substring, which would
         * throw.
         */
        public String value(Token token) {
            if (token.Type == TokenType.End)
                return "(End)";
            return _source.substring(token.Begin, token.End);
        }


        public String value(int begin, int end) {
            return _source.substring(begin, end);
        }


    }

    /**
     * Kinds of tokens. The string given to each constant is a label returned by value(); the
     * tokenizer reads only Flag's label, through isFlag when the flag set is empty.
     */
    private enum TokenType {


        Flag("$"),

        ParamLeft("("),

        ParamRight(")"),

        ParamSplit(","),

        Number("Number"),

        String("String"),

        Name("Name"),

        Float("Float"),

        NameValue(":"),

        Access("."),

        AccessArrayLeft("["),
        /**
         * This label is "[" and not "]". Nothing reads value() for this
         * constant.
         */
        AccessArrayRight("["),

        End("");

        private String _v;

        TokenType(String v) {
            _v = v;
        }

        public String value() {
            return _v;
        }
    }

    /**
     * ASCII-only character classes. A name starts with a letter or underscore and may continue
     * with digits; letters outside A-Z and a-z do not count as word characters.
     */
    private static class CharAccess {

        public static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        public static boolean isWord(char c) {
            return (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    c == '_';
        }

        public static boolean isWordMore(char c) {
            return (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    c == '_' || (c >= '0' && c <= '9');
        }

        public static boolean isSpace(char c) {
            return c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f';
        }
    }

    /**
     * Splits the source into Tokens and pushes each one to a TempleteNodeParser as soon as it is
     * complete. It alternates between the None state, which skips plain text until a flag
     * character, and the expression states below. _depth counts open parentheses: after a
     * character that ends an expression token, a depth of zero sends it back to None, otherwise it
     * stays in Flag for the next token.
     */
    private class FTTokenParser implements TokenParser {

        /**
         * State codes for this machine; only their distinctness matters.
         */
        private final static int None = 1;
        private final static int Digit = 2;
        private final static int Float = 6;
        private final static int Word = 3;
        private final static int Str = 4;
        private final static int Error = 5;
        private final static int Flag = 7;


        private StringSource _source;

        /**
         * Count of '(' minus ')' seen since the last return to plain text.
         */
        private int _depth = 0;
        private StateMachine<TempleteNodeParser, Object> _stateMachine = new StateMachine(None, false);

        /**
         * The tokenizer owns a separate StringSource, so its cursor moves independently of the one
         * the node parser slices text from.
         */
        public FTTokenParser(String source) {
            _source = new StringSource(source);
            defineStates();
            _stateMachine.start();
        }


        private void defineStates() {
            // Plain-text state. It emits nothing per character; when a flag character arrives it
            // emits a Name token for the text since _index, then a Flag token, and moves to Flag.
            // Other special characters are ignored here, so parentheses or commas in ordinary text
            // pass through.
            _stateMachine.define(None, new TokenState() {

                // Start of the current run of plain text. It stays 0 for the initial state because
                // the machine never calls onEnter for that one.
                int _index = 0;

                @Override
                public void onEnter() {
                    // Entered right after the character that closed an expression, so the next
                    // text run starts one past it; e.g. after the ')' at index 9 of Hi $(name)! it
                    // starts at 10.
                    _index = _source.index();
                    if (_index != 0)
                        _index++;
                }

                @Override
                public void onHandle(TempleteNodeParser parser) {
                    // At the end the remaining text is emitted up to the source length. The node
                    // parser takes literal text from positions, not from these Name spans.
                    if (_source.isEnd()) {
                        parser.onParse(create(TokenType.Name, _index, _source.getSource().length()));
                        return;
                    }

                    char c = _source.current();
                    TokenType type = type(c);
                    if (type != null) {
                        switch (type) {
                            case Flag:
                                parser.onParse(create(TokenType.Name, _index, _source.index()));
                                parser.onParse(create(type, _source.index(), _source.index() + 1));
                                _stateMachine.gotoState(Flag);
                                break;

                        }

                    }
                }
            });


            _stateMachine.define(Flag, new FlagTokenState());
            _stateMachine.define(Digit, new DigitTokenState());
            _stateMachine.define(Float, new FloatTokenState());
            _stateMachine.define(Str, new StringTokenState());
            _stateMachine.define(Word, new WordTokenState());
            // Logs the message and stops the main loop. parse() will then skip the final handle and
            // the End token.
            _stateMachine.define(Error, new TokenState() {
                @Override
                public void onAttach(Object extra) {
                    Template.this.context().log(extra + "");
                    _stateMachine.stop();
                }

                @Override
                public final void onHandle(TempleteNodeParser parser) {
                    _stateMachine.stop();
                }
            });
        }


        /**
         * Maps a character to the single-character token it forms, or null for anything else,
         * including letters, digits, quotes and spaces. The flag test comes first and consults the
         * template's flag set, which holds '$' and '@' by default.
         */
        private TokenType type(int c) {
            if (isFlag((char) c)) {
                return TokenType.Flag;
            }

            switch (c) {
                case '(':
                    return TokenType.ParamLeft;
                case ')':
                    return TokenType.ParamRight;
                case ',':
                    return TokenType.ParamSplit;
                case '.':
                    return TokenType.Access;
                case ':':
                    return TokenType.NameValue;
                case '[':
                    return TokenType.AccessArrayLeft;
                case ']':
                    return TokenType.AccessArrayRight;
            }
            return null;
        }


        private Token create(TokenType type, int begin, int end) {
            Token token = new Token();
            token.Type = type;
            token.Begin = begin;
            token.End = end;
            return token;
        }

        /**
         * Starts a token whose End is filled in by the state that finishes it.
         */
        private Token create(TokenType type, int begin) {
            Token token = new Token();
            token.Type = type;
            token.Begin = begin;
            return token;
        }


        /**
         * Runs one handle() per character. After the last character, if no error stopped the
         * machine, one more handle() lets the current state flush a word, number or text run at
         * the end, and an End token closes the stream. For Hi $(name)! the tokens are Name "Hi ",
         * Flag, ParamLeft, Name "name", ParamRight, Name "!", then End.
         */
        public void parse(TempleteNodeParser parser) {
            while (_stateMachine.isRunning() && _source.next()) {
                _stateMachine.handle(parser);
            }

            if (_stateMachine.isRunning()) {
                _stateMachine.handle(parser);
                parser.onParse(create(TokenType.End, -1));
            }
        }


        //region --TokenStates--

        private abstract class TokenState extends StateMachine.State<TempleteNodeParser, Object> {

            /**
             * The Token being built, handed over by gotoState(state, token).
             */
            private Object _extra;

            /**
             * Unchecked cast; every caller reads the result as a Token.
             */
            public <T> T extra() {
                return (T) _extra;
            }

            @Override
            public void onAttach(Object extra) {
                _extra = extra;
            }

        }

        /**
         * Extends a Name token over letters, digits and underscores.
         */
        private class WordTokenState extends TokenState {

            @Override
            public final void onHandle(TempleteNodeParser parser) {

                // At end of input the word is closed at the source length.
                if (_source.isEnd()) {
                    Token wordToken = extra();
                    wordToken.End = _source.index();
                    parser.onParse(wordToken);
                    return;
                }

                char c = _source.current();
                TokenType type = type(c);

                // A special character ends the word and is emitted as its own token. Depth then
                // chooses between another expression token and plain text: in $if(x) the '(' keeps
                // the tokenizer in Flag, while the final ')' returns it to None.
                if (type != null) {

                    Token wordToken = extra();
                    wordToken.End = _source.index();
                    parser.onParse(wordToken);
                    parser.onParse(create(type, _source.index(), _source.index() + 1));
                    switch (type) {
                        case ParamLeft:
                            _depth++;
                            break;
                        case ParamRight:
                            _depth--;
                            break;
                    }

                    if (_depth != 0) {
                        _stateMachine.gotoState(Flag);
                    } else {
                        _stateMachine.gotoState(None);
                    }

                } else if (!CharAccess.isWordMore(c)) {

                    // Any other character, such as a space or quote, ends the word and is consumed
                    // without a token; scanning continues in Flag.
                    Token wordToken = extra();
                    wordToken.End = _source.index();
                    parser.onParse(wordToken);
                    _stateMachine.gotoState(Flag);

                } else if (CharAccess.isSpace(c)) {
                    Token wordToken = extra();
                    wordToken.End = _source.index();
                    parser.onParse(wordToken);
                    _stateMachine.gotoState(Flag);
                }

            }
        }

        /**
         * Reads a single-quoted string. There is no escape syntax, so the first quote after the
         * opening one ends it; the token includes both quotes, and the node parser strips them.
         */
        private class StringTokenState extends TokenState {
            @Override
            public final void onHandle(TempleteNodeParser parser) {

                // Input ending inside a string is an error, which stops tokenizing.
                if (_source.isEnd()) {
                    _stateMachine.gotoState(Error, "string include illegal characters end");
                    return;
                }

                char c = _source.current();
                if (c == '\'') {

                    Token stringToken = extra();
                    stringToken.End = _source.index() + 1;
                    parser.onParse(stringToken);
                    _stateMachine.gotoState(Flag);

                }

            }
        }

        /**
         * Continues a numeric token after its decimal point; the token object and its Begin come
         * from DigitTokenState.
         */
        private class FloatTokenState extends TokenState {
            @Override
            public final void onHandle(TempleteNodeParser parser) {
                if (_source.isEnd()) {
                    Token digitToken = extra();
                    digitToken.End = _source.index();
                    parser.onParse(digitToken);
                    return;
                }

                char c = _source.current();

                if (CharAccess.isDigit(c))
                    return;
                TokenType type = type(c);

                if (type != null) {

                    Token digitToken = extra();
                    digitToken.End = _source.index();
                    parser.onParse(digitToken);
                    parser.onParse(create(type, _source.index(), _source.index() + 1));
                    _stateMachine.gotoState(Flag);
                    switch (type) {
                        case ParamLeft:
                            _depth++;
                            break;
                        case ParamRight:
                            _depth--;
                            break;
                    }

                    if (_depth != 0) {
                        _stateMachine.gotoState(Flag);
                    } else {
                        _stateMachine.gotoState(None);
                    }


                } else if (CharAccess.isSpace(c)) {
                    Token digitToken = extra();
                    digitToken.End = _source.index();
                    parser.onParse(digitToken);
                    _stateMachine.gotoState(Flag);
                } else {
                    // Letters or quotes right after a number are rejected, e.g. 1.5f logs a
                    // message and stops tokenizing at the f.
                    _stateMachine.gotoState(Error, "float include illegal characters " + c + " at " + _source.index());
                }
            }
        }

        /**
         * Reads integer digits; the token it finishes is a Number unless a decimal point turns it
         * into a Float.
         */
        private class DigitTokenState extends TokenState {
            @Override
            public final void onHandle(TempleteNodeParser parser) {

                if (_source.isEnd()) {
                    Token digitToken = extra();
                    digitToken.End = _source.index();
                    parser.onParse(digitToken);
                    return;
                }

                char c = _source.current();

                if (!CharAccess.isDigit(c)) {
                    // The '.' test comes before type(), which would classify '.' as Access, so
                    // 3.14 stays one token rather than becoming a path.
                    if (c == '.') {
                        Token digitToken = extra();
                        digitToken.Type = TokenType.Float;
                        _stateMachine.gotoState(Float, digitToken);
                        return;
                    }

                    TokenType type = type(c);
                    if (type != null) {

                        Token digitToken = extra();
                        digitToken.End = _source.index();
                        parser.onParse(digitToken);
                        parser.onParse(create(type, _source.index(), _source.index() + 1));
                        _stateMachine.gotoState(Flag);

                        switch (type) {
                            case ParamLeft:
                                _depth++;
                                break;
                            case ParamRight:
                                _depth--;
                                break;
                        }

                        if (_depth != 0) {
                            _stateMachine.gotoState(Flag);
                        } else {
                            _stateMachine.gotoState(None);
                        }


                    } else if (CharAccess.isSpace(c)) {
                        Token digitToken = extra();
                        digitToken.End = _source.index();
                        parser.onParse(digitToken);
                        _stateMachine.gotoState(Flag);
                    } else {
                        // Any other character, such as the letter in 12a, is an error.
                        _stateMachine.gotoState(Error, "number include illegal characters " + c + " at " + _source.index());
                    }
                }
            }
        }

        /**
         * Between tokens inside an expression: it starts a number, name or string token from the
         * first character, emits single-character tokens directly and ignores spaces and other
         * characters.
         */
        private class FlagTokenState extends TokenState {

            @Override
            public final void onHandle(TempleteNodeParser parser) {
                // Nothing is pending in this state, so the end of input needs no flush.
                if (_source.isEnd()) {
                    return;
                }

                char c = _source.current();

                if (CharAccess.isDigit(c)) {

                    _stateMachine.gotoState(Digit, create(TokenType.Number, _source.index()));

                } else if (CharAccess.isWord(c)) {

                    _stateMachine.gotoState(Word, create(TokenType.Name, _source.index()));

                } else if (c == '\'') {
                    _stateMachine.gotoState(Str, create(TokenType.String, _source.index()));
                } else {

                    TokenType type = type(c);
                    if (type != null) {

                        parser.onParse(create(type, _source.index(), _source.index() + 1));

                        switch (type) {
                            case ParamLeft:
                                _depth++;
                                break;
                            case ParamRight:
                                _depth--;
                                break;
                        }

                        if (_depth != 0) {
                            _stateMachine.gotoState(Flag);
                        } else {
                            _stateMachine.gotoState(None);
                        }


                    }

                }

            }
        }

        //endregion
    }


    //endregion


    //region --TreeBuilder--

    interface TreeParser {
        void onNodeReady(TempleteNode node);

        TempleteNode getTree();
    }

    interface TempleteNodeParser {
        void onParse(Token token);
    }

    /**
     * Builds expression nodes from the token stream and reports each completed top-level node, and
     * each text literal, to the TreeParser. _stack holds the open method and name-value nodes,
     * innermost on top, and addToCurrent attaches a new node to whatever is on top. Several states
     * end by moving to another state and calling handle() again with the same token, so a closing
     * ')' or ',' walks up through states that each pop one level.
     */
    private class FTTempleteNodeParser implements TempleteNodeParser {

        /**
         * Used only to slice text by token positions; its cursor is never moved here.
         */
        private StringSource _source;
        private StateMachine<Token, Object> _stateMachine = new StateMachine<>(None, false);
        private Stack<TempleteNode> _stack = new Stack<>();


        public FTTempleteNodeParser(StringSource source, TreeParser parser) {
            _source = source;
            defineStates();
            _parser = parser;
            _stateMachine.start();
        }


        private void push(TempleteNode node) {
            _stack.push(node);
        }


        private <T extends TempleteNode> T pop() {
            return (T) _stack.pop();
        }


        private <T extends TempleteNode> T peek() {
            return (T) _stack.peek();
        }

        /**
         * A method on top receives the node as its next parameter and a name-value as its value.
         * With an empty stack the node is attached nowhere and only the caller holds it.
         */
        private void addToCurrent(TempleteNode node) {
            if (!_stack.isEmpty()) {
                TempleteNode n = _stack.peek();
                if (n instanceof MethodTempleteNode) {
                    ((MethodTempleteNode) n).addParameter(node);
                } else if (n instanceof NameValueTempleteNode) {
                    ((NameValueTempleteNode) n).setValue(node);
                }

            }
        }

        private void defineStates() {
            _stateMachine.define(None, new NoneTempleteNodeState());
            _stateMachine.define(Method, new MethodTempleteNodeState());
            _stateMachine.define(Parameter, new ParameterTempleteNodeState());
            _stateMachine.define(NameParameter, new NameParameterTempleteNodeState());
            _stateMachine.define(Access, new AccessTempleteNodeState());
            _stateMachine.define(Array, new ArrayTempleteNodeState());
            _stateMachine.define(NameValue, new NameValueTempleteNodeState());

            _stateMachine.define(MethodEnd, new MethodEndNodeState());
            _stateMachine.define(NameValueEnd, new NameValueEndNodeState());

            // Logs the message with a stack trace and stops the machine. onParse does not check
            // the running flag, so later tokens still arrive and are ignored here, leaving the
            // tree with only what was finished before the error.
            _stateMachine.define(Error, new TempleteNodeState() {
                @Override
                public void onAttach(Object extra) {
                    RuntimeException runtimeException = new RuntimeException(extra + "");
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    runtimeException.printStackTrace(printWriter);
                    Template.this.context().log(writer.toString());
                    _stateMachine.stop();
                }

                @Override
                public void onHandle(Token token) {

                }
            });
        }


        /**
         * Receiver of every finished top-level node, text literal and End marker.
         */
        private TreeParser _parser;

        private void onNodeReady(TempleteNode node) {
            _parser.onNodeReady(node);
        }

        @Override
        public void onParse(Token token) {
            _stateMachine.handle(token);
        }

        /**
         * Outside expressions. Tracks where the current run of plain text began and emits it as a
         * string literal when a Flag or End token arrives; the Name tokens sent for text only move
         * _end.
         */
        private class NoneTempleteNodeState extends TempleteNodeState {

            int _begin = 0;
            int _end = 0;

            /**
             * Called with the closing ')' token when an expression ends, so text resumes right
             * after it.
             */
            @Override
            public void onAttach(Object extra) {
                if (extra instanceof Token) {
                    _begin = ((Token) extra).End;
                    _end = ((Token) extra).End;

                }
            }

            @Override
            public void onHandle(Token token) {
                if (token.Type == TokenType.End) {
                    // The End token's Begin is -1, so this test always passes and the trailing
                    // text is emitted even when empty, e.g. an empty literal for a template that
                    // ends with ')'.
                    if (_begin != token.Begin)
                        onNodeReady(Maker.literal(TempleteNode.Literal_String, _source.value(_begin, _source.getSource().length())));
                    onNodeReady(new EndTempleteNode());
                    return;
                }

                // Text before the flag, such as "Hi " in Hi $(name)!, becomes a literal. When a
                // flag directly follows the previous expression, as in $(a)$(b), the positions
                // match and nothing is emitted.
                if (token.Type == TokenType.Flag) {
                    if (_begin != token.Begin)
                        onNodeReady(Maker.literal(TempleteNode.Literal_String, _source.value(_begin, token.Begin)));
                    _end = token.Begin;
                    _stateMachine.gotoState(Method);
                } else {
                    _end = token.End;
                }

            }
        }

        /**
         * Reads the name of a flag expression and its opening parenthesis.
         */
        private class MethodTempleteNodeState extends TempleteNodeState {


            /**
             * Each entry opens a new method node. When another node is already open, the new one
             * is first attached to it, which is how nested calls such as $(format(date())) become
             * parameters.
             */
            @Override
            public void onEnter() {
                super.onEnter();
                if (!_stack.isEmpty()) {
                    MethodTempleteNode m = new MethodTempleteNode();
                    addToCurrent(m);
                    push(m);
                } else {
                    push(new MethodTempleteNode());
                }
            }

            @Override
            public void onHandle(Token token) {

                if (token.Type == TokenType.End) {
                    onNodeReady(new EndTempleteNode());
                    return;
                }


                MethodTempleteNode node = peek();

                // The first token is either the name or, for the $(...) form, the '(' itself,
                // which gives the empty name the built-in print method is registered under.
                if (node.name() == null) {
                    if (token.Type == TokenType.Name) {
                        node.setName(_source.value(token));
                    } else if (token.Type == TokenType.ParamLeft) {
                        node.setName("");
                        _stateMachine.gotoState(Parameter, node);

                    } else {
                        _stateMachine.gotoState(Error, "method include illegal token " + _source.value(token));
                    }

                } else if (token.Type == TokenType.ParamLeft) {
                    _stateMachine.gotoState(Parameter, node);
                } else if (token.Type == TokenType.ParamRight) {

                    if (peek() instanceof MethodTempleteNode) {
                        _stateMachine.gotoState(MethodEnd);
                    } else if (peek() instanceof NameValueTempleteNode) {
                        _stateMachine.gotoState(NameValueEnd);
                    }
                    _stateMachine.handle(token);

                } else {
                    _stateMachine.gotoState(Error, "method include illegal token " + _source.value(token));
                }


            }
        }

        /**
         * Pops the innermost method on ')'. A top-level method is then finished and reported, and
         * plain text resumes after this ')'; otherwise parsing continues with the parameters of
         * the enclosing method.
         */
        private class MethodEndNodeState extends TempleteNodeState {

            @Override
            public void onHandle(Token token) {
                if (token.Type == TokenType.ParamRight) {
                    TempleteNode node = pop();
                    if (_stack.isEmpty()) {
                        onNodeReady(node);
                        _stateMachine.gotoState(None, token);
                    } else {
                        _stateMachine.gotoState(Parameter);
                    }
                } else {
                    _stateMachine.gotoState(Error, "method end include illegal token " + _source.value(token));
                }
            }
        }

        /**
         * Holds a name until the next token shows what it is: ',' or ')' make it a plain lookup,
         * '.' starts a path, '[' an array index, '(' a nested call and ':' a named option. In
         * $x(a, b.c, d[0], e(), f: 1) the names a, b, d, e and f take those paths in turn.
         */
        private class NameParameterTempleteNodeState extends TempleteNodeState {

            /**
             * Set from the Name token in onAttach and cleared once consumed, so a consumed name is
             * not attached a second time.
             */
            private Token _nameToken;

            @Override
            public void onAttach(Object extra) {
                _nameToken = (Token) extra;
            }

            @Override
            public void onHandle(Token token) {
                if (token.Type == TokenType.ParamSplit) {

                    if (_nameToken != null) {
                        AccessTempleteNode node = Maker.access(_source.value(_nameToken), null);
                        addToCurrent(node);
                        _nameToken = null;
                        _stateMachine.gotoState(Parameter, node);
                        // The ',' is passed on, so an option whose value this name is gets closed.
                        _stateMachine.handle(token);
                    } else {
                        _stateMachine.gotoState(Error, "name param include illegal token " + _source.value(token));
                    }

                } else if (token.Type == TokenType.Access) {

                    if (_nameToken != null) {
                        AccessTempleteNode node = Maker.access(_source.value(_nameToken), null);
                        addToCurrent(node);
                        _nameToken = null;
                        _stateMachine.gotoState(Access, node);
                        _stateMachine.handle(token);
                    } else {
                        _stateMachine.gotoState(Error, "name param include illegal token " + _source.value(token));
                    }

                } else if (token.Type == TokenType.ParamLeft) {
                    if (_nameToken != null) {
                        _stateMachine.gotoState(Method);
                        // The method state is fed the name and then the '(' so the nested node
                        // gets its name and opens its parameter list exactly as a top-level call
                        // does.
                        _stateMachine.handle(_nameToken);
                        _stateMachine.handle(token);
                        _nameToken = null;
                    } else {
                        _stateMachine.gotoState(Error, "name param include illegal token " + _source.value(token));
                    }
                } else if (token.Type == TokenType.AccessArrayLeft) {
                    if (_nameToken != null) {
                        AccessTempleteNode node = Maker.access(_source.value(_nameToken), null);
                        addToCurrent(node);
                        _nameToken = null;
                        _stateMachine.gotoState(Array, node);
                    } else {
                        _stateMachine.gotoState(Error, "name param include illegal token " + _source.value(token));
                    }
                } else if (token.Type == TokenType.NameValue) {
                    if (_nameToken != null) {
                        // The option is attached to the method and also pushed, so its value
                        // attaches to it and a later ',' or ')' pops it in NameValueEnd.
                        NameValueTempleteNode node = Maker.nameValue(_source.value(_nameToken), null);
                        _nameToken = null;
                        addToCurrent(node);
                        push(node);
                        _stateMachine.gotoState(NameValue, node);
                    } else {
                        _stateMachine.gotoState(Error, "param include illegal token " + _source.value(token));
                    }
                } else if (token.Type == TokenType.ParamRight) {
                    // A pending name is attached before the ')' is passed on to close the
                    // innermost open node.
                    if (_nameToken != null) {
                        AccessTempleteNode node = Maker.access(_source.value(_nameToken), null);
                        addToCurrent(node);
                        _nameToken = null;
                    }

                    if (peek() instanceof MethodTempleteNode) {
                        _stateMachine.gotoState(MethodEnd);
                    } else if (peek() instanceof NameValueTempleteNode) {
                        _stateMachine.gotoState(NameValueEnd);
                    }

                    _stateMachine.handle(token);


                }

            }
        }

        /**
         * Inside a parameter list, waiting for the next argument. Literal tokens are attached to
         * the open node at once; a name is deferred to NameParameter.
         */
        private class ParameterTempleteNodeState extends TempleteNodeState {

            @Override
            public void onHandle(Token token) {


                if (token.Type == TokenType.End) {
                    onNodeReady(new EndTempleteNode());
                    return;
                }


                if (token.Type == TokenType.Float) {
                    // Float.parseFloat and Integer.parseInt run on the token text; a number
                    // outside the int range, such as 3000000000, makes parseInt throw
                    // NumberFormatException out of build().
                    addToCurrent(Maker.literal(TempleteNode.Literal_Float, Float.parseFloat(_source.value(token))));
                } else if (token.Type == TokenType.Number) {
                    addToCurrent(Maker.literal(TempleteNode.Literal_Int, Integer.parseInt(_source.value(token))));
                } else if (token.Type == TokenType.String) {
                    // Begin + 1 and End - 1 drop the quotes: 'ab' spanning 4 to 8 yields the text
                    // from 5 to 7.
                    addToCurrent(Maker.literal(TempleteNode.Literal_String, _source.value(token.Begin + 1, token.End - 1)));
                } else if (token.Type == TokenType.Name) {
                    _stateMachine.gotoState(NameParameter, token);
                } else if (token.Type == TokenType.ParamSplit) {

                    // A ',' ends an option's value; between a method's arguments it is only a
                    // separator and nothing happens.
                    if (peek() instanceof NameValueTempleteNode) {

                        _stateMachine.gotoState(NameValueEnd);
                        _stateMachine.handle(token);
                    }
                } else if (token.Type == TokenType.ParamRight) {

                    if (peek() instanceof MethodTempleteNode) {
                        _stateMachine.gotoState(MethodEnd);
                    } else if (peek() instanceof NameValueTempleteNode) {
                        _stateMachine.gotoState(NameValueEnd);
                    }
                    _stateMachine.handle(token);
                }
            }
        }

        /**
         * Extends a dotted path from the node already attached to the method. _node is the last
         * segment so far and _nameToken the name read after a dot, which becomes the next child at
         * the following '.', ',', '[' or ')'. The '.' passed on from NameParameter arrives with no
         * pending name and is skipped.
         */
        private class AccessTempleteNodeState extends TempleteNodeState {

            private AccessTempleteNode _node;
            private Token _nameToken;

            @Override
            public void onAttach(Object extra) {
                _node = (AccessTempleteNode) extra;
            }

            @Override
            public void onHandle(Token token) {

                if (token.Type == TokenType.End) {
                    onNodeReady(new EndTempleteNode());
                    return;
                }

                if (token.Type == TokenType.Name) {

                    // Two names in a row without a dot between them are rejected.
                    if (_nameToken == null) {
                        _nameToken = token;
                    } else {
                        _stateMachine.gotoState(Error, "access include illegal token " + _source.value(token));
                    }
                } else if (token.Type == TokenType.Access) {
                    if (_nameToken != null) {
                        AccessTempleteNode node = Maker.access(_source.value(_nameToken), null);
                        _node.setChild(node);
                        _node = node;
                        _nameToken = null;
                    }
                } else if (token.Type == TokenType.ParamSplit) {
                    if (_nameToken != null) {
                        AccessTempleteNode node = Maker.access(_source.value(_nameToken), null);
                        _node.setChild(node);
                        _node = node;
                        _nameToken = null;
                        _stateMachine.gotoState(Parameter);
                        // The ',' is passed on, so an option whose value this path is gets closed.
                        _stateMachine.handle(token);
                    } else {
                        _stateMachine.gotoState(Error, "access include illegal token " + _source.value(token));
                    }
                } else if (token.Type == TokenType.AccessArrayLeft) {
                    if (_nameToken != null) {
                        AccessTempleteNode node = Maker.access(_source.value(_nameToken), null);
                        _node.setChild(node);
                        _node = node;
                        _nameToken = null;
                        _stateMachine.gotoState(Array, _node);
                    }
                } else if (token.Type == TokenType.ParamRight) {
                    if (_nameToken != null) {
                        AccessTempleteNode node = Maker.access(_source.value(_nameToken), null);
                        _node.setChild(node);
                        _node = node;
                        _nameToken = null;

                    }
                    if (peek() instanceof MethodTempleteNode) {
                        _stateMachine.gotoState(MethodEnd);
                    } else if (peek() instanceof NameValueTempleteNode) {
                        _stateMachine.gotoState(NameValueEnd);
                    }
                    _stateMachine.handle(token);
                } else {
                    _stateMachine.gotoState(Error, "access include illegal token " + _source.value(token));
                }
            }
        }

        /**
         * Reads the index inside brackets: the number becomes an Integer child of the segment
         * before '['. After ']' parsing returns to Parameter, so in a[0].b the .b is read as a
         * separate argument b.
         */
        private class ArrayTempleteNodeState extends TempleteNodeState {

            private AccessTempleteNode _node;
            private Token _nameToken;

            @Override
            public void onAttach(Object extra) {
                _node = (AccessTempleteNode) extra;
            }

            @Override
            public void onHandle(Token token) {

                if (token.Type == TokenType.End) {
                    onNodeReady(new EndTempleteNode());
                    return;
                }

                // Only the first number is kept; other tokens before ']' are ignored.
                if (token.Type == TokenType.Number) {
                    if (_nameToken == null)
                        _nameToken = token;
                } else if (token.Type == TokenType.AccessArrayRight) {
                    if (_nameToken != null) {
                        // Integer.parseInt throws here as well for an index beyond the int range.
                        AccessTempleteNode node = Maker.access(Integer.parseInt(_source.value(_nameToken)), null);
                        _nameToken = null;
                        _node.setChild(node);
                        _stateMachine.gotoState(Parameter);
                    }
                }
            }
        }

        /**
         * Reads the value after name:. A literal is set directly and the state moves to Parameter
         * with the option still open; a name goes through NameParameter, whose attach calls set it
         * as the option's value.
         */
        private class NameValueTempleteNodeState extends TempleteNodeState {

            private NameValueTempleteNode _node;

            @Override
            public void onAttach(Object extra) {
                _node = (NameValueTempleteNode) extra;
            }

            @Override
            public void onHandle(Token token) {


                if (token.Type == TokenType.End) {
                    onNodeReady(new EndTempleteNode());
                    return;
                }

                if (token.Type == TokenType.Float) {
                    _node.setValue(Maker.literal(TempleteNode.Literal_Float, Float.parseFloat(_source.value(token))));
                    _stateMachine.gotoState(Parameter);
                } else if (token.Type == TokenType.Number) {
                    _node.setValue(Maker.literal(TempleteNode.Literal_Int, Integer.parseInt(_source.value(token))));
                    _stateMachine.gotoState(Parameter);
                } else if (token.Type == TokenType.String) {
                    _node.setValue(Maker.literal(TempleteNode.Literal_String, _source.value(token.Begin + 1, token.End - 1)));
                    _stateMachine.gotoState(Parameter);
                } else if (token.Type == TokenType.Name) {
                    _stateMachine.gotoState(NameParameter, token);
                } else if (token.Type == TokenType.ParamRight) {
                    // With no value, ')' goes straight to MethodEnd, which then pops the option
                    // itself.
                    _stateMachine.gotoState(MethodEnd);
                    _stateMachine.handle(token);
                } else {
                    _stateMachine.gotoState(Error, "name message include illegal token " + _source.value(token));
                }
            }
        }

        /**
         * Closes the option on top of the stack. On ')' the method around it must close too, so
         * the token is passed on to MethodEnd; on ',' the next argument of that method follows.
         */
        private class NameValueEndNodeState extends TempleteNodeState {

            @Override
            public void onHandle(Token token) {
                if (token.Type == TokenType.ParamRight) {
                    pop();
                    if (_stack.isEmpty()) {
                        _stateMachine.gotoState(None, token);
                    } else {
                        _stateMachine.gotoState(MethodEnd);
                        _stateMachine.handle(token);
                    }
                } else if (token.Type == TokenType.ParamSplit) {
                    pop();
                    _stateMachine.gotoState(Parameter);
                } else {
                    _stateMachine.gotoState(Error, "method end include illegal token " + _source.value(token));
                }
            }
        }


        private abstract class TempleteNodeState extends StateMachine.State<Token, Object> {
        }


        // Node parser states
        private final static int None = 1;
        /**
         * State codes for this machine, separate from the tokenizer's codes that share some names.
         */
        private final static int Method = 2;
        private final static int Parameter = 3;
        private final static int Error = 4;
        private final static int Access = 5;
        private final static int NameValue = 6;
        private final static int Array = 7;
        private final static int NameParameter = 8;
        private final static int MethodEnd = 9;
        private final static int NameValueEnd = 10;


    }

    /**
     * Arranges the reported nodes into the final tree. _stack holds the containers being filled,
     * the root at the bottom; if and list calls open a container and the $() marker closes it. The
     * tree machine records history, so after a block closes back() returns to the state of the
     * enclosing block.
     */
    private class FTTreeParser implements TreeParser {

        private ComplexTempleteNode _current = new ComplexTempleteNode();
        private Stack<TempleteNode> _stack = new Stack<>();
        private StateMachine<TempleteNode, Object> _treeStateMachine = new StateMachine<>(TreeStates.None);

        /**
         * Reads the debug flag from the template's context when the parser is constructed; an
         * unbound key counts as false.
         */
        private boolean _isPrint = Boolean.TRUE.equals(context().get("$print.token"));

        /**
         * Every container pushed is a ComplexTempleteNode or a subclass, so the cast holds.
         */
        private void addToCurrent(TempleteNode node) {
            if (!_stack.isEmpty()) {
                ComplexTempleteNode complex = (ComplexTempleteNode) _stack.peek();
                complex.add(node);
            }
        }

        private void push(TempleteNode node) {
            _stack.push(node);
        }

        private void pop() {
            _stack.pop();
        }

        public FTTreeParser() {
            _stack.push(_current);
            defineTreeStates();
        }

        @Override
        public TempleteNode getTree() {
            return _current;
        }

        @Override
        public void onNodeReady(TempleteNode node) {
            _treeStateMachine.handle(node);

            if (_isPrint) {
                context().log("->" + node);
            }
        }

        private class NoneTempleteTreeState extends TempleteTreeState {

            @Override
            public void onHandle(TempleteNode node) {

                if (!defHandle(node)) {
                    addToCurrent(node);
                }

            }
        }

        /**
         * Inside an if block; the current container is the then or else list of the if on top of
         * _node.
         */
        private class TreeIfTempleteTreeState extends TempleteTreeState {

            // Open if nodes, innermost on top.
            Stack<IfTempleteNode> _node = new Stack<>();

            @Override
            public void onAttach(Object extra) {
                _node.push((IfTempleteNode) extra);
            }

            @Override
            public void onHandle(TempleteNode node) {
                if (!defHandle(node)) {
                    // Only Method nodes get here, because defHandle consumes everything else, so
                    // the End check below can never be true.
                    MethodTempleteNode method = (MethodTempleteNode) node;
                    // $() with no arguments ends the block: pop the then or else list, drop this
                    // if and return to the enclosing state. $(x) has one argument, so it is added
                    // as output instead.
                    if ("".equals(method.name()) && method.parameters().size() == 0) {
                        pop();
                        _node.pop();
                        _treeStateMachine.back();
                    } else if ("else".equals(method.name())) {
                        pop();
                        push(_node.peek().getElseNodes());
                    } else if (node.getType() == TempleteNode.End) {
                        _treeStateMachine.gotoState(TreeStates.Error, "error end in if");
                    } else {
                        addToCurrent(node);
                    }
                }
            }
        }

        /**
         * Like the if state but with no else handling, so $else() inside a list stays an ordinary
         * method call.
         */
        private class TreeListTempleteTreeState extends TempleteTreeState {

            @Override
            public void onHandle(TempleteNode node) {
                if (!defHandle(node)) {
                    MethodTempleteNode method = (MethodTempleteNode) node;
                    if ("".equals(method.name()) && method.parameters().size() == 0) {
                        pop();
                        _treeStateMachine.back();
                    } else if (node.getType() == TempleteNode.End) {
                        _treeStateMachine.gotoState(TreeStates.Error, "error end in list");
                    } else {
                        addToCurrent(node);
                    }
                }
            }
        }

        private void defineTreeStates() {
            _treeStateMachine.define(TreeStates.None, new NoneTempleteTreeState());
            _treeStateMachine.define(TreeStates.Tree_If, new TreeIfTempleteTreeState());
            _treeStateMachine.define(TreeStates.Tree_List, new TreeListTempleteTreeState());
            _treeStateMachine.define(TreeStates.Error, new TempleteTreeState() {
                @Override
                public void onHandle(TempleteNode node) {

                }
            });
        }


        /**
         * Shared first step for every tree state. if and list calls become block nodes: the block
         * is added to the current container, its body container is pushed and the machine enters
         * the block state, recording the current one. Other methods return false so the caller
         * decides; non-method nodes are added directly, except End, which is dropped, leaving any
         * unclosed block in the tree as it stands.
         */
        private boolean defHandle(TempleteNode node) {
            if (node instanceof MethodTempleteNode) {
                MethodTempleteNode method = (MethodTempleteNode) node;
                if ("if".equals(method.name())) {
                    IfTempleteNode ifNode = new IfTempleteNode(TempleteNode.If, method);
                    addToCurrent(ifNode);
                    // The then list, not the if node, is pushed, so body nodes land in it until
                    // $else() or $() pops it.
                    push(ifNode.getThenNodes());
                    _treeStateMachine.gotoState(TreeStates.Tree_If, ifNode);
                    return true;
                } else if ("list".equals(method.name())) {
                    ListTempleteNode listNode = new ListTempleteNode(TempleteNode.List, method);
                    addToCurrent(listNode);
                    // A list node is itself its body container, so it is pushed directly.
                    push(listNode);
                    _treeStateMachine.gotoState(TreeStates.Tree_List);
                    return true;
                }

                return false;

            }

            if (node.getType() != TempleteNode.End)
                addToCurrent(node);
            return true;
        }

        private abstract class TempleteTreeState extends StateMachine.State<TempleteNode, Object> {
        }

        private final class TreeStates {

            public final static int None = 1;
            public final static int Tree_If = None + 1;
            public final static int Tree_List = Tree_If + 1;
            public final static int Error = Tree_List + 1;
        }
    }
    //endregion


    //region --Pub--
    public interface TempleteMethod {
        /**
         * Receives the template's context and the evaluated arguments; the returned object is
         * appended to the output through StringBuilder.append.
         */
        Object call(TempleteContext context, MethodContext method);
    }

    /**
     * Evaluated arguments of one call: positional arguments in order, and options keyed by name,
     * where a repeated option name keeps its last value.
     */
    public class MethodContext {

        private Map<String, Object> _values = new HashMap<>();
        private List<Object> _args = new ArrayList<>();


        void putOption(String name, Object value) {
            _values.put(name, value);
        }

        void putArg(Object value) {
            _args.add(value);
        }

        /**
         * Null and missing both yield def. The cast is unchecked, so a value of another type
         * surfaces as a ClassCastException where the caller uses it as T.
         */
        public <T> T option(String name, T def) {
            Object v = _values.get(name);
            if (v == null)
                return def;
            return (T) v;
        }

        /**
         * Out-of-range indexes and null values both return def, so an unbound lookup behaves like
         * an omitted argument.
         */
        public <T> T arg(int index, T def) {
            if (index >= 0 && index < _args.size()) {
                Object v = _args.get(index);
                if (v == null)
                    return def;
                return (T) v;
            }

            return def;
        }

        /**
         * True only for an in-range, non-null value; the print method uses it to choose between
         * its second and third arguments.
         */
        public boolean hasArg(int index) {
            if (index >= 0 && index < _args.size()) {
                Object v = _args.get(index);
                if (v != null)
                    return true;
            }
            return false;
        }

        public int argCount() {
            return _args.size();
        }

    }

    /**
     * Name bindings for lookups, locally registered methods, an optional parent for method lookup
     * and a log target. The built-in methods live in a static map shared by every context.
     */
    public static class TempleteContext {

        /**
         * Built-in methods, used when neither this context nor its parents register the name.
         */
        private static Map<String, TempleteMethod> _globalMethodMap = new HashMap<String, TempleteMethod>() {{
            // Print method for $(...): with three or more arguments it prints arg 1 when arg 0 is
            // non-null and arg 2 otherwise; with two it prints arg 0 or falls back to arg 1; with
            // one it uses String.valueOf, so an unbound name prints null. $(nick, 'guest') prints
            // guest when nick is unbound.
            put("", (context, method) -> {
                if (method.argCount() >= 3) {
                    return String.valueOf(method.hasArg(0) ? method.arg(1, "") : method.arg(2, ""));
                }

                if (method.argCount() >= 2) {
                    return String.valueOf(method.arg(0, method.arg(1, "")));
                }

                Object arg = method.arg(0, null);
                return String.valueOf(arg);
            });

            // Condition method used by visitIf: a single argument is returned as is and judged
            // there; with two or more, the first two are compared with Objects.equals, so a bound
            // Long 3 does not equal the literal 3, which parses as an Integer.
            put("if", (context, methodContext) -> {

                if (methodContext.argCount() == 1) {
                    return methodContext.arg(0, null);
                }

                if (methodContext.argCount() > 1) {
                    return Objects.equals(methodContext.arg(0, null), methodContext.arg(1, null));
                }
                return false;
            });

            put("format", (context, methodContext) -> {

                // Pattern in arg 1, date in arg 0, defaulting to now. "HH" is the 24-hour clock.
                // The cast to Date fails on other arg types.
                SimpleDateFormat format = new SimpleDateFormat(methodContext.arg(1, "yyyy-MM-dd HH:mm:ss"));

                return format.format(methodContext.arg(0, new Date()));

            });


            // Returns a Date, which output shows through Date.toString unless it is passed to
            // format.
            put("date", (context, methodContext) -> {
                return new Date();
            });


        }};

        /**
         * Bindings for root names. true and false are bound because the tokenizer has no boolean
         * literals, so $if(flag, true) compares against Boolean.TRUE through this lookup.
         */
        private Map<String, Object> _map = new HashMap<String, Object>() {{
            put("true", true);
            put("false", false);
        }};
        private Map<String, TempleteMethod> _methodMap = new HashMap<>();
        private TempleteContext _parent;
        private Log _log;

        public void bind(String name, Object arg) {
            _map.put(name, arg);
        }

        public void unBind(String name) {
            _map.remove(name);
        }

        /**
         * Replaces the whole map with the caller's, so the true, false and $print.token entries
         * are gone unless the new map has them, and later bind() calls write into that map.
         */
        public void setBind(Map<String, Object> map) {
            _map = map;
        }

        public Object get(String name) {
            return _map.get(name);
        }

        public void bindAll(Map<String, Object> map) {
            for (String key : map.keySet()) {
                _map.put(key, map.get(key));
            }
        }

        public void register(String name, TempleteMethod method) {
            _methodMap.put(name, method);
        }


        /**
         * Changes the shared static map, so the method becomes visible to every template.
         */
        public static void registerGlobal(String name, TempleteMethod method) {
            _globalMethodMap.put(name, method);
        }

        /**
         * Used only by find(); name bindings are not inherited from the parent.
         */
        public void parent(TempleteContext context) {
            _parent = context;
        }

        /**
         * Lookup order is this context, then the parent chain, then the built-ins, so a local or
         * parent registration shadows a built-in of the same name, including if and the empty
         * name.
         */
        public TempleteMethod find(String name) {
            TempleteMethod method = _methodMap.get(name);
            if (_parent != null && method == null)
                method = _parent.find(name);

            if (method == null)
                method = _globalMethodMap.get(name);

            return method;
        }

        public void setLogger(Log log) {
            _log = log;
        }


        /**
         * Private, but callable from the parser classes because they are nested in the same
         * top-level class.
         */
        private void log(String msg) {
            if (_log != null) {
                _log.i(msg);
            } else {
                System.out.println(msg);
            }
        }
    }

    /**
     * Result of evaluating a name:value option; visitMethod recognises it and stores an option
     * instead of an argument.
     */
    public final class NameValue {
        private String _name;
        private Object _value;

        public NameValue(String name, Object value) {
            _name = name;
            _value = value;
        }

        public final String name() {
            return _name;
        }

        public final Object value() {
            return _value;
        }

    }

    /**
     * Renders the tree. Every render starts with null as the input and the block visitors pass it
     * on unchanged, so each access path starts from the context bindings; a non-null input appears
     * only while visitAccess walks down a path.
     */
    private class FTTempleteNodeVisitor implements TempleteNodeVisitor<Object, Object> {
        @Override
        public Object visitMethod(MethodTempleteNode node, Object input) {

            MethodContext context = new MethodContext();

            for (int i = 0; i < node.parameters().size(); i++) {
                Object arg = node.parameters().get(i).accept(this, input);
                if (arg instanceof NameValue) {
                    NameValue nv = (NameValue) arg;
                    context.putOption(nv.name(), nv.value());
                } else {
                    context.putArg(arg);
                }
            }

            // Arguments are evaluated before the lookup; an unknown name yields null.
            TempleteMethod method = context().find(node.name());
            if (method != null) {
                return method.call(context(), context);
            }

            return null;
        }

        @Override
        public Object visitLiteral(LiteralTempleteNode node, Object input) {
            return node.value();
        }

        /**
         * Asks Type for a property first and uses Reflect.get only when none is returned.
         */
        private Object accessValue(Object input, String name) {
            Type type = Type.getType(input);

            Type.Property property = type.getProerty(name);
            if (property != null) {
                return property.get(input);
            }

            return Reflect.get(input, name);
        }

        /**
         * Walks a path one segment per call. With user bound to a map whose address entry is a map
         * holding city X, user.address.city resolves user from the context, then address and city
         * by Map.get, giving X. A null at any segment ends the walk with null.
         */
        @Override
        public Object visitAccess(AccessTempleteNode node, Object input) {
            Object value = null;
            if (input != null) {
                Object name = node.name();
                if (name instanceof String) {
                    if (input instanceof Map) {
                        value = ((Map) input).get(name);
                    } else {
                        value = accessValue(input, (String) name);
                    }
                } else if (name instanceof Integer) {
                    if (input.getClass().isArray()) {
                        value = Array.get(input, (Integer) name);
                    }
                }
                if (node.child() != null && value != null) {
                    return visitAccess(node.child(), value);
                }
            } else {

                // At the root only String names are looked up, in the context bindings.
                Object name = node.name();
                if (name instanceof String) {
                    value = context().get((String) name);
                }
                if (node.child() != null && value != null) {
                    return visitAccess(node.child(), value);
                }
            }


            return value;
        }

        /**
         * Concatenates children in order; a null result, such as from an unknown method, is
         * appended by StringBuilder as the text null.
         */
        @Override
        public Object visitComplex(ComplexTempleteNode node, Object input) {
            StringBuilder builder = new StringBuilder();

            for (TempleteNode child : node.body()) {
                builder.append(child.accept(this, input));
            }
            return builder.toString();
        }

        @Override
        public Object visitIf(IfTempleteNode node, Object input) {

            // An if call with no arguments renders nothing, not even its else list.
            if (node.getCondition().parameters().size() < 1)
                return "";

            StringBuilder builder = new StringBuilder();

            Object value = node.getCondition().accept(this, input);
            boolean res = false;

            // Null is false, a Boolean is used as is, and any other value, including 0 or an empty
            // string, counts as true.
            if (value != null) {
                if (value instanceof Boolean) {
                    res = (boolean) value;
                } else {
                    res = true;
                }
            }

            if (res) {
                for (TempleteNode child : node.getThenNodes().body()) {
                    builder.append(child.accept(this, input));
                }
            } else {
                for (TempleteNode child : node.getElseNodes().body()) {
                    builder.append(child.accept(this, input));
                }
            }

            return builder.toString();
        }

        @Override
        public Object visitList(ListTempleteNode node, Object input) {

            MethodTempleteNode condition = node.getCondition();

            if (condition.parameters().size() < 1)
                return "";

            Object list = condition.parameter(0).accept(this, input);

            // The loop-variable name comes from a plain name in the second argument, e.g. u in
            // $list(users, u); otherwise it is item.
            TempleteNode keyNode = condition.parameter(1);
            String key = "item";
            if (keyNode != null && keyNode.getType() == TempleteNode.Access) {
                key = (String) ((AccessTempleteNode) keyNode).name();
            }

            StringBuilder builder = new StringBuilder();

            // Only Iterable values loop; arrays, maps and null produce an empty string.
            if (list instanceof Iterable) {
                for (Object item : (Iterable) list) {
                    // The item is bound in the shared context for the body and then removed, so an
                    // earlier binding with the same name is gone after the loop, and a nested list
                    // using the same name unbinds it for the rest of the outer body.
                    context().bind(key, item);
                    // visitComplex is called directly because accept() on this node would lead
                    // back to visitList.
                    builder.append(visitComplex(node, input));
                    context().unBind(key);
                }
            }

            return builder.toString();
        }

        @Override
        public Object visitNameValue(NameValueTempleteNode node, Object input) {
            return new NameValue(node.name(), node.value().accept(this, input));
        }
    }

    public abstract TempleteContext context();

    public abstract String build();


    /**
     * The concrete template: it owns the context and the source and parses lazily on the first
     * build().
     */
    private static class FTTemplete extends Template {

        private TempleteContext _context = new TempleteContext();
        private TempleteNode _node;
        private StringSource _stringSource;


        /**
         * $print.token turns on the parsers' token printing; unbound, it is off.
         */
        public FTTemplete(String templete) {
            _stringSource = new StringSource(templete);
            _context.bind("$print.token", false);
        }

        @Override
        public TempleteContext context() {
            return _context;
        }

        /**
         * The tree parser is created first because the node parser reports into it. Tokenizing,
         * node building and tree building run interleaved in one pass, each token handled as soon
         * as it is produced. A parse error only logs and stops, so _node still receives the
         * partial tree.
         */
        private void prepare() {


            TreeParser treeParser = new FTTreeParser();

            new FTTokenParser(_stringSource.getSource()).parse(new FTTempleteNodeParser(_stringSource, treeParser) {

                // Read once when the node parser is created, so binding $print.token to true has
                // effect only before the first build().
                private boolean isPrint = Boolean.TRUE.equals(context().get("$print.token"));

                @Override
                public void onParse(Token token) {
                    if (isPrint) {
                        _context.log(_stringSource.value(token) + ":" + token.Type);
                    }
                    super.onParse(token);
                }
            });


            _node = treeParser.getTree();
        }


        /**
         * Parsing happens once per instance; later calls re-render the cached tree against the
         * current bindings, so bound values can change between calls.
         */
        @Override
        public String build() {
            if (_node == null) {
                prepare();
            }

            // The root is a ComplexTempleteNode, whose visit returns a String, so the cast holds.
            return (String) _node.accept(new FTTempleteNodeVisitor(), null);

        }
    }
    //endregion


    private Set<Character> flag = new HashSet<Character>() {{
        add('$');
        add('@');
    }};

    /**
     * An empty set falls back to the '$' label of TokenType.Flag.
     */
    public boolean isFlag(Character ch) {
        if (flag.isEmpty())
            return TokenType.Flag.value().charAt(0) == ch;
        return flag.contains(ch);
    }

    /**
     * Replaces the whole set; with no arguments it is empty and only '$' counts. It matters only
     * before the first build(), which parses once, and compile() hands the same instance to every
     * caller with equal text.
     */
    public void setFlag(Character... flags) {
        flag = new HashSet<>();
        flag.addAll(Arrays.asList(flags));
    }
}
