// Stand-in for the Realm database (io.realm), whose library needs native code built for Android
// only. It keeps the app's objects in memory for as long as the app process lives, with just the
// members the app calls.
package io.realm

import android.content.Context

class Realm private constructor() {
    private var inTransaction = false

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    fun beginTransaction() {
        inTransaction = true
    }

    fun commitTransaction() {
        inTransaction = false
    }

    fun close() {}

    private fun checkInTransaction() =
        check(inTransaction) { "Changing Realm data can only be done from inside a transaction." }

    fun insert(obj: RealmObject) {
        checkInTransaction()
        store.add(obj)
    }

    /**
     * Replaces the stored object of the same class with the same @PrimaryKey value, in its place.
     */
    fun insertOrUpdate(obj: RealmObject) {
        checkInTransaction()
        val key = obj.javaClass.fields().first { it.isAnnotationPresent(io.realm.annotations.PrimaryKey::class.java) }
        val index = store.indexOfFirst { it.javaClass == obj.javaClass && key.get(it) == key.get(obj) }
        if (index < 0) store.add(obj) else store[index] = obj
    }

    companion object {
        internal val store = ArrayList<RealmObject>()
        private var application: Context? = null
        private var defaultConfiguration: RealmConfiguration? = null

        /**
         * A new application starts an empty store; the same application keeps its store and
         * configuration.
         */
        fun init(context: Context) {
            if (context.applicationContext === application) return
            application = context.applicationContext
            store.clear()
            defaultConfiguration = null
        }

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        fun getDefaultInstance(): Realm {
            checkNotNull(defaultConfiguration) { "Call Realm.init() and set a default configuration first." }
            return Realm()
        }
    }
}

internal fun Class<*>.fields(): List<java.lang.reflect.Field> =
    generateSequence(this) { it.superclass }.flatMap { it.declaredFields.asSequence() }
        .onEach { it.isAccessible = true }.toList()
