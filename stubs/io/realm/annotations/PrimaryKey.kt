// Stand-in for Realm's @PrimaryKey (see ../Realm.kt): marks the field that insertOrUpdate matches on.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
