package com.common.module.utils

import android.content.Context

// Width of the screen in pixels, set once when the application starts.
var SCREEN_WIDTH = 0

fun setBaseWindowDimensions(context: Context) {
    SCREEN_WIDTH = context.resources.displayMetrics.widthPixels
}
