package com.brilalin.printer.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelLazy

/** Pantalla principal: aloja MainActivityContent con el tema Material. */
class MainActivity : ComponentActivity() {

    val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        ViewModelStoreLambda(this),
        ViewModelFactoryLambda(this),
        ViewModelCreationExtrasLambda(null, this)
    )

    private val content = MainActivityContent(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { content() } }
    }
}
