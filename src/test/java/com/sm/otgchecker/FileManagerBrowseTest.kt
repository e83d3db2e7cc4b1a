package com.sm.otgchecker

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileManagerBrowseTest {

    @Test
    fun listsFolderWithoutHiddenEntriesFoldersFirst() {
        val root = makeFolder("browse", "b.txt", "A.txt", "zdir/", "adir/", ".hidden", "adir/one.txt", "adir/.secret")
        val activity = openFileManager(fileManagerIntent(root.path)).get()
        waitUntil { shownNames(activity).isNotEmpty() }
        assertEquals(listOf("adir", "zdir", "A.txt", "b.txt"), shownNames(activity))
    }
}
