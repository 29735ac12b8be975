/*
 * Forbids every permission outside the current allow-list; the list starts empty, so all are
 * forbidden until a(Set) replaces it. Both methods share the instance lock.
 */
package io.appmetrica.analytics.remotepermissions.impl;

import io.appmetrica.analytics.coreapi.internal.permission.PermissionStrategy;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class e implements PermissionStrategy {

    public Set<String> a = SetsKt.emptySet();

    public synchronized void a(final Set<String> allowedPermissions) {
        this.a = allowedPermissions;
    }

    @Override
    public synchronized boolean forbidUsePermission(final String permission) {
        return !a.contains(permission);
    }
}
