/*
 * Provides a Gradle extension named gitlab that talks to the GitLab REST API v4, authenticated
 * with a private token read from project params. init registers the extension, and configure
 * accepts a build-script block only once both host and token are known. Inside that block, project
 * and group calls look up a GitLab object's numeric id by its path before running the user's
 * action, so every URL the object builds afterwards carries that id. Projects collect Release
 * entries whose deploy tasks post them as JSON when run. Objects can also add token-authenticated
 * Maven repositories and create or update CI variables, all through the static httpRequest and
 * sendForm helpers.
 */
package com.fast.plugin

import com.fast.data.json.JSONObject
import com.fast.request.Request
import com.fast.request.Transmitter
import com.fast.request.executors.Executor

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.credentials.HttpHeaderCredentials
import org.gradle.authentication.http.HttpHeaderAuthentication
import org.gradle.util.Configurable

class GitLab implements Configurable<GitLab> {
    private static final String api = "/api/v4"
    /**
     * Each template takes host, type, id and optionally more; with host "h", type "projects" and
     * id 7 this gives "h/api/v4/projects/7/packages/maven".
     */
    private static final String MavenTemplate = "%s${api}/%s/%d/packages/maven"
    private static final String ReleaseTemplate = "%s${api}/%s/%d/releases"
    private static final String GroupMavenTemplate = "%s${api}/%s/%d/-/packages/maven"
    private static final String TagTemplate = "%s${api}/%s/%d/repository/tags/%s"
    private static final String VariablesTemplate = "%s${api}/%s/%d/variables"

    /**
     * apiHost and token stay null when the extension is built with the one-argument constructor;
     * configure then refuses to run.
     */
    private String apiHost
    private String token
    private Project project

    static class Message {
        String preUrl
        String accessTokens

        String targetBranch
        String sourceBranch
        String assigneeId
        String title

        int projectId
        String projectName
        int iid
        int id
    }

    GitLab(Project project, String apiHost, String token) {
        this.apiHost = apiHost
        this.token = token
        this.project = project
    }

    GitLab(Project project) {
        this.project = project
    }

    /**
     * registers the "gitlab" extension, with host and token when both are configured
     */
    static boolean init(Project project) {
        // Both params must be present; if either is missing the extension is still registered, so
        // build scripts can refer to gitlab, but any gitlab block fails in configure.
        String host = project.params["gitlab_host"]
        String token = project.params["gitlab_token"]
        if (host != null && token != null) {
            // Also sets the static GitLabApi URL to host plus "/api/v4".
            GitLabApi.gitlab_apiUrl = host + api
            project.extensions.create("gitlab", GitLab, project, host, token)
            return true
        }
        project.extensions.create("gitlab", GitLab, project)
        return false
    }

    Project getProject() {
        return project
    }

    String getApiHost() {
        return apiHost
    }

    String getToken() {
        return token
    }

    /**
     * Instance-wide Maven endpoint, not tied to any project or group id.
     */
    Object getStoreUrl() {
        return apiHost + "/api/v4/packages/maven"
    }

    /**
     *  config maven repository with project config
     */
    Object maven() {
        return initRepositories(getStoreUrl())
    }

    /**
     *  init maven repository
     */
    Object initRepositories(String repositoryUrl) {
        // allowInsecureProtocol lets plain http hosts work, and the token is sent as a
        // Private-Token header read back from the registered gitlab extension.
        return project.repositories {
            maven {
                allowInsecureProtocol(true)
                url(repositoryUrl)
                credentials(HttpHeaderCredentials) {
                    name = "Private-Token"
                    value = project.gitlab.token
                }
                authentication {
                    header(HttpHeaderAuthentication)
                }
            }
        }
    }

    def search(String type, String name) {
        StringBuilder urlBuilder = new StringBuilder(apiHost + api)
        // The one-argument encode turns a namespaced path such as "g/app" into "g%2Fapp", which
        // GitLab accepts in place of a numeric id.
        urlBuilder.append("/${type}/").append(URLEncoder.encode(name))

        // httpRequest returns null on any exception, and an empty JSONObject is returned then, so
        // callers see a missing id rather than an error.
        def data = GitLab.httpRequest(urlBuilder.toString(), "", Request.Method.Get, token)
        if (data != null) {
            return new JSONObject(data)
        }
        return new JSONObject()
    }

    int queryID(String type, String name) {
        def json = search(type, name)
        // -1 means not found or the request failed.
        return json.optInt("id", -1)
    }

    /**
     * config maven with other gitlab project
     */
    void maven(String name) {
        // Goes through project(String, Action), so the id is looked up before the closure runs and
        // config is called afterwards.
        project(name) {
            maven()
        }

    }

    /**
     * config maven repository of other gitlab project
     */
    void remote(String name) {
        project(name) {
            remote()
        }

    }

    /**
     * configure other gitlab project and register its release tasks
     */
    void project(String name, Action<GitLabProject> action) {
        // init resolves the id first, then the action fills in releases, and only then does config
        // register tasks, so tasks see the releases the action added.
        def gitLabProject = new GitLabProject(name)
        gitLabProject.init {
            action.execute(gitLabProject)
            gitLabProject.config(project)
        }
    }

    /**
     * configure the gitlab project of the current CI pipeline and register its release tasks
     */
    void project(Action<GitLabProject> action) {
        // Outside a CI pipeline the param is absent and the whole block is skipped silently.
        def name = project.params["CI_PROJECT_PATH"]
        if (name != null) {
            def gitLabProject = new GitLabProject(name)
            gitLabProject.init {
                action.execute(gitLabProject)
                gitLabProject.config(project)
            }
        }
    }

    /**
     * configure other gitlab group
     */
    void group(String name, Action<GitLabGroup> action) {
        def group = new GitLabGroup(name)
        // Unlike projects, groups register no tasks after the action runs.
        group.init {
            action.execute(group)
        }
    }

    /**
     * configure the gitlab group of the current CI pipeline
     */
    void group(Action<GitLabGroup> action) {
        def name = project.params["CI_PROJECT_NAMESPACE"]
        if (name != null) {
            def group = new GitLabGroup(name)
            group.init {
                action.execute(group)
            }
        }

    }

    /**
     * Inner class: it reads the enclosing extension's apiHost, token and search directly.
     */
    class GitLabObject {
        private String name
        private String type
        /**
         * -1 marks an unresolved id; every URL getter formats whatever id holds, so they are
         * meaningful only after init or id has run.
         */
        private int id = -1
        private JSONObject data

        GitLabObject(String type, String name) {
            this.name = name
            this.type = type
        }

        String getType() {
            return type
        }

        String getName() {
            return name
        }

        int getId() {
            return id
        }

        Object init(Action<GitLabObject> action) {
            id {
                action.execute(this)
            }
        }

        void id(Action<Integer> action) {
            // A failed lookup leaves id at -1, so the next call retries the search; the action
            // still runs and receives -1.
            if (id == -1) {
                data = search(type, name)
                // data keeps the full search result, which getHttpUrl reads later; it stays null
                // until this branch runs.
                id = data.optInt("id", -1)

                action.execute(id)
            } else {
                action.execute(id)
            }
        }

        Object getStoreUrl() {
            return String.format(MavenTemplate, apiHost, type, id)
        }

        Object getReleaseUrl() {
            return String.format(ReleaseTemplate, apiHost, type, id)
        }

        Object getTagUrl(String tag) {
            return String.format(TagTemplate, apiHost, type, id, tag)
        }

        Object getHttpUrl() {
            // Null when the search result has no http_url_to_repo.
            return data.optString("http_url_to_repo", null)
        }

        Object tag(String name) {
            def response = GitLab.httpRequest(getTagUrl(name), "", Request.Method.Get, token)
            return new JSONObject(response)
        }


        Object maven() {
            return initRepositories(getStoreUrl())
        }

        Object remote() {
            return remote("GitLab")
        }

        Object remote(String name) {
            // Does nothing and returns null unless a "product" extension is registered.
            if (project.extensions.findByName("product") != null) {
                // The token is copied into a local so the nested closure assigns this GitLab token
                // to the entry, whatever the closure's delegates resolve token to.
                def accessToken = token
                return project.product {
                    maven {
                        "${name}" {
                            // storeUrl is this object's getStoreUrl, so for a group it uses the
                            // group Maven path.
                            target = storeUrl
                            token = accessToken
                        }
                    }
                }
            }
            return null
        }


        Object variable(Action<Variable> action) {
            // key, value and environment_scope must be non-null, because URLEncoder.encode throws
            // on null.
            def var = new Variable()
            action.execute(var)
            StringBuilder urlBuilder = new StringBuilder()
            // The same form creates a new variable or updates the one of that key.
            urlBuilder.append("key=").append(URLEncoder.encode(var.key, "UTF-8"))
                    .append("&").append("value=").append(URLEncoder.encode(var.value, "UTF-8"))
                    .append("&").append("masked=").append(var.masked)
                    .append("&").append("environment_scope=").append(URLEncoder.encode(var.environment_scope, "UTF-8"))
            // A lookup returning null, whether from a failed request or a missing value field, is
            // taken to mean the variable does not exist, and it is created with POST; otherwise
            // PUT updates the key's own URL.
            if (variable(var.key, null) == null) {
                def response = GitLab.sendForm(
                        String.format(VariablesTemplate, apiHost, type, id),
                        urlBuilder.toString(),
                        Request.Method.Post, token)

                println(response)
            } else {
                def response = GitLab.sendForm(
                        String.format(VariablesTemplate, apiHost, type, id) + "/" + var.key,
                        urlBuilder.toString(),
                        Request.Method.Put, token)

                println(response)
            }

        }

        String variable(String key, String defaultValue) {
            StringBuilder urlBuilder = new StringBuilder(String.format(VariablesTemplate, apiHost, type, id))
            urlBuilder.append("/").append(key)
            def response = GitLab.httpRequest(urlBuilder.toString(), "", Request.Method.Get, token)
            // Null here comes from any request failure, not only a missing variable.
            if (response == null) {
                return defaultValue
            }
            return new JSONObject(response).optString("value", defaultValue)
        }

    }

    class Variable {
        String key
        String value
        /**
         * Defaults make new variables masked and visible in every environment scope.
         */
        boolean masked = true
        String environment_scope = "*"
    }

    @Override
    GitLab configure(Closure cl) {
        // Fires when init found no host or token, so a gitlab block is rejected before any of its
        // calls run.
        if (apiHost == null) {
            throw new GradleException("please config gitlab.host in local.properties")
        }
        if (token == null) {
            throw new GradleException("please config gitlab.token in local.properties")
        }
        // With the delegate set to this extension, bare calls in the block such as maven() or
        // project(...) resolve here.
        cl.delegate = this
        cl.call(this)
        return this
    }

    static String httpRequest(String url, String content, Request.Method method, String token) {
        try {
            // The body is sent even for GET, where content is an empty string; the response is
            // decoded as UTF-8 text.
            Executor.Result result = Transmitter
                    .http(url)
                    .parameter("Content-Type", "application/json")
                    .parameter("PRIVATE-TOKEN", token)
                    .method(method)
                    .from(byte[].class)
                    .toString("utf-8")
                    .execute(content.getBytes("utf-8"))
            return result.result()
        } catch (Exception e) {
            System.err.println(e.getMessage())
            // Every failure, network or parsing, becomes null after the message is printed;
            // callers must check for null.
            return null
        }
    }

    static String sendForm(String url, String content, Request.Method method, String token) {
        try {
            // Same as httpRequest except that the body is form-encoded, as built by
            // variable(Action).
            Executor.Result result = Transmitter
                    .http(url)
                    .parameter("PRIVATE-TOKEN", token)
                    .parameter("Content-Type", "application/x-www-form-urlencoded")
                    .method(method)
                    .from(byte[].class)
                    .toString("utf-8")
                    .execute(content.getBytes("utf-8"))
            return result.result()
        } catch (Exception e) {
            System.err.println(e.printStackTrace())
            return null
        }
    }


    class GitLabGroup extends GitLabObject {


        GitLabGroup(String name) {
            super("groups", name)
        }

        @Override
        Object getStoreUrl() {
            // Group packages live under "/-/packages/maven", so with host "h" and id 3 this gives
            // "h/api/v4/groups/3/-/packages/maven".
            return String.format(GroupMavenTemplate, apiHost, type, id)
        }
    }

    class Assets {
        private List<Link> links = []

        List<Link> getLinks() {
            return links
        }
    }

    class Release {
        private String name
        private String tag_name
        private String description
        private List<String> milestones = []
        private Assets assets = new Assets()
        /**
         * depends holds task dependencies for the deploy task rather than release data, and is
         * marked transient.
         */
        private transient depends = []

        String getName() {
            return name
        }

        String getTag_name() {
            return tag_name
        }

        String getDescription() {
            return description
        }

        Object getDepends() {
            return depends
        }

        List<String> getMilestones() {
            return milestones
        }

        Assets getAssets() {
            return assets
        }

        void depend(depend) {
            depends.add(depend)
        }

        /**
         * Setter form of depend, so writing depend = x in a block appends x instead of replacing
         * the list.
         */
        void setDepend(depend) {
            depends.add(depend)
        }

        void link(Action<Link> action) {
            def link = new Link()
            action.execute(link)
            // Each call appends one link to the release's assets.
            assets.links.add(link)
        }
    }

    class Link {
        String name
        String url
        String link_type
        String filepath
    }

    class GitLabProject extends GitLabObject {

        private List<Release> releases = []

        GitLabProject(String name) {
            super("projects", name)
        }

        List<Release> getReleases() {
            return releases
        }

        void release(Action<Release> action) {
            def release = new Release()
            action.execute(release)
            releases.add(release)
        }

        String artifact(String jobId, String path) {
            // With host "h", name "g/app", job "42" and path "out.apk" this gives
            // "h/g/app/-/jobs/42/artifacts/browse/out.apk".
            return "${apiHost}/${name}/-/jobs/${jobId}/artifacts/browse/${path}"
        }

        String artifact(Project project, String path) {
            // Takes the job id from the CI_JOB_ID param, which is null outside a pipeline.
            return "${apiHost}/${name}/-/jobs/${project.params['CI_JOB_ID']}/artifacts/browse/${path}"
        }

        void config(Project project) {
            def extend = new Extend(project)
            releases.forEach { release ->
                project.task("deploy" + release.name) {
                    group("release")
                    // Only Task and String entries become dependencies; any other kind is ignored.
                    release.depends.forEach { depend ->
                        if (depend instanceof Task) {
                            dependsOn depend
                        } else if (depend instanceof String) {
                            dependsOn depend
                        }
                    }
                    doLast {
                        // Defaults are filled at execution time and stored back on the release, so
                        // they never override values set in the build script.
                        if (release.description == null) {
                            release.description = "./CHANGELOG.md"
                        }
                        if (release.tag_name == null) {
                            release.tag_name = project.params['CI_COMMIT_TAG']
                        }
                        StringBuilder urlBuilder = new StringBuilder(releaseUrl)
                        // The JSON body is built from the release's own fields by
                        // Extend.objectToJson.
                        def body = extend.objectToJson(release)
                        println(body)
                        def data = httpRequest(urlBuilder.toString(), body, Request.Method.Post, token)
                        // A failed post has no answer, and fails the task.
                        if (data == null) throw new GradleException("release ${release.name} failed")
                        project.logger.lifecycle(data)
                    }
                }
            }
        }


    }


}
