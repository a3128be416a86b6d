/*
 * Pairs a page number with an integer percent; no range is enforced.
 */
package com.example.paperbak

data class PageProgress(
    val pageNumber: Int,
    val percent: Int
)
