/*
 * Pairs two Date values, date and time, stored under the Firestore keys "date" and "time" and
 * parcelled as two Serializable objects in that order.
 */
package com.bravolin.app.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName
import java.util.Date

    class DataAndTime (
        @JvmField @PropertyName(DATE) var date:Date = Date(),
        @JvmField @PropertyName(TIME) var time:Date = Date()
    ) : Parcelable {

    companion object{

        const val DATE = "date"
        const val TIME = "time"

        @JvmField
        val CREATOR: Parcelable.Creator<DataAndTime> = object : Parcelable.Creator<DataAndTime> {

            override fun createFromParcel(parcel: Parcel): DataAndTime {
                // Reads date and then time, the same order in which writeToParcel writes them.
                // Swapping either side would exchange the two values after a round trip.
                return DataAndTime(parcel.readSerializable() as Date, parcel.readSerializable() as Date)
            }

            override fun newArray(size: Int): Array<DataAndTime?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(date)
        dest.writeSerializable(time)
    }
}
