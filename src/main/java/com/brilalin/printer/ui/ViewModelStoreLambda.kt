/*
 * Returns the activity's view model store on each call, as a store-producing lambda.
 */
package com.brilalin.printer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

public class ViewModelStoreLambda(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override operator fun invoke(): ViewModelStore =
        activity.viewModelStore
}
