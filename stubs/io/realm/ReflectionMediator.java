// Part of the in-memory stand-in for Realm (io.realm; the real library needs native code): the
// mediator of a @RealmModule that has no generated io.realm.<Module>Mediator (the engine's). It
// copies objects by reflection over their fields.
package io.realm;

import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ReflectionMediator extends RealmProxyMediator {
    private final Set<Class<? extends RealmModel>> modelClasses = new HashSet<>();

    ReflectionMediator(Class<?>[] classes) {
        for (Class<?> clazz : classes) {
            modelClasses.add(clazz.asSubclass(RealmModel.class));
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        return realm.store(RealmStore.copy(obj), update);
    }
}
