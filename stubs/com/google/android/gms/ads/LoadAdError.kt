// Stand-in for the Google Mobile Ads SDK: why an ad did not load.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message, "com.google.android.gms.ads")
