package model

// Number of files, then number of folders.
typealias CountPair = Pair<Int, Int>
