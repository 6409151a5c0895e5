/*
 * Holds a lemon flag together with an Android Point position.
 */
package com.dorbemex.jobflare.jobflare

import android.graphics.Point

data class FruitIndex (val isLemon: Boolean, val point: Point)
