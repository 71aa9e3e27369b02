/*
 * Contributes EditorFragment's injector factory to Dagger Android's multibound map. It binds the
 * subcomponent builder declared alongside, keyed by the fragment class, and installs that
 * subcomponent.
 */
package com.evtatec.calculator.editor.di;

import androidx.fragment.app.Fragment;

import com.evtatec.calculator.editor.EditorFragment;

import dagger.Binds;
import dagger.Module;
import dagger.android.AndroidInjector;
import dagger.android.support.FragmentKey;
import dagger.multibindings.IntoMap;

@Module(subcomponents = EditorFragmentSubComponent.class)
public abstract class EditorFragmentModule {

    @Binds
    @IntoMap
    @FragmentKey(EditorFragment.class)
    abstract AndroidInjector.Factory<? extends Fragment>
    bindYourFragmentInjectorFactory(EditorFragmentSubComponent.Builder builder);
}
