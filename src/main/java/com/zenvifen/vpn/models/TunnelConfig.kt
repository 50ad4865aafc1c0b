/*
 * Carries one tunnel's settings both as a Room row and as a Parcelable that components pass to
 * each other. A Parcel is read back strictly by position, so writeToParcel and createFromParcel
 * must handle the fields in the same order and with the same kinds of write and read. Any
 * constructor field that is added needs a matching write and read at the same place in both
 * methods.
 */
package com.zenvifen.vpn.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored AmneziaWG tunnel (table tunnels, schema version 4). The column order and types follow
 * TunnelDao_Impl's binders and readers and the table TunnelDatabase.MIGRATION_3_4 builds. It is
 * Parcelable because AmneziaWGService receives it as the EXTRA_CONFIG extra.
 */
@Entity(tableName = "tunnels")
data class TunnelConfig(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val isEnabled: Boolean = false,
    val privateKey: String,
    val address: String,
    val dns: String? = null,
    val mtu: Int? = null,
    val publicKey: String,
    val presharedKey: String? = null,
    val endpoint: String,
    val allowedIps: String,
    val persistentKeepalive: Int? = null,
    val splitTunnelAppsInclude: String = "",
    val splitTunnelAppsExclude: String = "",
    val splitTunnelAppsMode: String = "OFF",
    val splitTunnelSites: String = "",
    val splitTunnelSitesMode: String = "OFF",
    val killSwitchEnabled: Boolean = false,
    val jc: Int? = null,
    val jmin: Int? = null,
    val jmax: Int? = null,
    val s1: Int? = null,
    val s2: Int? = null,
    val s3: Int? = null,
    val s4: Int? = null,
    val h1: Long? = null,
    val h2: Long? = null,
    val h3: Long? = null,
    val h4: Long? = null,
) : Parcelable {

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * The write order here is the read order in createFromParcel. Moving one field shifts every
     * field after it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        // Booleans travel as 1 or 0, and any nonzero value reads back as true.
        dest.writeInt(if (isEnabled) 1 else 0)
        dest.writeString(privateKey)
        dest.writeString(address)
        // writeString keeps null, so a nullable field like dns reads back as null. Non-null fields
        // are read with orEmpty, so a null in the parcel becomes an empty string.
        dest.writeString(dns)
        // writeValue writes a type tag before the value, so a null Int survives the round trip.
        // The value is read back by the Parcel.int helper.
        dest.writeValue(mtu)
        dest.writeString(publicKey)
        dest.writeString(presharedKey)
        dest.writeString(endpoint)
        dest.writeString(allowedIps)
        dest.writeValue(persistentKeepalive)
        dest.writeString(splitTunnelAppsInclude)
        dest.writeString(splitTunnelAppsExclude)
        dest.writeString(splitTunnelAppsMode)
        dest.writeString(splitTunnelSites)
        dest.writeString(splitTunnelSitesMode)
        dest.writeInt(if (killSwitchEnabled) 1 else 0)
        // The seven Int values are written in the same order the constructor call reads them: jc,
        // jmin, jmax, s1, s2, s3, s4.
        listOf(jc, jmin, jmax, s1, s2, s3, s4).forEach { dest.writeValue(it) }
        // These are boxed Longs, and the Long tag is what lets Parcel.long cast the result to
        // Long?. Writing them as Int would make that cast fail.
        listOf(h1, h2, h3, h4).forEach { dest.writeValue(it) }
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable lookup
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<TunnelConfig> {
        private fun Parcel.int(): Int? = readValue(Int::class.java.classLoader) as Int?
        private fun Parcel.long(): Long? = readValue(Long::class.java.classLoader) as Long?

        override fun createFromParcel(source: Parcel): TunnelConfig = TunnelConfig(
            id = source.readLong(),
            name = source.readString().orEmpty(),
            isEnabled = source.readInt() != 0,
            privateKey = source.readString().orEmpty(),
            address = source.readString().orEmpty(),
            dns = source.readString(),
            mtu = source.int(),
            publicKey = source.readString().orEmpty(),
            presharedKey = source.readString(),
            endpoint = source.readString().orEmpty(),
            allowedIps = source.readString().orEmpty(),
            persistentKeepalive = source.int(),
            splitTunnelAppsInclude = source.readString().orEmpty(),
            splitTunnelAppsExclude = source.readString().orEmpty(),
            splitTunnelAppsMode = source.readString().orEmpty(),
            splitTunnelSites = source.readString().orEmpty(),
            splitTunnelSitesMode = source.readString().orEmpty(),
            killSwitchEnabled = source.readInt() != 0,
            jc = source.int(),
            jmin = source.int(),
            jmax = source.int(),
            s1 = source.int(),
            s2 = source.int(),
            s3 = source.int(),
            s4 = source.int(),
            h1 = source.long(),
            h2 = source.long(),
            h3 = source.long(),
            h4 = source.long(),
        )

        /**
         * Returns an array of nulls, as typed Parcelable arrays need.
         */
        override fun newArray(size: Int): Array<TunnelConfig?> = arrayOfNulls(size)
    }
}
