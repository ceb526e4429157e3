/* Stand-in for the Gradle type of this name: only what the fast plug-in calls. */
package org.gradle.api

class DomainObjectSet<T> extends ArrayList<T> {
    private final List<Closure> listeners = []

    void whenObjectAdded(Closure listener) {
        listeners.add(listener)
    }

    @Override
    boolean add(T item) {
        super.add(item)
        listeners.each { it.call(item) }
        return true
    }
}
