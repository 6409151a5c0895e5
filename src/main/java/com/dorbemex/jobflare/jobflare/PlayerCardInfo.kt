package com.dorbemex.jobflare.jobflare

// PLAYER CARD INFO
data class PlayerCardInfo(val name: String,
                          val email: String,
                          val abilityScore: Int,
                          val achievementStars: String,
                          var abilitySubs: ArrayList<Int>,
                          val achievementSubs: ArrayList<Int>
)
