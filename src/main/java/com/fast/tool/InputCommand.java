/*
 * Parses whitespace-separated text lines into a command name, positional arguments and dash
 * options, then validates and dispatches them. CommandManager keeps CommandInfo definitions and
 * CommandHandler callbacks keyed by lowercase name. Its command(text) parses a line, checks it
 * against the matching definition, attaches the definition and runs the handler. CommandLoop feeds
 * lines from a Scanner to a manager, calling the CommandTip hooks around each line, and
 * CommandClient builds such a loop over a socket's streams. Normal output goes to the manager's
 * PrintStream; errors always go to standard error.
 */
package com.fast.tool;

import com.fast.Caller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class InputCommand
{

    /**
     * Demo entry point: defines two commands and reads lines from standard input forever; given a
     * port, it also serves the same commands to socket clients.
     */
    public static void main(String... args)
    {
        // The optional first argument is a port parsed with Integer.parseInt, so a non-numeric
        // value throws before anything starts.
        if (args.length > 0)
        {
            int port = Integer.parseInt(args[0]);
            // The server gets its own thread because startServer loops forever; the standard-input
            // loop below then occupies the main thread.
            new Thread(() ->
            {
                try
                {
                    // The connection callback is an empty lambda, but it is non-null, and that is
                    // what makes startServer start each client.
                    CommandClient.startServer(commands(), new CommandTip()
                    {
                    }, port, client -> {
                    });
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }).start();
        }
        createLoop(new Scanner(System.in), commands(), new CommandTip()
        {
        }).start();
    }

    /**
     * Each call builds a new manager, so the console loop and the socket server share neither
     * definitions nor output stream.
     */
    private static CommandManager commands()
    {
        CommandManager manager = new CommandManager();
        // test takes an optional -p; test2 clears isOption on -o, making it required, so test2
        // without -o fails verify.
        manager.define("test", "测试功能",
                info -> info.option("p", "文件路径")).define("test2", "测试功能",
                info -> info.option("o", "output", param -> param.isOption = false));
        // Lookups ignore case because defineHandler lowercases the key and parsing lowercases the
        // command name.
        manager.defineHandler("test", command -> manager.print("test %s\n", command.option("p", "")))
                .defineHandler("test2", command -> manager.print("test2 %s\n", command.option("o", "")));
        return manager;
    }

    public interface CommandHandler
    {
        void handle(InputCommand command);
    }

    /**
     * before() is called ahead of each wait for input and later() after each handled line; both do
     * nothing by default.
     */
    public static abstract class CommandTip
    {
        public void before()
        {

        }

        public void later()
        {

        }
    }

    public interface CommandClientConnection
    {
        void onConnected(CommandClient client);
    }

    public static class CommandClient
    {
        private CommandLoop loop;

        /**
         * Each client's loop runs on the accepting thread, so the next accept waits until the
         * current client's input ends.
         */
        public static void startServer(CommandManager manager, CommandTip tip,
                int port, CommandClientConnection connection)
                throws IOException
        {
            ServerSocket server = new ServerSocket(port);
            while (true)
            {
                Socket client = server.accept();
                CommandClient commandClient = new CommandClient(
                        client.getInputStream(), client.getOutputStream(),
                        manager,tip);
                // Without a connection callback the client is built but never started; the socket
                // is closed once the client's loop ends.
                if(connection != null)
                {
                    connection.onConnected(commandClient);
                    commandClient.start();
                }
                client.close();
            }
        }

        public CommandClient(InputStream in, OutputStream out,
                CommandManager manager, CommandTip tip)
        {
            // setPrintStream changes the shared manager, so each new client redirects that
            // manager's output to its own socket and replaces the previous client's stream.
            loop = new CommandLoop(new Scanner(in),
                    manager.setPrintStream(new PrintStream(out)), tip);
        }

        public void start()
        {
            loop.start();
        }

        public void stop()
        {
            loop.stop();
        }
    }

    public static CommandLoop createLoop(Scanner scanner,
            CommandManager manager, CommandTip tip)
    {
        return new CommandLoop(scanner, manager, tip);
    }

    public static class CommandLoop
    {

        private Scanner _scanner;
        private CommandTip _tip;
        private CommandManager _manager;
        private boolean _running = false;

        public CommandLoop(Scanner scanner, CommandManager manager,
                CommandTip tip)
        {
            _scanner = scanner;
            _tip = tip;
            _manager = manager;
        }

        public CommandLoop defineHandler(String name, CommandHandler handler)
        {
            _manager.defineHandler(name, handler);
            return this;
        }

        /**
         * before() runs ahead of the blocking read and later() only after a line is handled, so
         * when input closes, before() runs one last time without a matching later().
         */
        public void start()
        {
            _running = true;
            // Blocks on the next line; a closed input ends the loop.
            while (_running)
            {
                _tip.before();
                if (!_scanner.hasNextLine())
                    break;
                _manager.command(_scanner.nextLine());
                _tip.later();
            }
        }

        /**
         * Takes effect only when the loop returns to its condition, after the line being handled;
         * a loop blocked on input stays blocked.
         */
        public void stop()
        {
            _running = false;
        }
    }

    public static CommandInfo info()
    {
        return new CommandInfo();
    }

    public static class CommandInfo
    {
        private String name;
        private String des;

        /**
         * toString joins parameter names with single spaces for the usage line: parameters src and
         * dst print as src dst, and none prints an empty string.
         */
        private List<ParameterInfo> parameters = new ArrayList<ParameterInfo>()
        {
            @Override
            public String toString()
            {
                StringBuilder builder = new StringBuilder();
                Iterator<ParameterInfo> iterator = iterator();
                if (iterator.hasNext())
                    builder.append(iterator.next().getName());
                while (iterator.hasNext())
                {
                    builder.append(" " + iterator.next().getName());
                }
                return builder.toString();
            }
        };

        /**
         * Keyed by both long and short name, so an option with a short name is stored twice and
         * appears twice when values() is iterated.
         */
        private Map<String, ParameterInfo> options = new HashMap<>();

        public String getName()
        {
            return name;
        }

        public CommandInfo setName(String name)
        {
            this.name = name;
            return this;
        }

        public String getDes()
        {
            return des;
        }

        public CommandInfo setDes(String des)
        {
            this.des = des;
            return this;
        }

        public List<ParameterInfo> parameters()
        {
            return parameters;
        }

        /**
         * Registering help up front lets every command accept -help.
         */
        public CommandInfo()
        {
            option(new ParameterInfo("help", ""));
        }

        public CommandInfo option(ParameterInfo info)
        {
            options.put(info.getName(), info);
            if (info.getShortName() != null)
                options.put(info.getShortName(), info);
            return this;
        }

        /**
         * The caller edits the info before it is registered, so a short name set there is indexed
         * as well; one set later is not.
         */
        public CommandInfo option(String name, String des,
                Caller<ParameterInfo> caller)
        {
            ParameterInfo info = new ParameterInfo(name, des);
            caller.call(info);
            option(info);
            return this;
        }

        public CommandInfo option(String name, String des)
        {
            return option(name, des, param -> {
            });
        }

        public CommandInfo parameter(String name, String des,
                Caller<ParameterInfo> caller)
        {
            ParameterInfo info = new ParameterInfo(name, des);
            caller.call(info);
            parameter(info);
            return this;
        }

        public CommandInfo parameter(String name, String des)
        {
            return parameter(name, des, param -> {
            });
        }

        public CommandInfo parameter(ParameterInfo info)
        {
            parameters.add(info);
            return this;
        }

        /**
         * Checks three things and stops at the first failure: enough positional args, every given
         * option known by long or short name, and every required option present. With two declared
         * parameters, copy a has one arg and fails the first check; --p is stored under the key -p
         * and fails the second.
         */
        public boolean verify(CommandManager manager, InputCommand command)
        {
            if (command.args().length < parameters.size())
            {
                manager.error(
                        "addParameter less than " + parameters.size());
                return false;
            }
            for (String name : command.options().keySet())
            {
                if (!options.containsKey(name))
                {
                    manager.error(
                            name + "optional addParameter is unknown\n");
                    return false;
                }
            }
            // A required option may be given by its long or its short name.
            for (ParameterInfo info : options.values())
            {
                if (!info.isOption && !command.options()
                        .containsKey(info.getName()) && (info.getShortName() == null
                        || !command.options().containsKey(info.getShortName())))
                {
                    manager.error(this.name + " is meed but not found\n");
                    return false;
                }
            }
            return true;
        }

        /**
         * Lists each option under its long name once per map key, with the name left-justified in
         * 30 columns.
         */
        public void help(CommandManager manager)
        {
            if (options.size() > 0)
            {
                manager.print("Usage:\t%s [OPTIONS] %s\n\n", getName(),
                        parameters.toString());
                if (getDes() != null)
                {
                    manager.print(getDes() + "\n\n");
                }
                if (options.size() > 0)
                {
                    manager.print("Options:\n");
                    for (ParameterInfo info : options.values())
                    {
                        manager.print("\t\t-%-30s%s\n", info.getName(),
                                info.getDes());
                    }
                }
            }
        }
    }

    /**
     * isOption true means optional; verify rejects a command that lacks an option whose isOption
     * is false.
     */
    public static class ParameterInfo
    {
        private String name;

        private String shortName;

        private String des;

        public ParameterInfo(String name, String shortName, String des,
                boolean isOption)
        {
            this.name = name;
            this.shortName = shortName;
            this.des = des;
            this.isOption = isOption;
        }

        public ParameterInfo(String name, String des, boolean isOption)
        {
            this(name, null, des, isOption);
        }

        public ParameterInfo(String name, String des)
        {
            this(name, null, des, true);
        }

        /**
         * Declared after the constructors, but field initializers run before constructor bodies,
         * so the value the constructor assigns is the one kept.
         */
        private boolean isOption = true;

        public boolean isOption()
        {
            return isOption;
        }

        public void setOption(boolean option)
        {
            isOption = option;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getShortName()
        {
            return shortName;
        }

        public void setShortName(String shortName)
        {
            this.shortName = shortName;
        }

        public String getDes()
        {
            return des;
        }

        public void setDes(String des)
        {
            this.des = des;
        }
    }

    public static class CommandManager
    {

        /**
         * Both maps are keyed by lowercase name; a second define or defineHandler for the same
         * name replaces the first.
         */
        private Map<String, CommandInfo> _infos = new HashMap<>();
        private Map<String, CommandHandler> _handlers = new HashMap<>();

        private PrintStream out;

        public CommandManager()
        {
            this(System.out);
        }

        /**
         * Built-in help: given an argument it prints that command's details, otherwise one line
         * per defined command; defining another help replaces this one.
         */
        public CommandManager(PrintStream out)
        {
            this.out = out;
            define(InputCommand.info().setName("help").setDes("查看帮助"));
            defineHandler("help", command ->
            {
                if (command.args().length > 0)
                {
                    CommandInfo info = _infos.get(command.arg(0).toLowerCase());
                    if (info != null)
                    {
                        info.help(this);
                    }
                    else
                        error("not found command " + command.arg(0) + "\n");
                }
                else
                {
                    help();
                }
            });
        }

        public CommandManager setPrintStream(PrintStream out)
        {
            this.out = out;
            return this;
        }

        public CommandManager define(CommandInfo info)
        {
            _infos.put(info.getName().toLowerCase(), info);
            return this;
        }

        public CommandManager define(String name, String desc,
                Caller<CommandInfo> caller)
        {
            CommandInfo info = InputCommand.info();
            info.setName(name);
            info.setDes(desc);
            caller.call(info);
            define(info);
            return this;
        }

        public CommandManager defineHandler(String name, CommandHandler handler)
        {
            _handlers.put(name.toLowerCase(), handler);
            return this;
        }

        /**
         * Returns null when the name is undefined or verify fails; a defined command without a
         * handler is still attached and returned, and nothing runs.
         */
        public InputCommand command(String text)
        {
            InputCommand command = InputCommand.parser(text);
            if (_infos.containsKey(command.name()))
            {
                CommandInfo info = _infos.get(command.name());
                if (info.verify(this, command))
                {
                    command.attach(info);
                    if (_handlers.containsKey(command.name()))
                    {
                        _handlers.get(command.name()).handle(command);
                    }
                }
                else
                    return null;
            }
            else
            {
                error(command.name() + " command not found\n");
                return null;
            }
            return command;
        }

        public void print(String msg)
        {
            // Passing msg as the argument to %s keeps percent signs in it from being read as
            // format specifiers.
            print("%s", msg);
        }

        public void print(String format, Object... args)
        {
            out.printf(format, args);
            out.flush();
        }

        public void error(String msg)
        {
            error("%s", msg);
        }

        public void error(String format, Object... args)
        {
            // Errors ignore the stream set by setPrintStream, so socket clients do not receive
            // them.
            System.err.printf(format, args);
            System.err.flush();
        }

        public void help()
        {
            for (CommandInfo info : _infos.values())
            {
                printCommand(info);
            }
        }

        private void printCommand(CommandInfo info)
        {
            // %-12s pads the name to 12 columns so the descriptions line up.
            if (info.getDes() != null)
                print("%-12s%s\n", info.getName(), info.getDes());
            else
                print("%-12s\n", info.getName());
        }
    }

    public static InputCommand parser(String line)
    {
        if (line != null)
        {
            // Splits on runs of whitespace; leading whitespace produces an empty first token,
            // which then becomes the name.
            return parser(line.split("\\s+"));
        }
        return null;
    }

    public static InputCommand parser(String... args)
    {
        if (args.length < 1)
            return null;
        return new InputCommand(args);
    }

    private Map<String, String> _optionList = new HashMap<>();

    /**
     * Only the name is lowercased; options and args keep their case, and one leading dash is
     * stripped from option keys. Cp -r -o out.txt src gives name cp, options r=true and o=out.txt,
     * and args [src].
     */
    private InputCommand(String... args)
    {
        _name = args[0].trim().toLowerCase();
        // With only a name, args becomes empty; otherwise this copy is replaced below by the
        // tokens that are not options.
        if (args.length - 1 > 0)
        {
            _args = Arrays.copyOfRange(args, 1, args.length);
        }
        else
        {
            _args = new String[0];
        }
        if (args.length > 1)
        {
            List<String> argsList = new ArrayList<>();
            _optionList = new HashMap<>();
            for (int i = 1; i < args.length; i++)
            {
                if (args[i].startsWith("-"))
                {
                    // A final dash token has no value and becomes true; in -n -5 the -5 is not a
                    // value but a second option named 5.
                    if (i + 1 < args.length)
                    {
                        // A following dash token is not consumed as a value and is parsed as an
                        // option itself.
                        if (args[i + 1].startsWith("-"))
                            _optionList.put(args[i].substring(1), "true");
                        else
                            _optionList.put(args[i].substring(1), args[++i]);
                    }
                    else
                        _optionList.put(args[i].substring(1), "true");
                }
                else
                {
                    argsList.add(args[i]);
                }
            }
            _args = argsList.toArray(new String[0]);
        }
    }

    private String _name;
    private String[] _args;

    public String name()
    {
        return _name;
    }

    private CommandInfo _info;

    public void attach(CommandInfo info)
    {
        _info = info;
    }

    /**
     * Needs attach to have run, which CommandManager.command does only after verify passes.
     */
    public void help(CommandManager manager)
    {
        _info.help(manager);
    }

    public boolean isHelp()
    {
        return option("help", false);
    }

    /**
     * Compares against the lowercased name, so a name containing capitals never matches.
     */
    public boolean handle(String name, CommandHandler handler)
    {
        if (name.equals(name()))
        {
            handler.handle(this);
            return true;
        }
        return false;
    }

    public Map<String, String> options()
    {
        return _optionList;
    }

    public String option(String name, String def)
    {
        String v = _optionList.get(name);
        if (v == null)
            return def;
        return v;
    }

    /**
     * Boolean.parseBoolean is true only for true in any case, so -v yes reads as false, while a
     * bare -v was stored as true.
     */
    public boolean option(String name, boolean def)
    {
        String v = _optionList.get(name);
        if (v == null)
            return def;
        return Boolean.parseBoolean(v);
    }

    public String[] args()
    {
        return _args;
    }

    /**
     * No bounds check; an index outside args throws ArrayIndexOutOfBoundsException.
     */
    public String arg(int index)
    {
        return _args[index];
    }

    public String arg(int index, String def)
    {
        if (index < 0 || index >= _args.length)
            return def;
        return _args[index];
    }

    /**
     * The default passes through its string form, so an argument that is present but not numeric
     * throws NumberFormatException.
     */
    public int arg(int index, int def)
    {
        return Integer.parseInt(arg(index, def + ""));
    }

    public boolean arg(int index, boolean def)
    {
        return Boolean.parseBoolean(arg(index, def + ""));
    }
}
