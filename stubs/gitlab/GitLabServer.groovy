/*
 * Stand-in for a GitLab server: a small local HTTP replacement of the /api/v4 calls that the fast
 * plug-in makes. What is posted to a collection (projects, groups, users, merge_requests,
 * variables, tags, releases, each under its owner), as JSON or as a urlencoded form, is kept in
 * memory and answered from there:
 * GET of a collection filters it by the query; GET or PUT of collection/key finds an item by id,
 * iid, path, key, tag or name. Every call needs the token, as PRIVATE-TOKEN or private_token.
 */
package gitlab

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class GitLabServer {
    private final HttpServer server
    private final String token
    private final Map<String, List<Map>> store = [:]
    private int nextId = 1

    GitLabServer(int port, String token) {
        this.token = token
        server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
        server.createContext('/api/v4') { HttpExchange exchange -> handle(exchange) }
        server.start()
    }

    /** The address to give the plug-in as its gitlab_host setting. */
    String getUrl() {
        return "http://127.0.0.1:${server.address.port}"
    }

    void stop() {
        server.stop(0)
    }

    private synchronized void handle(HttpExchange exchange) {
        Map<String, String> query = parse(exchange.requestURI.rawQuery)
        List<String> path = exchange.requestURI.rawPath.substring('/api/v4/'.length()).tokenize('/')
                .collect { URLDecoder.decode(it, 'UTF-8') }
        if (token != (exchange.requestHeaders.getFirst('PRIVATE-TOKEN') ?: query.private_token)) {
            reply(exchange, 401, [message: '401 Unauthorized'])
            return
        }
        query.remove('private_token')
        String body = exchange.requestBody.getText('UTF-8')
        boolean form = exchange.requestHeaders.getFirst('Content-Type')?.startsWith('application/x-www-form-urlencoded')
        Map fields = body.startsWith('{') ? new JsonSlurper().parseText(body) as Map : form ? parse(body) : [:]
        String method = exchange.requestMethod
        if (path == ['search']) {
            reply(exchange, 200, (store[query.scope] ?: []).findAll { it.name?.contains(query.search) })
        } else if (method == 'POST') {
            reply(exchange, 201, create(path.join('/'), fields))
        } else if (method == 'GET' && (query || store.containsKey(path.join('/')))) {
            reply(exchange, 200, (store[path.join('/')] ?: []).findAll { item -> query.every { item[it.key]?.toString() == it.value } })
        } else {
            Map item = (store[path.init().join('/')] ?: []).find { it -> [it.id, it.iid, it.path_with_namespace, it.full_path, it.key, it.tag_name, it.name]*.toString().contains(path.last()) }
            if (item == null) {
                reply(exchange, 404, [message: '404 Not found'])
                return
            }
            if (method == 'PUT') item.putAll(fields)
            reply(exchange, 200, item)
        }
    }

    private Map create(String collection, Map fields) {
        Map item = [id: nextId++] + fields
        if (collection == 'projects' || collection == 'groups') {
            item.path_with_namespace = item.full_path = fields.path ?: fields.name
            item.http_url_to_repo = "${url}/${item.path_with_namespace}.git"
        }
        if (collection.endsWith('merge_requests')) {
            item.iid = (store[collection] ?: []).size() + 1
            item.state = 'opened'
        }
        store.computeIfAbsent(collection) { [] }.add(item)
        return item
    }

    private static Map<String, String> parse(String text) {
        return (text ?: '').tokenize('&').collectEntries {
            def pair = it.split('=', 2)
            [(URLDecoder.decode(pair[0], 'UTF-8')): pair.length > 1 ? URLDecoder.decode(pair[1], 'UTF-8') : '']
        }
    }

    private static void reply(HttpExchange exchange, int status, Object data) {
        byte[] bytes = JsonOutput.toJson(data).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json')
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withCloseable { it.write(bytes) }
    }

    static void main(String[] args) {
        def server = new GitLabServer(args.length > 0 ? args[0] as int : 0, args.length > 1 ? args[1] : 'token')
        println "GitLab stand-in at ${server.url}"
    }
}
