/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api

import groovy.io.FileType
import org.codehaus.groovy.control.CompilationUnit
import org.codehaus.groovy.control.CompilerConfiguration
import org.codehaus.groovy.runtime.wrappers.Wrapper
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.logging.Logger
import org.gradle.util.Configurable

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

class Project {
    final String name
    final File projectDir
    final Project parent
    final List<Project> allprojects = []
    final Map<String, Object> ext = [:]
    final Extensions extensions = new Extensions()
    final TaskContainer tasks = new TaskContainer()
    final Logger logger = new Logger()
    final List<MavenRepository> repositoryList = []
    final Set<String> appliedPlugins = new HashSet<>()
    /** The -P values of the build, shared by all its projects. */
    final Map<String, Object> startProperties
    def version = 'unspecified'

    Project(File dir, Map<String, Object> startProperties) {
        this.name = dir.name
        this.projectDir = dir.absoluteFile
        this.startProperties = startProperties
        allprojects.add(this)
    }

    Project(Project parent, String name) {
        this.name = name
        this.parent = parent
        this.projectDir = new File(parent.projectDir, name)
        this.startProperties = parent.startProperties
        allprojects.add(this)
        rootProject.allprojects.add(this)
    }

    Project getRootProject() {
        return parent == null ? this : parent.rootProject
    }

    File getRootDir() {
        return rootProject.projectDir
    }

    boolean hasProperty(String name) {
        return metaClass.hasProperty(this, name) != null || dynamicProperty(name) != null
    }

    def propertyMissing(String name) {
        List found = dynamicProperty(name)
        if (found == null) throw new MissingPropertyException(name, Project)
        return found[0]
    }

    /** Looks in ext, the -P values, extensions, tasks, then the parent: the value in a list, or null. */
    private List dynamicProperty(String name) {
        for (Map<String, Object> values in [ext, startProperties]) {
            if (values.containsKey(name)) return [values[name]]
        }
        def found = extensions.findByName(name)
        if (found == null) found = tasks.findByName(name)
        return found != null ? [found] : parent?.dynamicProperty(name)
    }

    /** name { ... } configures the extension, property or task of that name. */
    def methodMissing(String name, def args) {
        Object[] values = args as Object[]
        if (values.length == 1 && values[0] instanceof Closure && hasProperty(name)) {
            def target = getProperty(name)
            if (target instanceof Configurable || target instanceof Task) return target.configure(values[0] as Closure)
            return configure(target, values[0] as Closure)
        }
        throw new MissingMethodException(name, Project, values)
    }

    static def configure(Object target, Closure closure) {
        closure.delegate = target
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        return closure.call(target)
    }

    /**
     * Like Gradle, a script is compiled into a jar of its classes and loaded through a class loader
     * named groovy-script-<path>-loader, whose entry the class loader cache keeps.
     */
    void apply(Map<String, ?> options) {
        // A plugin id is only recorded for plugins.hasPlugin, and no plugin class is found or
        // applied, unlike Gradle, which applies the plugin.
        if (options.plugin != null) appliedPlugins.add(options.plugin.toString())
        if (options.from != null) {
            // The from value is always resolved as a local file path here, whereas Gradle's apply
            // from also takes an http or https URL.
            File source = file(options.from)
            File classes = Files.createTempDirectory('script').toFile()
            def config = new CompilerConfiguration(scriptBaseClass: ProjectScript.name, targetDirectory: classes)
            def unit = new CompilationUnit(config, null, new GroovyClassLoader(getClass().classLoader))
            unit.addSource(source)
            unit.compile()
            File jar = File.createTempFile('script', '.jar')
            jar.deleteOnExit()
            new JarOutputStream(new FileOutputStream(jar)).withCloseable { out ->
                classes.eachFileRecurse(FileType.FILES) { File f ->
                    out.putNextEntry(new JarEntry(classes.toPath().relativize(f.toPath()).join('/')))
                    out.write(f.bytes)
                }
            }
            classes.deleteDir()
            String name = "groovy-script-${source.path}"
            def loader = new URLClassLoader("${name}-loader", [jar.toURI().toURL()] as URL[], getClass().classLoader)
            def spec = [name: name, classPath: [getAsFiles: { [jar] }], implementationHash: source.text.sha256()]
            rootProject.classLoaderCache.bySpec[spec] = loader
            DelegatingScript script = loader.loadClass(unit.AST.modules[0].mainClassName).newInstance() as DelegatingScript
            script.setDelegate(this)
            script.run()
        }
    }

    /** Gradle's cache of the build's script class loaders, kept by the root project. */
    private final Map<String, Map> classLoaderCache = [bySpec: [:]]

    Map getClassLoaderScope() {
        return [classLoaderCache: rootProject.classLoaderCache]
    }

    Map getPlugins() {
        return [hasPlugin: { String id -> appliedPlugins.contains(id) }]
    }

    File file(Object path) {
        File f = path instanceof File ? (File) path : new File(path.toString())
        return f.absolute ? f : new File(projectDir, f.path)
    }

    URI uri(Object path) {
        String s = path.toString()
        return s ==~ /^[a-zA-Z][a-zA-Z0-9+.-]+:.*/ ? new URI(s) : file(s).toURI()
    }

    Task task(Map<String, ?> args, String name, Closure closure) {
        Class type = (args.type ?: DefaultTask) as Class
        Task task = type.newInstance() as Task
        task.metaClass = new ActionMetaClass(type)
        task.name = name
        task.project = this
        // No check is made for a task of the same name, and findByName then returns the first one,
        // while Gradle's task method throws on a duplicate name.
        tasks.add(task)
        if (closure != null) task.configure(closure)
        return task
    }

    Task task(String name, Closure closure) {
        return task([:], name, closure)
    }

    def repositories(Closure closure) {
        return configure(new RepositoryHandler(repositoryList), closure)
    }

    Map getDependencies() {
        return [create: { String notation -> new Dependency(notation) }]
    }

    Map getConfigurations() {
        return [detachedConfiguration: { Dependency... dependencies -> new Configuration(this, dependencies as List) }]
    }

    void copy(Closure closure) {
        CopySpec spec = new CopySpec()
        configure(spec, closure)
        File into = file(spec.into)
        for (def source in spec.sources.flatten()) {
            File from = file(source)
            if (from.isDirectory()) {
                from.eachFileRecurse(FileType.FILES) { File f ->
                    def relative = from.toPath().relativize(f.toPath())
                    if (!spec.excludes.any { FileSystems.default.getPathMatcher("glob:$it").matches(relative) }) {
                        copyFile(f, new File(into, relative.toString()))
                    }
                }
            } else if (from.exists()) {
                copyFile(from, new File(into, from.name))
            }
        }
    }

    private static void copyFile(File from, File to) {
        to.parentFile.mkdirs()
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    void delete(Object... paths) {
        paths.each { File f = file(it); f.isDirectory() ? f.deleteDir() : f.delete() }
    }

    static class CopySpec {
        final List<Object> sources = []
        final List<String> excludes = []
        Object into

        void from(Object... paths) { sources.addAll(paths) }

        void into(Object path) { into = path }

        void exclude(String... patterns) { excludes.addAll(patterns) }
    }

    static class MavenRepository {
        Object url
        boolean allowInsecureProtocol
        Object credentials = new Expando()
        Map<String, Class> authentication = [:]

        void url(Object url) { this.url = url }

        void allowInsecureProtocol(boolean allow) { allowInsecureProtocol = allow }

        void credentials(Closure closure) { Project.configure(credentials, closure) }

        void credentials(Class type, Closure closure) { credentials = type.newInstance(); Project.configure(credentials, closure) }

        void authentication(Closure closure) { Project.configure(new Authentications(types: authentication), closure) }
    }

    static class RepositoryHandler {
        final List<MavenRepository> repositories

        RepositoryHandler(List<MavenRepository> repositories) { this.repositories = repositories }

        MavenRepository maven(Closure closure) {
            def repository = new MavenRepository()
            Project.configure(repository, closure)
            repositories.add(repository)
            return repository
        }
    }

    /** Extension objects; like Gradle, a method taking an Action also takes a closure that is run on its argument. */
    static class Extensions {
        private final Map<String, Object> extensions = [:]

        def create(String name, Class type, Object... args) {
            def extension = type.newInstance(args)
            if (extension instanceof GroovyObject) extension.metaClass = new ActionMetaClass(type)
            add(name, extension)
            return extension
        }

        /**
         * The public type is ignored, so the extension is exposed as its own class, unlike Gradle,
         * which exposes it as the public type given.
         */
        def create(Class publicType, String name, Class type, Object... args) {
            return create(name, type, args)
        }

        /**
         * An extension of a name already in use replaces the earlier one here, while Gradle's
         * extension container throws on a duplicate name.
         */
        void add(String name, Object extension) { extensions[name] = extension }

        Object findByName(String name) { return extensions[name] }
    }

    /**
     * The decoration Gradle gives extensions and tasks: a method taking an Action also takes a
     * closure that is run on its argument, and a property can be set in the method form, as in
     * group 'sdk'.
     */
    static class ActionMetaClass extends DelegatingMetaClass {
        ActionMetaClass(Class type) {
            super(type)
            initialize()
        }

        @Override
        Object invokeMethod(Object object, String name, Object[] args) {
            return decorate(object, name, args) { Object[] a -> super.invokeMethod(object, name, a) }
        }

        @Override
        Object invokeMethod(Object object, String name, Object arguments) {
            return invokeMethod(object, name, arguments instanceof Object[] ? (Object[]) arguments : arguments == null ? new Object[0] : [arguments] as Object[])
        }

        @Override
        Object invokeMethod(Class sender, Object object, String name, Object[] args, boolean toSuper, boolean inside) {
            return decorate(object, name, args) { Object[] a -> super.invokeMethod(sender, object, name, a, toSuper, inside) }
        }

        /** A closure's call is left to invokeMethod, so that it is decorated too. */
        @Override
        MetaMethod pickMethod(String name, Class[] types) {
            return takesAction(name, types) ? null : super.pickMethod(name, types)
        }

        private boolean takesAction(String name, Class[] types) {
            return types && types[-1] != null && Closure.isAssignableFrom(types[-1]) && theClass.methods.any {
                it.name == name && it.parameterCount == types.length && it.parameterTypes[-1] == Action }
        }

        private Object decorate(Object object, String name, Object[] args, Closure invoke) {
            args = args.collect { it instanceof Wrapper ? ((Wrapper) it).unwrap() : it } as Object[]
            if (args && args[-1] instanceof Closure && takesAction(name, args*.getClass() as Class[])) {
                Closure closure = (Closure) args[-1]
                Object[] actionArgs = Arrays.copyOf(args, args.length)
                actionArgs[-1] = { target -> Project.configure(target, closure) } as Action
                return invoke(actionArgs)
            }
            try {
                return invoke(args)
            } catch (MissingMethodException e) {
                if (args.length != 1 || e.method != name || hasProperty(object, name) == null) throw e
                setProperty(object, name, args[0])
                return object
            }
        }
    }
}

/** A build script: the names it sets belong to its project, or are missing. */
abstract class ProjectScript extends DelegatingScript {
    /** As in Gradle, the class of a script is its own. */
    @Override
    Object getProperty(String name) {
        return name == 'class' ? getClass() : super.getProperty(name)
    }

    @Override
    void setProperty(String name, Object value) {
        getDelegate().setProperty(name, value)
    }
}

/** Authentication schemes given in the method form, as in header(HttpHeaderAuthentication). */
class Authentications {
    Map<String, Class> types

    def methodMissing(String name, def args) {
        types[name] = (args as Object[])[0] as Class
    }
}
