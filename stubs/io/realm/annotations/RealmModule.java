// Stand-in for Realm's @RealmModule (io.realm, in-memory replacement; the real library needs
// native code).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A set of model classes that a RealmConfiguration opens. io.realm.&lt;Name&gt;Mediator, when
 * present, serves the module; otherwise its classes are copied by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    Class<?>[] classes() default {};

    boolean allClasses() default false;

    boolean library() default false;
}
