/*
 * Returns the activity's default view model factory on each call, for use wherever a
 * factory-producing lambda is expected.
 */
package com.brilalin.printer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

public class ViewModelFactoryLambda(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override operator fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
