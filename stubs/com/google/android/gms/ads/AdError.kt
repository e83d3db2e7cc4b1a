// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here
// serves. It has only the members this app calls, and it never fills an ad.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String)
