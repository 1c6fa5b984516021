/*
 * Hosts AboutFragment under a toolbar whose Up button closes the activity. Before super.onCreate,
 * it reads the night-mode index that AboutFragment saved, looks it up in R.array.dark_theme_values
 * and applies that integer as the default night mode, so the theme is set when the layout
 * inflates. makeShowIntent builds the launch intent with FLAG_ACTIVITY_NEW_TASK, which allows a
 * start from a non-activity context.
 */
package com.mivalix.trainsity.singapore.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.common.App
import com.mivalix.trainsity.singapore.utils.Utils

/**
 * Activity displays the contents of the "about" fragment of application preferences.
 */
class AboutFragmentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The index defaults to 0 when nothing is saved; nightMode[nightIdx] below needs it to lie
        // within the array's bounds.
        val nightIdx = Utils.getPreference(App.getInstance(),
            "trainsityPrefs",
            "prefNightModeIdx", 0) as Int
        val nightMode = resources.getStringArray(R.array.dark_theme_values)
        AppCompatDelegate.setDefaultNightMode(nightMode[nightIdx].toInt())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_fragment)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The fragment is added only on first creation. After a recreate, such as a night-mode
        // change, the fragment manager restores the existing fragment, and adding again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, AboutFragment())
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up finishes this activity instead of navigating to a declared parent.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun makeShowIntent(context: Context): Intent {
            return Intent(context, AboutFragmentActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
