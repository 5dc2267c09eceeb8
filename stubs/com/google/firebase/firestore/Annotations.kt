// Stand-in for the PropertyName, Exclude and IgnoreExtraProperties annotations of the in-memory
// document store below, used because the real package isn't served here.
package com.google.firebase.firestore

/** Stores the field under [value] instead of its own name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class PropertyName(val value: String)

/** Leaves the field out of the stored document. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class Exclude

/** Marker only: unknown keys are always ignored when reading. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
