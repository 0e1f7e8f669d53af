/*
 * The activity gets everything it needs from AppGraph.current: the splash view model comes from
 * the graph's factory, and the block message comes from licenseChecker's flow. attachBaseContext
 * runs before onCreate, so every recreated instance wraps its new base context with
 * LocaleContextWrapper again.
 */
package com.torbevio.cbplayer

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.AppGraph
import app.LocaleContextWrapper
import com.torbevio.cbplayer.feature.splash.SplashViewModel
import kotlinx.coroutines.launch

/**
 * The launcher activity: creates the splash, whose init runs the start flow, and shows the
 * licence block message while there is one. A panel locale change recreates it.
 */
class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = AppGraph.current
        val splash = ViewModelProvider(this, graph.viewModelFactory)[SplashViewModel::class.java]
        // The collector is bound to lifecycleScope, so it ends with this instance. After recreate,
        // the new instance gets the same retained SplashViewModel and starts collecting again.
        lifecycleScope.launch {
            splash.localeNeedsRecreate.collect { needed ->
                if (needed) {
                    // recreate only schedules the restart, so the next line still runs on this
                    // instance.
                    recreate()
                    splash.onLocaleRecreateHandled()
                }
            }
        }
        val blockState = graph.licenseChecker.blockStateFlow
        setContent {
            val block by blockState.collectAsState()
            // Nothing is drawn while the block state is null; a non-null state shows only its
            // reason text.
            block?.let { Text(it.reason) }
        }
    }
}
