// Object mapping for the in-memory stand-in of the document store (model object <-> map of
// stored values), used because the real package isn't served here.
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Date

/**
 * Stored values are: null, String, Boolean, Long, Double, Date, List and Map<String, Any?>, all
 * freshly copied, so nothing the app holds aliases stored data.
 */
internal object Mapper {

    @Suppress("UNCHECKED_CAST")
    fun toMap(data: Any): Map<String, Any?> = encode(data) as Map<String, Any?>

    /** Deep copy of [value] in stored form: enums become their names, objects become maps. */
    fun encode(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Int, is Long -> (value as Number).toLong()
        is Number -> value.toDouble()
        is Date -> Date(value.time)
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) -> k.toString() to encode(v) }
        is Iterable<*> -> value.mapTo(ArrayList()) { encode(it) }
        else -> fields(value.javaClass).associateTo(LinkedHashMap()) { key(it) to encode(it.get(value)) }
    }

    /** Stored values compare equal, numbers by value. */
    fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    /** Fills a new instance of [cls]; missing or null keys keep the field's default. */
    fun <T> toObject(map: Map<String, Any?>, cls: Class<T>): T {
        val obj = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (field in fields(cls)) {
            // Sets private fields directly; Firestore maps only public fields and getter/setter
            // pairs.
            map[key(field)]?.let { field.set(obj, decode(it, field.genericType)) }
        }
        return obj
    }

    private fun decode(value: Any, type: Type): Any {
        val cls = ((type as? ParameterizedType)?.rawType ?: type) as Class<*>
        return when {
            // A Long beyond Int range is truncated here; Firestore throws instead.
            cls == Int::class.javaPrimitiveType || cls == Int::class.javaObjectType -> (value as Number).toInt()
            cls == Long::class.javaPrimitiveType || cls == Long::class.javaObjectType -> (value as Number).toLong()
            cls == Double::class.javaPrimitiveType || cls == Double::class.javaObjectType -> (value as Number).toDouble()
            cls == Date::class.java -> Date((value as Date).time)
            cls.isEnum -> cls.enumConstants.first { (it as Enum<*>).name == value }
            List::class.java.isAssignableFrom(cls) -> {
                val elementType = (type as ParameterizedType).actualTypeArguments[0]
                (value as List<*>).mapTo(ArrayList()) { it?.let { element -> decode(element, elementType) } }
            }
            value is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                toObject(value as Map<String, Any?>, cls)
            }
            else -> value // String, Boolean
        }
    }

    private fun key(field: Field) = field.getAnnotation(PropertyName::class.java)?.value ?: field.name

    /** Declared non-static, non-transient, non-excluded fields of [cls] and its superclasses. */
    private fun fields(cls: Class<*>): List<Field> =
        generateSequence(cls) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter {
                !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic &&
                    !it.isAnnotationPresent(Exclude::class.java)
            }
            .onEach { it.isAccessible = true }
            .toList()
}
