/*
 * Two lifetime choices, Single and Instance; the annotations here default to Instance.
 */
package com.fast.route.providers;

public enum LifeType {
    Single, Instance
}
