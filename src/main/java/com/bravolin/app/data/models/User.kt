/*
 * Models a user account that Firestore maps to and from documents, with each stored field named by
 * its companion constant. Android components can also pass it as a Parcelable. The id is excluded
 * from Firestore mapping and travels only in the parcel. writeToParcel writes the strings, the
 * deleted flag and the token list in a fixed sequence, and CREATOR.createFromParcel reads them
 * back in that same sequence, so adding a field means changing both.
 */
package com.bravolin.app.data.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Document fields with no matching property are ignored when a Firestore document is converted
 * into this class.
 */
@IgnoreExtraProperties
class User() : Parcelable {
    /**
     * Not read from or written to any Firestore field; it starts empty.
     */
    @Exclude
    var id: String = ""

    @JvmField
    @PropertyName(EMAIL)
    var email: String = ""

    @JvmField
    @PropertyName(USERNAME)
    var username: String = ""

    @JvmField
    @PropertyName(PASSWORD)
    var password: String = ""

    @JvmField
    @PropertyName(NAME)
    var name: String = ""

    @JvmField
    @PropertyName(USER_TYPE)
    var userType: String = ""

    @JvmField
    @PropertyName(CLIENT_ID)
    var clientId: String = ""

    @JvmField
    @PropertyName(PHOTO_URL)
    var photoUrl: String = ""

    @JvmField
    @PropertyName(IS_DELETED)
    var isDeleted: Boolean = false

    /**
     * Mapped under the tokens property as a list of strings; it starts as an empty mutable list.
     */
    @JvmField
    @PropertyName(TOKENS)
    var tokens: MutableList<String> = ArrayList()

    constructor(
        id: String,
        email: String,
        username: String,
        password: String,
        name: String,
        userType: String,
        clientId: String,
        photoUrl: String,
        isDeleted: Boolean,
        tokens: MutableList<String>
    ) : this() {
        this.id = id
        this.email = email
        this.username = username
        this.password = password
        this.name = name
        this.userType = userType
        this.clientId = clientId
        this.photoUrl = photoUrl
        this.isDeleted = isDeleted
        this.tokens = tokens
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(email)
        dest.writeString(username)
        dest.writeString(password)
        dest.writeString(name)
        dest.writeString(userType)
        dest.writeString(clientId)
        dest.writeString(photoUrl)
        // Stored as 1 or 0; the reader treats any nonzero int as true.
        dest.writeInt(if (isDeleted) 1 else 0)
        // Written as a count followed by the strings, which createStringArrayList reads back into
        // a new ArrayList.
        dest.writeStringList(tokens)
    }

    companion object {
        const val EMAIL = "email"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val NAME = "name"
        const val USER_TYPE = "user_type"
        const val CLIENT_ID = "client_id"
        const val PHOTO_URL = "photo_url"
        const val IS_DELETED = "is_deleted"
        const val TOKENS = "tokens"

        @JvmField
        val CREATOR = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel): User {
                val user = User()
                // Every string read is asserted non-null, matching the non-null strings that
                // writeToParcel writes.
                user.id = parcel.readString()!!
                user.email = parcel.readString()!!
                user.username = parcel.readString()!!
                user.password = parcel.readString()!!
                user.name = parcel.readString()!!
                user.userType = parcel.readString()!!
                user.clientId = parcel.readString()!!
                user.photoUrl = parcel.readString()!!
                user.isDeleted = parcel.readInt() != 0
                user.tokens = parcel.createStringArrayList()!!
                return user
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }
}
