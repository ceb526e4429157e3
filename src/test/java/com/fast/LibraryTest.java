/*
 * Exercises the library's main features end to end with JUnit 5. Commands are run directly and
 * over a TCP socket, and terminal escape codes, string splitting and seeded random draws are
 * checked. Also covered: a file-backed config with child views and reloads, an annotated HTTP
 * interface proxy against an in-process server, annotated SQL scripts on a temporary SQLite file,
 * and JSON parsing. Each test creates its own fixtures (temp directories from @TempDir, ports
 * chosen by the OS, local servers) and stops any server it starts.
 */
package com.fast;

import com.fast.data.json.JSONObject;
import com.fast.data.store.DataEntity;
import com.fast.data.store.Database;
import com.fast.data.store.an.Script;
import com.fast.data.store.an.Session;
import com.fast.data.store.an.SessionType;
import com.fast.request.Transmitter;
import com.fast.request.an.Body;
import com.fast.request.an.Interface;
import com.fast.request.an.Method;
import com.fast.request.an.Query;
import com.fast.request.an.Value;
import com.fast.tool.AnsiCode;
import com.fast.tool.InputCommand;
import com.fast.tool.RandomStrategy;
import com.fast.tool.StrUtil;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class LibraryTest
{
    @Test
    void commandTypedInAnotherCaseFindsItsHandler()
    {
        // Handlers append to this list in call order, so one assertion checks both which handler
        // ran and the option value it parsed.
        List<String> seen = new ArrayList<>();
        InputCommand.CommandManager manager = new InputCommand.CommandManager();
        manager.define("Build", "", info -> info.option("p", ""));
        manager.defineHandler("Build", command -> seen.add(command.option("p", "")));
        // The command is typed as "BUILD" but defined as "Build", so the handler only runs if
        // command names match regardless of case.
        manager.command("BUILD -p out");
        assertEquals(List.of("out"), seen);
        // A name with no definition gives null instead of throwing.
        assertNull(manager.command("missing"));
        // "level" is the long name and "l" the short one; the handler reads the option by its
        // short name.
        manager.define("Pack", "", info -> info.option(new InputCommand.ParameterInfo("level", "l", "", false)).option("v", ""));
        manager.defineHandler("Pack", command -> seen.add(command.option("v", "") + command.option("l", "")));
        // Given without a value, -v reads as "true", and -l 9 reads as "9", so the handler appends
        // "true" + "9" = "true9".
        manager.command("pack -v -l 9");
        assertEquals(List.of("out", "true9"), seen);
    }

    @Test
    void terminalCodesSplitsAndSeededPicks()
    {
        // \33 is octal for ESC (27), so Bold renders as the SGR sequence ESC [ 1 m.
        assertEquals("\33[1m", AnsiCode.Bold.toString());
        // Erase-in-line codes: mode 1 clears to the start of the line and mode 0 clears to its
        // end.
        assertEquals("\33[1K", AnsiCode.clearLine(AnsiCode.ClearMode.ToBegin).toString());
        assertEquals("\33[0K", AnsiCode.clearLine(AnsiCode.ClearMode.ToEnd).toString());
        // Splitting the two-character string with 3 gives back the whole string as a single
        // element.
        assertArrayEquals(new String[]{"ab"}, StrUtil.split("ab", 3));
        RandomStrategy.setSeed(7);
        int first = RandomStrategy.rand(1000000);
        RandomStrategy.setSeed(7);
        // Picking from an array between seeding and drawing must not shift rand's sequence: the
        // next draw must still equal the first draw after seeding with 7.
        RandomStrategy.array(new String[]{"a", "b"});
        assertEquals(first, RandomStrategy.rand(1000000));
    }

    @Test
    void commandsAreServedOverASocket() throws Exception
    {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the command
        // server can bind that port.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
        InputCommand.CommandManager manager = new InputCommand.CommandManager();
        manager.define("echo", "", info -> info.option("t", ""));
        // The handler prints through the manager, and the client below expects that output as the
        // line "said hi".
        manager.defineHandler("echo", command -> manager.print("said %s\n", command.option("t", "")));
        int serverPort = port;
        Thread server = new Thread(() -> {
            try
            {
                // startServer runs on its own thread so the test thread can act as the client; any
                // exception just ends that thread.
                InputCommand.CommandClient.startServer(manager, new InputCommand.CommandTip() {}, serverPort, client -> {});
            } catch (Exception ignored)
            {
            }
        });
        // As a daemon, the server thread does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        java.net.Socket socket = null;
        // Retries the connection up to 50 times, 100 ms apart (about 5 s), until the server is
        // listening.
        for (int i = 0; i < 50 && socket == null; i++)
        {
            try { socket = new java.net.Socket("127.0.0.1", port); } catch (java.io.IOException e) { Thread.sleep(100); }
        }
        for (int i = 0; i < 2; i++)
        {
            // The server goes on to the next client after one closes its connection.
            try (java.net.Socket client = i == 0 ? socket : new java.net.Socket("127.0.0.1", port))
            {
                // The command is sent in upper case, and the newline ends the command line.
                client.getOutputStream().write("ECHO -t hi\n".getBytes());
                client.getOutputStream().flush();
                // A 5000 ms read timeout makes a missing reply fail the test instead of hanging
                // it.
                client.setSoTimeout(5000);
                assertEquals("said hi", new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream())).readLine());
            }
        }
    }

    @Test
    void childConfigCachesByKeyAndReloadRefreshes(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "a.properties");
        try (FileWriter w = new FileWriter(file)) { w.write("db.url=one\n"); }
        Config.PropertiesProvider provider = new Config.PropertiesProvider("a", file.getPath());
        // child("db") reads keys under the "db." prefix, so "url" resolves to db.url and "user" to
        // the missing db.user.
        Config db = Config.from(provider).child("db");
        assertEquals("one", db.value("url", "none"));
        assertEquals("none", db.value("user", "none"));
        try (FileWriter w = new FileWriter(file)) { w.write("db.url=two\n"); }
        // After reload, the child view made before it returns the new value.
        provider.reload();
        assertEquals("two", db.value("url", "none"));
        // Rewriting the file drops db.url; nested children join their prefixes, so pool's "size"
        // reads db.pool.size.
        try (FileWriter w = new FileWriter(file)) { w.write("db.pool.size=4\n"); }
        provider.reload();
        assertEquals("4", db.child("pool").value("size", "none"));
        // A failed reload keeps the properties last loaded.
        file.delete();
        // Reloading from a deleted file throws ConfigException.
        assertThrows(Config.ConfigException.class, provider::reload);
        assertEquals("4", Config.from(provider).value("db.pool.size", "none"));
    }

    @Interface(uri = "@(host)/echo")
    interface Echo
    {
        @Method(type = "POST")
        Pair send(@Value("host") String host, @Body String body);

        @Method(type = "GET", uri = "@(host)/echo?x=1")
        Pair find(@Value("host") String host, @Query("q") String q);
    }

    /**
     * Public fields named like the JSON keys "name" and "value" in the server's reply.
     */
    public static class Pair
    {
        public String name;
        public String value;
    }

    @Test
    void proxyPostSendsItsBody() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            // Echoes the body when there is one, otherwise the raw query, so the GET call gets its
            // query string back.
            String value = in.length > 0 ? new String(in, StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
            // The JSON is built by concatenation with no escaping, so echoed values here must
            // contain no quote or backslash.
            byte[] out = ("{\"name\":\"" + ex.getRequestMethod() + "\",\"value\":\"" + value + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // ObjectConvertBuilder turns each JSON reply into the method's return type, Pair.
            Echo echo = Transmitter.build(new com.fast.request.Request.ObjectConvertBuilder(), Echo.class);
            Pair pair = echo.send(base, "hello");
            assertEquals("POST", pair.name);
            assertEquals("hello", pair.value);
            // "a&b c" is form-encoded ('&' to %26, space to '+') and joined to x=1 with '&'.
            assertEquals("x=1&q=a%26b+c", echo.find(base, "a&b c").value);
            // Set.of calls the proxy's hashCode and contains calls its equals, so both must work
            // on the proxy, along with toString.
            assertTrue(Set.of(echo).contains(echo) && echo.toString() != null);
        } finally
        {
            server.stop(0);
        }
    }

    public static class User
    {
        public String name;
        public int age;
    }

    /**
     * $(argN) binds the method's N-th parameter, counting from arg0.
     */
    interface Users
    {
        @Script("create table user(name text, age int)")
        boolean create();

        /**
         * Returns the affected row count, which is 1 for a single insert.
         */
        @Script("insert into user values($(arg0), $(arg1))")
        int add(String name, int age);

        /**
         * The selected name and age columns fill the matching User fields.
         */
        @Script("select name, age from user where age > $(arg0)")
        List<User> older(int age);

        /**
         * Opens a session under the name passed in; addTx runs inside the session named "tx" until
         * commit ends it.
         */
        @Session(SessionType.Open)
        void open(String session);

        @Script(value = "insert into user values($(arg0), 40)", session = "tx")
        int addTx(String name);

        @Session(SessionType.Commit)
        void commit(String session);
    }

    @Test
    void entityRunsScriptsOnSqlite(@TempDir File dir) throws Exception
    {
        // Uses the SQLite JDBC driver with a database file in the temp directory.
        Config cfg = Config.option().put("driver", "org.sqlite.JDBC").put("url", "jdbc:sqlite:" + new File(dir, "t.db")).wrapper();
        DataEntity entity = new DataEntity(Database.builder(cfg).build());
        Users users = entity.build(Users.class);
        users.create();
        assertEquals(1, users.add("ann", 30));
        users.add("bob", 12);
        assertTrue(entity.existTable("user"));
        // Only ann (30) is over 20; bob (12) is not.
        List<User> found = users.older(20);
        assertEquals(1, found.size());
        assertEquals("ann", found.get(0).name);
        users.open("tx");
        users.addTx("dora");
        users.commit("tx");
        users.add("eve", 50);
        // A separate connection sees only committed rows: dora through the tx session and eve
        // added outside any session, giving a count of 2.
        try (java.sql.Connection other = java.sql.DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "t.db"));
             java.sql.ResultSet rows = other.createStatement().executeQuery("select count(*) from user where name in ('dora', 'eve')"))
        {
            assertEquals(2, rows.getInt(1));
        }
        // A session whose work fails is rolled back and ended, so a later commit finds nothing.
        assertThrows(IllegalStateException.class, () -> entity.session("tx", () -> { users.addTx("fay"); throw new IllegalStateException("stop"); }));
        users.commit("tx");
        try (java.sql.Connection other = java.sql.DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "t.db"));
             java.sql.ResultSet rows = other.createStatement().executeQuery("select count(*) from user where name = 'fay'"))
        {
            // A count of 0 shows the insert made inside the failed session was rolled back.
            assertEquals(0, rows.getInt(1));
        }
    }

    @Test
    void jsonReadsNestedValues() throws Exception
    {
        // The nested string holds an escaped quote, \" in the JSON text.
        JSONObject json = new JSONObject("{\"a\":{\"b\":\"x\\\"y\"},\"n\":3}");
        // The escape is decoded, giving x"y.
        assertEquals("x\"y", json.optJSONObject("a").optString("b"));
        assertEquals(3, json.optInt("n", 0));
        // A key with no value after the colon is a parse error.
        assertThrows(Exception.class, () -> new JSONObject("{\"a\":}"));
    }
}
