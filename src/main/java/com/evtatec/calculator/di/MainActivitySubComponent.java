/*
 * Declares the per-MainActivity injector that installs EditorFragmentModule; its Builder takes the
 * activity instance as a seed before building.
 */
package com.evtatec.calculator.di;

import com.evtatec.calculator.MainActivity;
import com.evtatec.calculator.editor.di.EditorFragmentModule;

import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Subcomponent(modules = {EditorFragmentModule.class})
public interface MainActivitySubComponent extends AndroidInjector<MainActivity> {

  @Subcomponent.Builder
  abstract class Builder extends AndroidInjector.Builder<MainActivity> {
  }
}
