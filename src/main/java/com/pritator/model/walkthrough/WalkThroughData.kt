/*
 * Title, subtitle and description of one walkthrough page, as carried in WalkthroughResponse.
 */
package com.pritator.model.walkthrough

data class WalkThroughData(
    var description: String = "",
    var sub_title: String = "",
    var title: String = ""
)
