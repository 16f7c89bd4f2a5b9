package com.jalroza.stream

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jalroza.stream.databinding.ActivityMainBinding
import com.jalroza.stream.jalroza.JalrozaAuthGate
import com.jalroza.stream.jalroza.JalrozaLoginDialog
import com.jalroza.stream.jalroza.JalrozaNavBar
import com.jalroza.stream.utils.Event

class MainActivity : AppCompatActivity() {
    var binding: ActivityMainBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        CommonActivity.loadThemes(this)
        super.onCreate(savedInstanceState)
        CommonActivity.activity = this
        val b = ActivityMainBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)
        JalrozaNavBar.install(this)
        JalrozaAuthGate.requestLogin = { JalrozaLoginDialog.show(this) }
        JalrozaLoginDialog.showFirstLaunch(this)
    }

    override fun onDestroy() {
        if (CommonActivity.activity === this) CommonActivity.activity = null
        binding = null
        super.onDestroy()
    }

    companion object {
        /** Fired with true when the home rows changed and the home screen should reload them. */
        val reloadHomeEvent = Event<Boolean>()
    }
}
