/*
 * Wraps a single id string, marked @Exclude, and parcels it as one string.
 */
package com.bravolin.app.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude

    class DesignSize (
    @Exclude var id:String = ""
) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<DesignSize> = object : Parcelable.Creator<DesignSize> {

            override fun createFromParcel(parcel: Parcel): DesignSize {
                // Reads back the one string that writeToParcel wrote. The !! throws on a null
                // string, which writeToParcel never produces because id is non-null.
                return DesignSize(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<DesignSize?> {
                return arrayOfNulls(size)
            }
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
    }
}
