/*
 * Resolves named string settings through chains of ConfigProvider sources such as properties
 * files, JSON, environment variables, command-line arguments and in-memory options. Config.from
 * joins providers into a ProviderList, where each provider falls back to the next through a lazy
 * Default, and wraps the list in a ProviderConfig, which scopes names by a sub prefix, inside a
 * WrapperConfig, which caches values and expands those starting with ">>" as templates. Reload
 * notifications travel from providers through the list and ProviderConfig to WrapperConfig, which
 * clears its cache. define runs a Builder and registers the result in a static map by name.
 * instance() returns the config defined under "" or lazily loads one from the static location.
 */
package com.fast;

import com.fast.data.json.JSONException;
import com.fast.data.json.JSONObject;
import com.fast.tool.Creaters;
import com.fast.tool.IO;
import com.fast.tool.InputCommand;
import com.fast.tool.Safe;
import com.fast.tool.Template;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class Config extends Reloadable.ReloadObject {
    /**
     * A Map view whose entry set is System.getenv() on every call; AbstractMap.get scans that set,
     * so each lookup reads the current environment, one entry at a time.
     */
    static Map<String, String> env = new AbstractMap<String, String>() {
        @Override
        @NotNull
        public Set<Entry<String, String>> entrySet() {
            return System.getenv().entrySet();
        }
    };
    public static final String Default = "";

    /**
     * A source of string values keyed by an optional sub prefix and a name; def is asked for a
     * value only when the provider chooses to fall back, which is how ProviderList chains
     * providers.
     */
    public interface ConfigProvider extends Reloadable {

        String getName();

        String value(String sub, String name, Default def);

        default String value(String name, Default def) {
            return value(null, name, def);
        }

        default Set<String> childs() {
            return childs(null);
        }

        /**
         * Reads the "$childs" key and splits it on commas, so "a,b" gives {a, b} and a missing key
         * gives an empty set; whitespace around commas is kept in the names.
         */
        default Set<String> childs(String sub) {
            String childs = value(sub, "$childs", () -> null);
            Set<String> keys = new HashSet<>();
            if (childs != null) {
                keys.addAll(Arrays.asList(childs.split(",")));
            }
            return Collections.unmodifiableSet(keys);
        }
    }

    public static class ConfigException extends Exception {

        public ConfigException(String message) {
            super(message);
        }

        public ConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Implemented by providers that can return a provider for a named nested section.
     */
    public interface Nestedrovider {
        ConfigProvider child(String name);
    }

    /**
     * A lazy fallback, so a provider can defer working out the default until it needs it.
     */
    public interface Default {
        String getDefault();
    }

    public abstract static class ConfigProviderBase extends Reloadable.ReloadObject
            implements ConfigProvider {
    }

    /**
     * Providers are consulted in the order they were added, so the first one that holds a name
     * decides its value.
     */
    public static class ProviderList extends ConfigProviderBase implements Nestedrovider {
        /**
         * The keys field is filled by the first childs call and returned unchanged by every later
         * call.
         */
        private List<ConfigProvider> providers = new ArrayList<>();
        private Set<String> keys;

        @Override
        public String getName() {
            return String.valueOf(providers);
        }

        @Override
        public String value(String sub, String name, Default def) {
            // An empty list answers with def at once, since the recursive lookup starts with
            // get(0) and would throw on it.
            if (providers.size() == 0) {
                return def.getDefault();
            }
            return value(providers, sub, 0, name, def);
        }

        public void add(ConfigProvider provider) {
            providers.add(provider);
            // Subscribes the list to each provider's reload notifications, so a reload of any
            // member is reported as a reload of the list.
            provider.addReloadNotifyListener(() -> notifyReload());
        }

        /**
         * Takes the provider at index and moves on; the last provider gets the caller's def, and
         * every earlier one gets a Default that recurses into the next. With A, B and C, A falls
         * back to B, B to C and C to def.
         */
        private String value(List<ConfigProvider> providers, String sub, int index, String name,
                             Default def) {
            ConfigProvider provider = providers.get(index++);
            // The lambda needs an effectively final copy of the index after the increment.
            final int finalIndex = index;
            return provider
                    .value(sub,
                            name,
                            index >= providers.size() ? def : () -> ProviderList.this.value(providers, sub,
                                                                                             finalIndex,
                                                                                             name,
                                                                                             def));
        }

        /**
         * The first Nestedrovider member that returns a non-null child wins. If none does, the
         * result is a WrapperProvider around this whole list.
         */
        @Override
        public ConfigProvider child(String name) {
            for (ConfigProvider provider : providers) {

                if (provider instanceof Nestedrovider) {
                    ConfigProvider child = ((Nestedrovider) provider).child(name);
                    if (child != null) {
                        return child;
                    }
                }
            }
            return new WrapperProvider(this, name);
        }

        @Override
        public Set<String> childs(String sub) {
            if (keys == null) {
                Set<String> keys = new HashSet<>();
                for (ConfigProvider provider : providers) {
                    keys.addAll(provider.childs(sub));
                }
                this.keys = Collections.unmodifiableSet(keys);
            }
            return this.keys;
        }
    }

    /**
     * Flat properties; a scoped name is looked up as sub + "." + name, so sub "db" and name "url"
     * read "db.url".
     */
    public static class PropertiesProvider extends ConfigProviderBase {
        private Properties _properties;
        private String name;
        private String path;

        public PropertiesProvider(String name, byte[] data) throws IOException {
            this(name, new ByteArrayInputStream(data));
        }

        /**
         * Properties.load leaves the stream open, so the caller still owns it. No path is kept, so
         * reload does nothing for this provider.
         */
        public PropertiesProvider(String name, InputStream in) throws IOException {
            this.name = name;
            _properties = new Properties();
            _properties.load(in);
        }

        /**
         * Keeps the path so that reload can read the file again.
         */
        public PropertiesProvider(String name, String path) throws IOException {
            this.name = name;
            this.path = path;
            this._properties = new Properties();
            _properties.load(new FileInputStream(path));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String value(String sub, String name, Default def) {
            // The fallback is computed before the lookup, so in a ProviderList the later providers
            // are queried too, though a property present here still wins.
            return _properties
                    .getProperty(sub == null ? name : sub + "." + name, def.getDefault());
        }

        public void reload() throws ConfigException {
            if (path != null) {
                // The field is replaced only after a full load, so a failed load keeps the old
                // properties.
                Properties properties = new Properties();
                try (FileInputStream io = new FileInputStream(path)) {
                    properties.load(io);
                } catch (IOException e) {
                    throw new ConfigException("reload " + path + " failed", e);
                }
                _properties = properties;
                // Notifies only after the swap, so listeners such as a WrapperConfig cache see the
                // new properties when they reload.
                notifyReload();
            }
        }
    }

    /**
     * Reads top-level keys of one JSON object. Nesting goes through child, which wraps a nested
     * object in a provider of its own.
     */
    public static class JSONConfigProvider extends ConfigProviderBase
            implements Nestedrovider {
        private JSONObject _properties;
        private String name;
        private Set<String> keys;

        public JSONConfigProvider(String name, InputStream in) throws IOException, JSONException {
            this(name, IO.readString(in));
        }

        public JSONConfigProvider(String name, String in) throws JSONException {
            this(name, new JSONObject(in));
        }

        private JSONConfigProvider(String name, JSONObject in) {
            this.name = name;
            this._properties = in;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String value(String sub, String name, Default def) {
            // The sub argument is ignored here. The default is evaluated before optString looks up
            // the name.
            return _properties.optString(name, def.getDefault());
        }

        @Override
        public ConfigProvider child(String name) {
            // Only a value that is itself a JSON object becomes a child provider; it shares this
            // provider's name.
            JSONObject in = _properties.optJSONObject(name);
            if (in != null) {
                return new JSONConfigProvider(this.name, in);
            }
            // For a missing or non-object key, the result is a provider that answers every lookup
            // with its default.
            return new ConfigProviderBase() {
                @Override
                public String getName() {
                    return JSONConfigProvider.this.name;
                }

                @Override
                public String value(String sub, String name, Default def) {
                    return def.getDefault();
                }
            };
        }

        /**
         * Lists the top-level keys whose values are JSON objects, ignoring sub; the set is built
         * once and reused.
         */
        @Override
        public Set<String> childs(String sub) {
            if (keys == null) {
                Set<String> keys = new HashSet<>();
                for (String key : _properties.keySet()) {
                    JSONObject jsonObject = _properties.optJSONObject(key);
                    if (jsonObject != null) {
                        keys.add(key);
                    }
                }
                this.keys = Collections.unmodifiableSet(keys);
            }
            return this.keys;
        }
    }

    /**
     * An in-memory map filled through put. Every value is stored as its string form, so
     * put("port", 8080) stores "8080".
     */
    public static class OptionProvider extends ConfigProviderBase implements Nestedrovider {
        private Map<String, String> properties = new HashMap<>();
        private String name;
        private String path;

        public OptionProvider(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Uses containsKey, so a name stored with a null value returns null rather than the
         * default.
         */
        @Override
        public String value(String sub, String name, Default def) {
            name = sub == null ? name : sub + "." + name;
            if (properties.containsKey(name)) {
                return properties.get(name);
            }
            return def.getDefault();
        }

        /**
         * Every put overload returns this, so calls can be chained.
         */
        public OptionProvider put(String name, String value) {
            properties.put(name, value);
            return this;
        }

        public OptionProvider put(String name, boolean value) {
            properties.put(name, String.valueOf(value));
            return this;
        }

        public OptionProvider put(String name, int value) {
            properties.put(name, String.valueOf(value));
            return this;
        }

        public OptionProvider put(String name, long value) {
            properties.put(name, String.valueOf(value));
            return this;
        }

        public OptionProvider put(String name, float value) {
            properties.put(name, String.valueOf(value));
            return this;
        }

        public OptionProvider put(String name, Object value) {
            properties.put(name, String.valueOf(value));
            return this;
        }

        public OptionProvider put(String name, double value) {
            properties.put(name, String.valueOf(value));
            return this;
        }

        @Override
        public ConfigProvider child(String name) {
            return new WrapperProvider(this, name);
        }
    }

    /**
     * Delegates to an inner provider. With none set, getName gives "" and value gives the default,
     * and child returns null unless the inner provider is a Nestedrovider.
     */
    public static class WrapperProvider extends ConfigProviderBase implements Nestedrovider {
        private ConfigProvider provider;
        private String sup;

        public void setProvider(ConfigProvider provider) {
            this.provider = provider;
        }

        public WrapperProvider(ConfigProvider provider, String name) {
            this.provider = provider;
            this.sup = name;
        }

        /**
         * Leaves the provider null until setProvider is called.
         */
        public WrapperProvider() {
        }

        @Override
        public String getName() {
            if (provider != null) {
                return provider.getName();
            }
            return "";
        }

        @Override
        public String value(String sub, String name, Default def) {
            if (provider != null) {
                return provider.value(sub, name, def);
            }
            return def.getDefault();
        }

        @Override
        public ConfigProvider child(String name) {
            if (provider instanceof Nestedrovider) {
                return ((Nestedrovider) provider).child(name);
            }
            return null;
        }
    }

    /**
     * Collects providers into getProviders(); define calls build() before reading that list, and
     * the order of adds becomes lookup priority.
     */
    public interface Builder {

        List<ConfigProvider> getProviders();

        default Builder properties(String name, InputStream stream) throws IOException {
            getProviders().add(Factory.properties(name, stream));
            return this;
        }

        default Builder properties(String name, File file) throws IOException {
            getProviders().add(Factory.properties(name, file));
            return this;
        }

        /**
         * Picks the format by file-name suffix: "app.json" is read as JSON, and any file that ends
         * in neither suffix is filtered out. The file path serves as the provider name.
         */
        default Builder dir(File dir) throws IOException, JSONException {
            List<File> files = IO.list(dir, file -> file.getName().endsWith("properties") || file.getName().endsWith("json"));
            for (File file : files) {
                if (file.getName().endsWith("properties")) {
                    properties(file.getPath(), file);
                } else if (file.getName().endsWith("json")) {
                    json(file.getPath(), file);
                }
            }
            return this;
        }

        /**
         * A file with any other suffix is skipped silently here, whereas Factory.file throws for
         * it.
         */
        default Builder file(File file) throws IOException, JSONException {
            if (file.getName().endsWith("properties")) {
                properties(file.getPath(), file);
            } else if (file.getName().endsWith("json")) {
                json(file.getPath(), file);
            }
            return this;
        }

        /**
         * The path's file name only selects the format; the data is loaded as a class-loader
         * resource under the given name.
         */
        default Builder resoure(String name, String path) throws IOException, JSONException {
            File file = new File(path);
            if (file.getName().endsWith("properties")) {
                properties(name, this.getClass().getClassLoader().getResourceAsStream(path));
            } else if (file.getName().endsWith("json")) {
                json(name, this.getClass().getClassLoader().getResourceAsStream(path));
            }
            return this;
        }


        default Builder env() {
            getProviders().add(Factory.env());
            return this;
        }

        /**
         * The caller fills the option provider before it joins the list.
         */
        default Builder option(String name, Caller<OptionProvider> caller) {
            OptionProvider option = Factory.option(name);
            caller.call(option);
            getProviders().add(option);
            return this;
        }

        default Builder def() throws IOException {
            getProviders().add(Factory.def());
            return this;
        }

        default Builder provider(ConfigProvider provider) {
            getProviders().add(provider);
            return this;
        }


        default Builder json(String name, InputStream stream) throws IOException, JSONException {
            getProviders().add(new JSONConfigProvider(name, stream));
            return this;
        }

        default Builder json(String name, String stream) throws IOException, JSONException {
            getProviders().add(new JSONConfigProvider(name, stream));
            return this;
        }

        default Builder json(String name, File file) throws IOException, JSONException {
            json(name, new FileInputStream(file));
            return this;
        }

        default Builder args(String name, String[] args) {
            getProviders().add(Factory.args(name, args));
            return this;
        }

        void build() throws IOException;
    }

    public static Config define(Builder builder) throws IOException {
        return define("", builder);
    }

    /**
     * Runs build, merges the providers into one Config and registers it under name, replacing any
     * earlier one with that name.
     */
    public static Config define(String name, Builder builder) throws IOException {
        builder.build();
        Config from = Config
                .from(builder.getProviders().toArray(new Config.ConfigProvider[0]));
        configs.put(name, from);
        return from;
    }

    /**
     * Returns null when nothing has been defined under that name.
     */
    public static Config config(String name) {
        return configs.get(name);
    }

    public static class Factory {
        /**
         * The environment variable's name is sub + "." + name, or just name without a sub; def is
         * called only when the variable is absent.
         */
        public static ConfigProvider env() {

            return new ConfigProviderBase() {
                @Override
                public String getName() {
                    return "env";
                }

                @Override
                public String value(String sub, String name, Default def) {
                    String v = env.get(sub == null ? name : sub + "." + name);
                    return v != null ? v : def.getDefault();
                }
            };
        }

        /**
         * The arguments are parsed once, when the provider is created, and each lookup reads the
         * parsed command.
         */
        public static ConfigProvider args(final String name, String[] args) {
            InputCommand cmd = InputCommand.parser(args);
            return new ConfigProviderBase() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String value(String sub, String name, Default def) {
                    name = sub == null ? name : sub + "." + name;
                    // "$" alone gives the command's name.
                    if ("$".equals(name)) {
                        return cmd.name();
                    }
                    // "$2" reads positional argument 2. A suffix that Safe.to cannot turn into a
                    // number gives -1 and falls through to an option lookup of the whole name.
                    if (name.startsWith("$")) {
                        Integer i = Safe.to(name.substring(1), -1);
                        if (i != -1) {
                            return cmd.arg(i, def.getDefault());
                        }
                    }
                    return cmd.option(name, def.getDefault());
                }
            };
        }

        public static ConfigProvider properties(String name, InputStream stream) throws IOException {
            return new PropertiesProvider(name, stream);
        }

        public static ConfigProvider properties(String name, File file) throws IOException {
            return new PropertiesProvider(name, file.getPath());
        }

        public static ConfigProvider properties(File file) throws IOException {
            return properties(file.getPath(), new FileInputStream(file));
        }

        /**
         * Reads properties from the static location, which setLocation can replace.
         */
        public static ConfigProvider def() throws IOException {
            return properties("default", location.reader());
        }

        public static ConfigProvider json(String name, InputStream stream) throws IOException, JSONException {
            return new JSONConfigProvider(name, stream);
        }

        public static ConfigProvider json(String name, File file) throws IOException, JSONException {
            return json(name, new FileInputStream(file));
        }

        public static ConfigProvider provider(ClassLoader loader, String name) throws Exception {
            IObjectCreator<ConfigProvider> creator = Creaters.simple(loader, name);
            return creator.instance();
        }

        public static ConfigProvider provider(String name) throws Exception {
            IObjectCreator<ConfigProvider> creator = Creaters.simple(name);
            return creator.instance();
        }

        /**
         * Unlike Builder.file, throws NotSupportException for a suffix that is neither properties
         * nor json.
         */
        public static ConfigProvider file(File file) throws IOException, JSONException {
            if (file.getName().endsWith("properties")) {
                return properties(file.getPath(), file);
            } else if (file.getName().endsWith("json")) {
                return json(file.getPath(), file);
            }
            throw new Verifier.NotSupportException("not support type file " + file.getName());
        }

        public static OptionProvider option(String name) {
            return new OptionProvider(name);
        }
    }

    public static OptionConfig option() {
        return new OptionConfig();
    }

    /**
     * ProviderConfig adapts the provider, and WrapperConfig adds the value cache and ">>" template
     * expansion.
     */
    public static Config from(ConfigProvider provider) {
        return new Config.WrapperConfig(new Config.ProviderConfig(provider));
    }

    /**
     * Providers are combined in array order, so earlier entries take priority.
     */
    public static Config from(ConfigProvider[] providers) {
        Config.ProviderList list = new Config.ProviderList();
        for (ConfigProvider provider : providers) {
            list.add(provider);
        }
        return Config.from(list);
    }

    public abstract String value(String name, String def);

    /**
     * Tries this config first, then each config in cfgs in turn, and ends with def.
     */
    public final String value(String name, String def, Config... cfgs) {
        return value(name, def, 0, cfgs);
    }

    /**
     * Trace of a.value("k", "d", b, c): a gives null, then b is asked at index 1, b gives null,
     * then c is asked at index 2, c gives null, and since 2 >= 2 the result is "d". A null from
     * value(name, null) counts as missing.
     */
    private final String value(String name, String def, int index, Config... cfgs) {
        String value = value(name, null);
        if (value != null) {
            return value;
        }
        if (index >= cfgs.length) {
            return def;
        }
        Config cfg = cfgs[index];
        // Reaching a config that is this one ends the search with def.
        if (cfg == this) {
            return def;
        }
        return cfg.value(name, def, index + 1, cfgs);
    }

    /**
     * Compares string forms: is("mode", 1, 0) is true when "mode" holds "1". A missing name
     * compares String.valueOf(def), so is("x", 0, 0) is true when "x" is absent.
     */
    public boolean is(String name, Object value, Object def) {
        String v = value(name, def + "");
        return v.equals(String.valueOf(value));
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case; any other text is false.
     */
    public boolean value(String name, boolean def, Config... cfgs) {
        String value = value(name, def + "", cfgs);
        return Boolean.parseBoolean(value);
    }

    /**
     * Text that does not parse, such as "abc" or " 8", falls back to def.
     */
    public int value(String name, int def, Config... cfgs) {
        String value = value(name, def + "", cfgs);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long value(String name, long def, Config... cfgs) {
        String value = value(name, def + "", cfgs);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The base child is a WrapperConfig that prefixes names with name + ".".
     */
    public Config child(String name) {
        return new Config.WrapperConfig(this, name);
    }

    /**
     * Empty by default; ProviderConfig and WrapperConfig override it.
     */
    public Set<String> childs() {
        return Collections.emptySet();
    }

    /**
     * Prefixes names, caches resolved non-null values per full key, and expands values starting
     * with ">>" as templates before caching them.
     */
    public static class WrapperConfig extends Config {
        private Config _config;
        private String _name;
        /**
         * Holds resolved values, keyed by the full prefixed name; reload clears it.
         */
        private Map<String, String> _values = new HashMap<>();

        public WrapperConfig(Config config, String name) {
            this._config = config;
            this._name = name;
            // Reloads of the wrapped config drop the cache and propagate to this wrapper's listeners.
            _config.addReloadNotifyListener(new Reloadable.ReloadNotifyListener() {
                @Override
                public void reload() {
                    _values.clear();
                    WrapperConfig.this.notifyReload();
                }
            });
        }

        public WrapperConfig(Config config) {
            this(config, null);
        }

        @Override
        public Config child(String name) {
            // A named wrapper's children lie under its own name.
            return _config.child(_name == null ? name : _name + "." + name);
        }

        @Override
        public Set<String> childs() {
            return _config.childs();
        }

        /**
         * With _name "db", a lookup of "url" uses the key "db.url".
         */
        @Override
        public String value(String name, String def) {
            String key;
            if (_name == null) {
                key = name;
            } else {
                key = _name + "." + name;
            }
            // A cached value is returned without consulting the wrapped config.
            String value = _values.get(key);
            if (value != null) {
                return value;
            }
            value = _config.value(key, def);
            if (value != null) {
                // The two-character marker is stripped, the rest is built as a template once, and
                // the expanded text is what gets cached.
                if (value.startsWith(">>")) {
                    _values.put(key, value = parser(value.substring(2)));
                } else {
                    _values.put(key, value);
                }
            }
            return value;
        }

        /**
         * Registers three template functions, each taking a key and an optional default: env reads
         * an environment variable, ps reads a system property, and value reads another key through
         * this wrapper. A null key throws RuntimeException.
         */
        private String parser(String value) {
            if (value == null) {
                return null;
            }
            Template template = Template.compile(value);
            template.context().register("env", (context, methodContext) -> {
                String key = methodContext.arg(0, null);
                String def = methodContext.arg(1, null);
                if (key == null) {
                    throw new RuntimeException("env key is null");
                }
                String res = System.getenv(key);
                if (res != null) {
                    return res;
                }
                return def;
            });
            template.context().register("ps", (context, methodContext) -> {
                String key = methodContext.arg(0, null);
                String def = methodContext.arg(1, null);
                if (key == null) {
                    throw new RuntimeException("env key is null");
                }
                String res = System.getProperty(key);
                if (res != null) {
                    return res;
                }
                return def;
            });
            template.context().register("value", (context, methodContext) -> {
                String key = methodContext.arg(0, null);
                String def = methodContext.arg(1, null);
                if (key == null) {
                    throw new RuntimeException("env key is null");
                }
                // Resolves through this wrapper, so the key gets this wrapper's prefix and its
                // result is cached and expanded too.
                return WrapperConfig.this.value(key, def);
            });
            return template.build();
        }
    }

    /**
     * Answers every name with the given default.
     */
    public static class EmtpyConfig extends Config {
        @Override
        public String value(String name, String def) {
            return def;
        }
    }

    /**
     * Adapts a ConfigProvider, passing sub as the prefix of every lookup; child configs of a
     * Nestedrovider provider are kept in childs by name.
     */
    public static class ProviderConfig extends Config {
        private final ConfigProvider provider;
        private Map<String, ProviderConfig> childs = new HashMap<>();
        private String sub;

        public ProviderConfig(ConfigProvider provider) {
            this(null, provider);
        }

        public ProviderConfig(String sub, ConfigProvider provider) {
            this.sub = sub;
            this.provider = provider;
            // ConfigProvider extends Reloadable, so this test passes for any non-null provider.
            if (this.provider instanceof Reloadable) {
                provider.addReloadNotifyListener(() -> ProviderConfig.this.notifyReload());
            }
        }


        @Override
        public Config child(String name) {
            if (provider instanceof Nestedrovider) {
                ConfigProvider child = ((Nestedrovider) provider).child(name);
                if (child != null) {
                    // A top-level child gets its own name as sub, and a nested one gets the joined
                    // path, so "pool" under "db" becomes "db.pool".
                    if (sub == null) {
                        return Safe.value(childs, name, () -> new ProviderConfig(name, child));
                    } else {
                        return Safe.value(childs, name, () -> new ProviderConfig(sub + "." + name, child));
                    }
                }
            }
            return super.child(name);
        }

        @Override
        public Set<String> childs() {
            return provider.childs(sub);
        }

        @Override
        public String value(String name, String def) {
            // Wraps def in a Default that returns it as it is.
            return provider.value(sub, name, () -> def);
        }
    }

    /**
     * A map-backed config that is also its own Configurer; put(name, Class) stores the class name.
     */
    public static class OptionConfig extends Config implements Config.Configurer {
        private Map<String, String> _map = new HashMap<>();

        public Config wrapper() {
            return new WrapperConfig(this);
        }

        @Override
        public String value(String name, String def) {
            // A stored null counts as missing and yields def.
            String value = _map.get(name);
            if (value == null) {
                return def;
            }
            return value;
        }

        @Override
        public OptionConfig put(String name, String value) {
            _map.put(name, value);
            return this;
        }

        public OptionConfig put(String name, Class<?> cls) {
            return put(name, cls.getName());
        }

        public OptionConfig put(String name, Object value) {
            return put(name, String.valueOf(value));
        }

        @Override
        public Config getConfig() {
            return this;
        }
    }

    /**
     * The file read by instance() and Factory.def; setLocation must run before the first
     * instance() call to take effect there.
     */
    private static IO.Location location = IO.file("application.properties");


    /**
     * The fallback config that instance() returns when nothing is registered under ""; setConfig
     * sets it directly.
     */
    private static Config _config;

    /**
     * add appends to any existing value: with "k" holding "a", add("k", "b") stores "a,b", and
     * with "k" absent it stores "b".
     */
    public interface Configurer {
        Configurer put(String name, String value);

        Config getConfig();

        default Configurer add(String name, String value, String mid) {
            String oldValue = getConfig().value(name, null);
            if (oldValue == null) {
                put(name, value);
            } else {
                put(name, oldValue + mid + value);
            }
            return this;
        }

        default Configurer add(String name, String value) {
            this.add(name, value, ",");
            return this;
        }
    }

    /**
     * Registry of defined configs by name; instance() looks up the default one here.
     */
    private static Map<String, Config> configs = new HashMap<>();

    public static void setLocation(IO.Location loc) {
        location = loc;
    }

    public static void setConfig(Config config) {
        _config = config;
    }

    /**
     * Checks the registry first, then the cached _config, and only then loads the location file.
     * define registers the loaded config under "", so later calls take the first branch.
     */
    public synchronized static Config instance() {
        Config config = config("");
        if (config != null) {
            return config;
        }
        if (_config == null) {
            try {
                // try-with-resources closes the stream after define returns; PropertiesProvider
                // has already loaded it by then.
                try (InputStream in = location.reader()) {
                    _config = Config.define(new Builder() {
                        private List<ConfigProvider> providers;

                        {
                            providers = new ArrayList<>();
                        }

                        @Override
                        public void build() throws IOException {
                            // Adds a single properties provider named "def" read from the location
                            // stream.
                            properties("def", in);
                        }

                        @Override
                        public List<ConfigProvider> getProviders() {
                            return providers;
                        }
                    });
                }

            } catch (Exception e) {
                // Any failure is logged to stderr and replaced by a config that returns def for
                // every name except "config-state", which reports the error message.
                System.err.println("parser config file fail " + e.getMessage());
                _config = new Config() {
                    @Override
                    public String value(String name, String def) {
                        if ("config-state".equals(name)) {
                            return "parser config file fail " + e.getMessage();
                        }
                        return def;
                    }
                };
            }
        }
        return _config;
    }


}
