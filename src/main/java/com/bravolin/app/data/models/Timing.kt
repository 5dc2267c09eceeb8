/*
 * Models timing information as a flag, a type string and a list of DataAndTime entries. Firestore
 * maps it through the companion constants, and Android components pass it as a Parcelable.
 * writeToParcel writes the flag, then the type, then the list as a count followed by each entry's
 * own parcel data, and CREATOR reads them back in exactly that order.
 */
package com.bravolin.app.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName

class Timing : Parcelable {
    @JvmField
    @PropertyName(HAS_TIMINGS)
    var hasTimings = false

    @JvmField
    @PropertyName(TYPE)
    var type = ""

    @JvmField
    @PropertyName(DETAILS)
    var details: List<DataAndTime>

    /**
     * Firestore's object mapping needs this no-argument constructor, which starts the details list
     * empty.
     */
    constructor() {
        details = ArrayList()
    }

    constructor(hasTimings: Boolean, type: String, details: List<DataAndTime>) {
        this.hasTimings = hasTimings
        this.type = type
        this.details = details
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This order must match createFromParcel; the flag is stored as 1 or 0.
        dest.writeInt(if (hasTimings) 1 else 0)
        dest.writeString(type)
        dest.writeInt(details.size)
        for (time in details) {
            time.writeToParcel(dest, 0)
        }
    }

    companion object {
        const val HAS_TIMINGS = "has_timings"
        const val TYPE = "type"
        const val DETAILS = "details"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Timing> {
            override fun createFromParcel(parcel: Parcel): Timing {
                val timing = Timing()
                timing.hasTimings = parcel.readInt() != 0
                timing.type = parcel.readString()!!
                // Items are written back to back after their count, without per-item markers.
                var count = parcel.readInt()
                val list = ArrayList<DataAndTime>(count)
                // Reads exactly count entries, for example three entries after a count of 3, each
                // parsed by DataAndTime.CREATOR from the current parcel position.
                while (count != 0) {
                    list.add(DataAndTime.CREATOR.createFromParcel(parcel))
                    count--
                }
                timing.details = list
                return timing
            }

            override fun newArray(size: Int): Array<Timing?> {
                return arrayOfNulls(size)
            }
        }
    }
}
