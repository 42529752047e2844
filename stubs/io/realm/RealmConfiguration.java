// Stand-in for Realm's RealmConfiguration (io.realm, in-memory replacement; the real library needs
// native code): the file name, which selects the store, and the modules whose classes it holds.
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.RealmProxyMediator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class RealmConfiguration {
    final String name;
    private final List<RealmProxyMediator> mediators;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        mediators = builder.mediators;
    }

    /** The mediator that serves the class; IllegalArgumentException when no module holds it. */
    RealmProxyMediator mediatorFor(Class<? extends RealmModel> clazz) {
        for (RealmProxyMediator mediator : mediators) {
            if (mediator.getModelClasses().contains(clazz)) return mediator;
        }
        throw new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
    }

    public static class Builder {
        private String name = "default.realm";
        private final List<RealmProxyMediator> mediators = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** Nothing is kept on disk here, so the version is never compared. */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            mediators.clear();
            mediators.add(mediatorOf(baseModule));
            for (Object module : additionalModules) {
                mediators.add(mediatorOf(module));
            }
            return this;
        }

        /** Nothing is kept on disk here, so there is never a migration to skip. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }

        /** io.realm.NameMediator serves module Name when it exists; else reflection over its classes. */
        private static RealmProxyMediator mediatorOf(Object module) {
            Class<?> moduleClass = module.getClass();
            RealmModule annotation = moduleClass.getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(moduleClass + " is not a @RealmModule");
            }
            try {
                Constructor<?> constructor = Class.forName("io.realm." + moduleClass.getSimpleName() + "Mediator")
                        .getDeclaredConstructor();
                constructor.setAccessible(true);
                return (RealmProxyMediator) constructor.newInstance();
            } catch (ClassNotFoundException e) {
                return new ReflectionMediator(annotation.classes());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
