package com.dorbemex.jobflare.jobflare

/**
 * This order sets the display order. The ids are not sequential, and each name must be unique.
 */
var aoiList = arrayListOf(
    AreaOfInterest(7, "Accounting & Finance"),
    AreaOfInterest(3, "Administrative"),
    AreaOfInterest(5, "Customer Service"),
    AreaOfInterest(4, "Data & Analytics"),
    AreaOfInterest(14, "Design"),
    AreaOfInterest(8, "Healthcare"),
    AreaOfInterest(9, "Information Technology"),
    AreaOfInterest(11, "Marketing"),
    AreaOfInterest(13, "Sales"),
    AreaOfInterest(12, "Software Development"),
    AreaOfInterest(42, "Writing & Editing")
)
