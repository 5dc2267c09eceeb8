/*
 * Holds one client record that is mapped to and from Firestore documents through the snake_case
 * keys in its companion object, and that can be passed between Android components as a Parcel.
 * Fields with @PropertyName are read and written under those keys, while id, users and
 * numberOfUsers carry @Exclude instead. writeToParcel and CREATOR.createFromParcel work as a pair:
 * the reader must consume values in exactly the order the writer emits them, so any field that is
 * added, removed or reordered has to change both methods together.
 */
package com.bravolin.app.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

    @IgnoreExtraProperties
    class Client (
        @Exclude var id:String = "",
        @JvmField @PropertyName(CLIENT_NAME) var clientName:String = "",
        @JvmField @PropertyName(CLIENT_ABBREVIATION) var abbreviation:String = "",
        @JvmField @PropertyName(PHOTO_URL) var photoUrl:String = "",
        @JvmField @PropertyName(DESIGN_SIZES) var designSizes:MutableList<String> = mutableListOf(),
        @Exclude var users:MutableList<User> = mutableListOf(),
        @JvmField @PropertyName(NUMBER_OF_DESIGNS) var numberOfDesigns:Int = 0,
        @JvmField @PropertyName(NUMBER_OF_ANIMATIONS) var numberOfAnimations:Int = 0,
        @JvmField @PropertyName(NUMBER_OF_VIDEOS) var numberOfVideos:Int = 0,
        @Exclude var numberOfUsers:Int = 0,
        @JvmField @PropertyName(SHOW_DESIGNS_COUNT) var showDesignsCount:Boolean = false,
        @JvmField @PropertyName(SHOW_ANIMATIONS_COUNT) var showAnimationsCount: Boolean = false,
        @JvmField @PropertyName(SHOW_VIDEOS_COUNT)  var showVideosCount:Boolean = false,
        @JvmField @PropertyName(IS_ACTIVE) var isActive:Boolean = true,
        @JvmField @PropertyName(ON_HOLD) var onHold : Boolean = false,
        @JvmField @PropertyName(HOLD_MESSAGE) var holdMessage : String = "",
        @JvmField @PropertyName(IS_DELETED) var isDeleted : Boolean = false
    ) : Parcelable {

    /**
     * These values are the Firestore field names, so renaming one changes which stored key is
     * read, and existing documents would no longer map onto that field.
     */
    companion object {

        const val CLIENT_NAME = "client_name"
        const val CLIENT_ABBREVIATION = "client_abbreviation"
        const val PHOTO_URL = "photo_url"
        const val DESIGN_SIZES = "design_sizes"
        const val NUMBER_OF_ANIMATIONS = "number_of_animations"
        const val NUMBER_OF_DESIGNS = "number_of_designs"
        const val NUMBER_OF_VIDEOS = "number_of_videos"
        const val SHOW_DESIGNS_COUNT = "show_designs_count"
        const val SHOW_ANIMATIONS_COUNT = "show_animations_count"
        const val SHOW_VIDEOS_COUNT = "show_videos_count"
        const val IS_ACTIVE = "is_active"
        const val ON_HOLD = "on_hold"
        const val HOLD_MESSAGE = "hold_message"
        const val IS_DELETED = "is_deleted"

        @JvmField
        val CREATOR: Parcelable.Creator<Client> = object : Parcelable.Creator<Client> {

            override fun createFromParcel(parcel: Parcel): Client {
                val id = parcel.readString()
                val clientName = parcel.readString()
                val abbreviation = parcel.readString()
                val photoUrl = parcel.readString()
                val designSizes = parcel.createStringArrayList()
                val users = mutableListOf<User>()
                // Users are framed as a count followed by that many User records, matching
                // writeToParcel. For example, a client with two users writes 2 and then two User
                // bodies, and this loop reads both; a count of 0 skips the loop and leaves an
                // empty list.
                val usersSize = parcel.readInt()
                for(index in 0 until usersSize){
                    users.add(User.CREATOR.createFromParcel(parcel))
                }
                val numberOfDesigns = parcel.readInt()
                val numberOfAnimations = parcel.readInt()
                val numberOfVideos = parcel.readInt()
                val numberOfUsers = parcel.readInt()
                // Booleans travel as ints, 1 for true and 0 for false, so any non-zero value read
                // back counts as true.
                val showDesignsCount = parcel.readInt() != 0
                val showAnimationsCount = parcel.readInt() != 0
                val showVideosCount = parcel.readInt() != 0
                val isActive = parcel.readInt() != 0
                val onHold = parcel.readInt() != 0
                val holdMessage = parcel.readString()
                val isDeleted = parcel.readInt() != 0
                return Client(
                    id,
                    clientName,
                    abbreviation,
                    photoUrl,
                    designSizes,
                    users,
                    numberOfDesigns,
                    numberOfAnimations,
                    numberOfVideos,
                    numberOfUsers,
                    showDesignsCount,
                    showAnimationsCount,
                    showVideosCount,
                    isActive,
                    onHold,
                    holdMessage,
                    isDeleted)
            }

            override fun newArray(size: Int): Array<Client?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(clientName)
        dest.writeString(abbreviation)
        dest.writeString(photoUrl)
        dest.writeStringList(designSizes)
        // The size must come before the users so createFromParcel knows how many User records to
        // read. numberOfUsers is written separately below and need not equal this size.
        dest.writeInt(users.size)
        for(user in users){
            user.writeToParcel(dest, 0)
        }
        dest.writeInt(numberOfDesigns)
        dest.writeInt(numberOfAnimations)
        dest.writeInt(numberOfVideos)
        dest.writeInt(numberOfUsers)
        dest.writeInt(if (showDesignsCount) 1 else 0)
        dest.writeInt(if (showAnimationsCount) 1 else 0)
        dest.writeInt(if (showVideosCount) 1 else 0)
        dest.writeInt(if (isActive) 1 else 0)
        dest.writeInt(if (onHold) 1 else 0)
        dest.writeString(holdMessage)
        dest.writeInt(if (isDeleted) 1 else 0)
    }
}
