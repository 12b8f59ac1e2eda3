// Stand-in for Realm's RealmConfiguration (see Realm.kt in this folder): the in-memory store has
// no file and no schema to migrate, so the settings are only kept.
package io.realm

class RealmConfiguration private constructor(val name: String, val deleteRealmIfMigrationNeeded: Boolean) {
    class Builder {
        private var name = "default.realm"
        private var deleteRealmIfMigrationNeeded = false

        fun name(name: String) = apply { this.name = name }

        fun deleteRealmIfMigrationNeeded() = apply { deleteRealmIfMigrationNeeded = true }

        fun build() = RealmConfiguration(name, deleteRealmIfMigrationNeeded)
    }
}
