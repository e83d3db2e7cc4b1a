/*
 * Serializable pair of a media path and a Long date, both defaulting empty.
 */
package com.sm.otgchecker.datalayers.model

import java.io.Serializable

data class MediaModel(var path: String = "", var dateInLong: Long = 0L) : Serializable
