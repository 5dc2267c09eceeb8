/*
 * Models a notification that Firestore maps to and from documents and that Android can pass
 * between components as a Parcelable. Each stored field uses its companion constant as the
 * Firestore property name, while id is kept out of Firestore and carried only in the parcel.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in the same order, and
 * compareTo orders instances by date.
 */
package com.bravolin.app.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import java.util.Date

/**
 * Firestore document fields with no matching property here are ignored when a document is mapped
 * onto this class.
 */
@IgnoreExtraProperties
class Notification() : Parcelable, Comparable<Notification> {
    @JvmField
    @PropertyName(HEADER)
    var header = ""

    @JvmField
    @PropertyName(BODY)
    var body = ""

    @JvmField
    @PropertyName(TYPE)
    var type = ""

    @JvmField
    @PropertyName(DATE)
    var date = Date()

    @JvmField
    @PropertyName(IS_SEEN)
    var isSeen = false

    @JvmField
    @PropertyName(IS_DELETED)
    var isDeleted = false

    @JvmField
    @PropertyName(EXTRA)
    var extra = ""

    /**
     * Excluded from Firestore mapping, so it is neither read from nor written to a document field;
     * it starts empty.
     */
    @Exclude
    var id = ""

    // Newest notifications sort first.
    override fun compareTo(other: Notification): Int {
        // The arguments are swapped: if this date is later than other's,
        // other.date.compareTo(date) is negative, so this one sorts earlier.
        return other.date.compareTo(date)
    }

    constructor(header: String, body: String, type: String, date: Date, isSeen: Boolean, isDeleted: Boolean, extra: String, id: String) : this() {
        this.header = header
        this.body = body
        this.type = type
        this.date = date
        this.isSeen = isSeen
        this.isDeleted = isDeleted
        this.extra = extra
        this.id = id
    }

    /**
     * Sets the date to the current time, marks the notification unseen and not deleted, stores
     * taskId in extra and leaves id empty.
     */
    constructor(title: String, content: String, type: String, taskId: String) :
            this(title, content, type, Date(), false, false, taskId, "")

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(header)
        dest.writeString(body)
        dest.writeString(type)
        dest.writeSerializable(date)
        // Booleans are written as ints, 1 for true and 0 for false; the reader treats any nonzero
        // value as true.
        dest.writeInt(if (isSeen) 1 else 0)
        dest.writeInt(if (isDeleted) 1 else 0)
        dest.writeString(extra)
        dest.writeString(id)
    }

    companion object {
        const val HEADER = "header"
        const val BODY = "body"
        const val TYPE = "type"
        const val DATE = "date"
        const val IS_SEEN = "is_seen"
        const val IS_DELETED = "is_deleted"
        const val EXTRA = "extra"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Notification?> {
            override fun createFromParcel(parcel: Parcel): Notification? {
                val notification = Notification()
                // Each string read is asserted non-null, which holds because writeToParcel writes
                // only non-null Kotlin strings.
                notification.header = parcel.readString()!!
                notification.body = parcel.readString()!!
                notification.type = parcel.readString()!!
                notification.date = parcel.readSerializable() as Date
                notification.isSeen = parcel.readInt() != 0
                notification.isDeleted = parcel.readInt() != 0
                notification.extra = parcel.readString()!!
                notification.id = parcel.readString()!!
                return notification
            }

            override fun newArray(size: Int): Array<Notification?> {
                return arrayOfNulls(size)
            }
        }
    }
}
