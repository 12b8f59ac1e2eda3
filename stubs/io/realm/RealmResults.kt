// Stand-in for Realm's RealmResults (see Realm.kt in this folder).
package io.realm

class RealmResults<E : RealmObject> internal constructor(items: List<E>) : ArrayList<E>(items) {
    fun deleteAllFromRealm() {
        forEach { it.deleteFromRealm() }
        clear()
    }
}
