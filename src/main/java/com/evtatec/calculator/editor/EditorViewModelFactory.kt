/*
 * Creates EditorViewModel by opening the package at editorFilepath through the engine, creating
 * the package when needed. Any other ViewModel class, or a missing engine, throws
 * IllegalArgumentException.
 */
package com.evtatec.calculator.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.evtatec.iink.Engine
import com.evtatec.iink.PackageOpenOption
import com.evtatec.util.Optional2
import com.squareup.leakcanary.RefWatcher

class EditorViewModelFactory(
    private val engine: Optional2<Engine>,
    private val editorFilepath: String,
    private val refWatcher: RefWatcher
) : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        if (modelClass == EditorViewModel::class.java) {
            // A null package from openPackage is turned into an exception by requireNotNull.
            engine.get()?.let {
                @Suppress("UNCHECKED_CAST")
                return EditorViewModel(
                    requireNotNull(
                        it.openPackage(
                            editorFilepath,
                            PackageOpenOption.CREATE
                        )
                    ), refWatcher
                ) as T
            } ?: throw IllegalArgumentException()
        }
        throw IllegalArgumentException("Unknown ViewModel $modelClass")
    }
}
