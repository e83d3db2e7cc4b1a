package com.sm.otgchecker.activities

import java.io.File

class LoadFileCoroutine(
    private val activity: FileManagerActivity
) {

    suspend operator fun invoke(file: File): Any? {
        // Returns whatever loadFile gives back, which may be null, uncast.
        return activity.loadFile(file)
    }

}
