/*
 * Greets the current user by profile name and opens ProgressReportActivity when the button is
 * tapped.
 */
package com.dorbemex.jobflare.jobflare

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class WebToAppActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_web_to_app)
    val nameLabel = findViewById<TextView>(R.id.name_label)
    val name = Utility.myUser?.userProfile?.name
    // If either the user or the profile is null, %s prints "null", which gives "Hi null!".
    nameLabel.text = String.format("Hi %s!", name)
    val button = findViewById<Button>(R.id.go_to_player_card)
    button.setOnClickListener {
      val intent = Intent(applicationContext, ProgressReportActivity::class.java)
      startActivity(intent)
    }
  }
}
