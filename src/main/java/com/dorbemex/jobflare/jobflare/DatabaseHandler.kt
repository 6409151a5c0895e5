/*
 * Names the files and schema versions of three databases, each at version one.
 */
package com.dorbemex.jobflare.jobflare

const val WSDATABASE_NAME = "weigh_station4.db"
const val WSDATABASE_VERSION = 1
const val WOAFDATABASE_NAME = "words_feather2.db"
const val WOAFDATABASE_VERSION = 1
const val MJDATABASE_NAME = "mumble_jumble2.db"
const val MJDATABASE_VERSION = 1
