// Stand-in for Realm's RealmObject (see Realm.kt in this folder).
package io.realm

abstract class RealmObject {
    fun deleteFromRealm() {
        Realm.store.removeAll { it === this }
    }
}
