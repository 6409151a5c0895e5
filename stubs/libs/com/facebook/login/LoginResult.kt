// Stand-in for the Facebook SDK's LoginResult (com.facebook.android:facebook-login).
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken)
