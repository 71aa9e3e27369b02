/*
 * Dagger subcomponent that injects EditorFragment instances; its Builder is the factory that
 * EditorFragmentModule binds into the injector map.
 */
package com.evtatec.calculator.editor.di;

import com.evtatec.calculator.editor.EditorFragment;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent
public interface EditorFragmentSubComponent extends AndroidInjector<EditorFragment> {

    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<EditorFragment> {}

}
