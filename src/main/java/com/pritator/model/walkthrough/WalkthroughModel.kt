/*
 * Describes one walkthrough page for display: a title plus text and Int styling values.
 */
package com.pritator.model.walkthrough

import java.io.Serializable

/**
 * Only title is in the constructor, so the data-class equals, hashCode and copy ignore every body
 * property.
 */
data class WalkthroughModel( var title: String = "") : Serializable {
    var bgColor: Int = 0
    var iconVisible: Int = 0
    var image: Int = 0
    var lineImage: Int = 0
    var lineTintColor: Int = 0
    var lineVisible: Int = 0
    var linebgColor: Int = 0
    var logoImage: Int = 0
    var skipColor: Int = 0
    var textColor: Int = 0
    var shortDesc: String = ""
    var description: String = ""
}
