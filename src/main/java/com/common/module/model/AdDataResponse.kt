package com.common.module.model

// The ad data that the cache file holds as JSON.
data class AdDataResponse(val changeStatus: ChangeStatus? = null) {
    data class ChangeStatus(
        val appLogo: String? = null,
        val description: String? = null,
        val buttonText: String? = null,
        val playStoreUrl: String? = null
    )
}
