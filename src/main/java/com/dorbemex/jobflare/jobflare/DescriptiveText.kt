/*
 * Holds a named block of text as a mutable name and text pair.
 */
package com.dorbemex.jobflare.jobflare

data class DescriptiveText(
        var name: String,
        var text: String) {
}
