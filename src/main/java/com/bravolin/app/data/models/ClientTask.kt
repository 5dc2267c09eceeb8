/*
 * Models one task for a client, stored in Firestore under the snake_case keys of its companion
 * object and passed between Android components as a Parcel. It embeds a Timing and a DataUploaded,
 * which are written and read through their own Parcelable code in the middle of this class's
 * parcel stream. clientName, clientAbbreviation and assigneeImages carry @Exclude but are still
 * parcelled. compareTo orders tasks newest first by creationDate, and isCurrentMonth checks the
 * creation date against the current calendar month.
 */
package com.bravolin.app.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import java.util.Calendar
import java.util.Date

    /**
     * With every constructor parameter defaulted, Kotlin also emits the no-argument constructor
     * that Firestore's mapper needs, and unknown document keys are ignored.
     */
    @IgnoreExtraProperties
    class ClientTask (
        @Exclude var id:String = "",
        @JvmField @PropertyName(CLIENT_ID) var clientId:String = "",
        @Exclude var clientName:String = "",
        @Exclude var clientAbbreviation:String = "",
        @JvmField @PropertyName(TASK_NUMBER) var taskNumber : Int = 0,
        @JvmField @PropertyName(CLIENT_STATUS) var clientStatus : String = "",
        @JvmField @PropertyName(TITLE) var title: String = "",
        @JvmField @PropertyName(CONTENT) var content: String = "",
        @JvmField @PropertyName(NOTES) var notes: String = "",
        @JvmField @PropertyName(ADMIN_NOTES) var adminNotes: String = "",
        @JvmField @PropertyName(DESIGN_SIZES) var designSizes:MutableList<String> = mutableListOf(),
        @JvmField @PropertyName(TIMINGS) var timings: Timing = Timing(),
        @JvmField @PropertyName(DATA_UPLOADED) var dataUploaded: DataUploaded = DataUploaded(),
        @JvmField @PropertyName(CREATION_DATE) var creationDate: Date = Date(),
        @JvmField @PropertyName(IS_FAVOURITE) var isFavourite : Boolean = false,
        @JvmField @PropertyName(ASSIGNEE_IDS) var assigneeIds : MutableList<String> = mutableListOf(),
        @JvmField @PropertyName(ASSIGNEE_STATUS) var assigneeStatus : MutableList<String> = mutableListOf(),
        @Exclude var assigneeImages: MutableList<String> = mutableListOf(),
        @JvmField @PropertyName(SHOW_COMPANY_NAME) var showCompanyName : Boolean = false
    ) : Parcelable, Comparable<ClientTask> {

    companion object {

        const val CLIENT_ID = "client_id"
        const val TASK_NUMBER = "task_number"
        const val CLIENT_STATUS = "client_status"
        const val TITLE = "title"
        const val CONTENT = "content"
        const val NOTES = "notes"
        const val ADMIN_NOTES = "admin_notes"
        const val DESIGN_SIZES = "design_sizes"
        const val TIMINGS = "timings"
        /**
         * This constant's value is the key under which dataUploaded is stored and read, so
         * changing it stops older documents from mapping onto that field.
         */
        const val DATA_UPLOADED = "date_uploaded"
        const val CREATION_DATE = "creation_date"
        const val IS_FAVOURITE = "is_favourite"
        const val ASSIGNEE_IDS = "assignee_ids"
        const val ASSIGNEE_STATUS = "assignee_status"
        const val SHOW_COMPANY_NAME = "show_company_name"

        @JvmField
        val CREATOR: Parcelable.Creator<ClientTask> = object : Parcelable.Creator<ClientTask> {

            override fun createFromParcel(parcel: Parcel): ClientTask {

                val id = parcel.readString()
                val clientId = parcel.readString()
                val clientName = parcel.readString()
                val clientAbbreviation = parcel.readString()
                val taskNumber = parcel.readInt()
                val clientStatus = parcel.readString()
                val title = parcel.readString()
                val content = parcel.readString()
                val notes = parcel.readString()
                val adminNotes = parcel.readString()
                val designSizes = parcel.createStringArrayList()
                // Nested objects are read inline, at the same position where writeToParcel wrote
                // them. Timing and DataUploaded must each consume exactly what their writeToParcel
                // produced, or every later field shifts.
                val timings = Timing.CREATOR.createFromParcel(parcel)
                val dataUploaded = DataUploaded.CREATOR.createFromParcel(parcel)
                // creationDate is round-tripped as a Serializable, so the cast recovers the Date
                // written by writeSerializable.
                val creationDate = parcel.readSerializable() as Date
                val isFavourite = parcel.readInt() != 0
                val assigneeIds = parcel.createStringArrayList()
                val assigneeStatus = parcel.createStringArrayList()
                val assigneeImages = parcel.createStringArrayList()
                val showCompanyName = parcel.readInt() != 0
                return ClientTask(
                     id,
                     clientId,
                     clientName,
                     clientAbbreviation,
                     taskNumber,
                     clientStatus,
                     title,
                     content,
                     notes,
                     adminNotes,
                     designSizes,
                     timings,
                     dataUploaded,
                     creationDate,
                     isFavourite,
                     assigneeIds,
                     assigneeStatus,
                     assigneeImages,
                     showCompanyName)
            }

            override fun newArray(size: Int): Array<ClientTask?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(clientId)
        dest.writeString(clientName)
        dest.writeString(clientAbbreviation)
        dest.writeInt(taskNumber)
        dest.writeString(clientStatus)
        dest.writeString(title)
        dest.writeString(content)
        dest.writeString(notes)
        dest.writeString(adminNotes)
        dest.writeStringList(designSizes)
        // Flags of 0 are passed down, so nested objects are written the same way whatever flags
        // this call received.
        timings.writeToParcel(dest, 0)
        dataUploaded.writeToParcel(dest, 0)
        dest.writeSerializable(creationDate)
        dest.writeInt(if (isFavourite) 1 else 0)
        dest.writeStringList(assigneeIds)
        dest.writeStringList(assigneeStatus)
        dest.writeStringList(assigneeImages)
        dest.writeInt(if (showCompanyName) 1 else 0)
    }

    /**
     * The operands are swapped so that a later creationDate sorts first. If this task was created
     * on day 5 and other on day 10, the result is positive, and this task goes after other in an
     * ascending sort.
     */
    override fun compareTo(other: ClientTask): Int {
        return other.creationDate.compareTo(this.creationDate)
    }

    /**
     * Compares only the year and the month, in the default time zone used by
     * Calendar.getInstance(). A task made in the same month last year returns false because the
     * year check fails, while any day within the current month returns true.
     */
    fun isCurrentMonth(): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = creationDate
        return Calendar.getInstance().get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && Calendar.getInstance().get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
    }
}
