/*
 * Records an uploaded flag and a folder name, mapped to Firestore keys and parcelled as an int
 * flag followed by a string.
 */
package com.bravolin.app.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName

    class DataUploaded(
        @JvmField @PropertyName(IS_DATA_UPLOADED) var isDataUploaded : Boolean = false,
        @JvmField @PropertyName(FOLDER_NAME) var folderName : String = ""
    ) : Parcelable {

    companion object {
        const val IS_DATA_UPLOADED = "is_date_uploaded"
        const val FOLDER_NAME = "folder_name"


        @JvmField
        val CREATOR: Parcelable.Creator<DataUploaded> = object : Parcelable.Creator<DataUploaded> {

            override fun createFromParcel(parcel: Parcel): DataUploaded {
                // The flag comes back true for any non-zero int. The !! throws if the string read
                // is null, which cannot happen for values written by writeToParcel because
                // folderName is non-null.
                return DataUploaded(parcel.readInt() != 0, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<DataUploaded?> {
                return arrayOfNulls(size)
            }
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if(isDataUploaded) 1 else 0)
        dest.writeString(folderName)
    }
}
