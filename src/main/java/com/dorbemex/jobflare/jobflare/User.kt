/*
 * Builds a user from a JSON object. Tokens come from a nested "token" object only when it holds
 * both access_token and refresh_token; otherwise the constructor's token arguments are used. The
 * profile is read from the first key found among "user", "profile" and "userProfile", falling back
 * to the whole object.
 */
package com.dorbemex.jobflare.jobflare

import java.io.Serializable

import org.json.JSONObject

class User(data: JSONObject, token: String, refreshToken: String) : Serializable {
  var token: String
  var refreshToken: String
  var userProfile: Profile

  init {
    if (data.has("token")) {
      // A "token" value that is not a JSONObject throws ClassCastException here.
      val tokenObject = data.get("token") as JSONObject
      if (tokenObject.has("access_token") && tokenObject.has("refresh_token")) {
        this.token = tokenObject.get("access_token") as String
        this.refreshToken = tokenObject.get("refresh_token") as String
      } else {
        this.token = token
        this.refreshToken = refreshToken
      }
    } else {
      this.token = token
      this.refreshToken = refreshToken
    }

    userProfile = when {
      data.has("user") -> {
        Profile(data.get("user") as JSONObject)
      }
      data.has("profile") -> {
        Profile(data.get("profile") as JSONObject)
      }
      data.has("userProfile") -> {
        Profile(data.get("userProfile") as JSONObject)
      }
      else -> {
        Profile(data)
      }
    }
  }
}
