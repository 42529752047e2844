/*
 * Limits a Realm schema to History and Policy only; allClasses = false keeps other model classes
 * out of it.
 */
package com.zennorex.smartblocker.model;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {History.class, Policy.class}, allClasses = false)
public class SBRealmModule {
}
