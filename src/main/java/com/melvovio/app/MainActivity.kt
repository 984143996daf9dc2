/*
 * Hosts the single screen: onCreate adds a labeled photo tab to the tabs group and, on a fresh
 * start, PhotoFragment to the container. Activity results and permission answers that reach this
 * activity are passed on to whatever fragment sits in the container, so the picker only learns of
 * them through here.
 */
package com.melvovio.app

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

import app.tabs.LabeledTabItemView
import com.melvovio.synergysummit300001185.R

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val photoTab = LabeledTabItemView(this, getString(R.string.tab_photo))
        photoTab.imageView.setImageResource(R.drawable.tab_icon)
        findViewById<ViewGroup>(R.id.tabs)!!.addView(photoTab)

        // On recreation the fragment manager restores the earlier PhotoFragment; adding another
        // would stack a second one in the container.
        if (savedInstanceState == null) {
            // commitNow runs the transaction at once, so the fragment is in the container before
            // onCreate returns.
            supportFragmentManager.beginTransaction().add(R.id.container, PhotoFragment()).commitNow()
        }
    }

    /**
     * The picker asks for permissions and starts other apps through this activity, so their
     * answers are handed on to the photo screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentById(R.id.container)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded like activity results; with no fragment in the container the answer is
        // dropped.
        supportFragmentManager.findFragmentById(R.id.container)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
