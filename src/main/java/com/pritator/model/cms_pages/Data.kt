/*
 * One content page: its id, title and body text as raw strings.
 */
package com.pritator.model.cms_pages

data class Data(
    val content: String,
    val id: Int,
    val page_title: String
)
