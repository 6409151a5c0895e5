// Stand-in for Fast Android Networking's JSONObjectRequestListener, which no registry serves.
// Java, like the library: the app overrides onResponse both as (JSONObject) and (JSONObject?),
// which only a Java declaration (platform types) allows.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
