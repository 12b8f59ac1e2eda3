// Stand-in for Realm's RealmQuery (see Realm.kt in this folder).
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val conditions = ArrayList<(E) -> Boolean>()

    fun equalTo(fieldName: String, value: Any?): RealmQuery<E> {
        val field = clazz.fields().first { it.name == fieldName }
        conditions.add { field.get(it) == value }
        return this
    }

    /**
     * Matching objects in insertion order.
     */
    fun findAll(): RealmResults<E> =
        RealmResults(Realm.store.filter { clazz.isInstance(it) }.map { clazz.cast(it) }.filter { o -> conditions.all { it(o) } })

    fun findFirst(): E? = findAll().firstOrNull()
}
