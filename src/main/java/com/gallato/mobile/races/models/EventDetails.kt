/*
 * Holds one event's fields as received. Only id must be present; all other fields, including
 * coordinates and flags, are nullable strings that are not parsed.
 */
package com.gallato.mobile.races.models

data class EventDetails(
        val id:String,
        val RaceLinkJson: String?,
        val database: String?,
        val EventName: String?,
        val SmallIcon: String?,
        val EventTypeName: String?,
        val StartDate: String?,
        val EndDate: String?,
        val Country: String?,
        val EventDestination: String?,
        val lat: String?,
        val lon: String?,
        val map_visibility: String?,
        val published_on_sap: String?,
        val HTMLContent: String?,
        val cover_image: String?
)
