/*
 * Shows the activity_main layout and ties the PixelView's listening to the time the activity is in
 * front: turned on in onResume, and off in onPause before the superclass call.
 */
package com.ds.pixelate

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {

    private lateinit var pixelView: PixelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pixelView = findViewById<PixelView>(R.id.pixel_view)!!
    }

    override fun onResume() {
        super.onResume()
        pixelView.setListening(true)
    }

    override fun onPause() {
        pixelView.setListening(false)
        super.onPause()
    }
}
