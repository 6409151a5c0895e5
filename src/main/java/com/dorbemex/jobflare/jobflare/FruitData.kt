package com.dorbemex.jobflare.jobflare

/**
 * One Infruition question: how many blueberries and lemons the grid flashes, and the question id
 * sent to the server. Blue is the right answer only when numberOfBerries > numberOfLemons.
 */
data class FruitData(val numberOfBerries: Int, val numberOfLemons: Int, val questionID: Int)
