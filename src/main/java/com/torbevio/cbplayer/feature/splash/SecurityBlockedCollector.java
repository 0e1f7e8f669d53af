/*
 * Collects a flow of BlockedState values and turns each non-null one into a security-blocked panel
 * state on the splash view model.
 */
package com.torbevio.cbplayer.feature.splash;

import app.BlockedState;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class SecurityBlockedCollector implements FlowCollector {

   public final SplashViewModel viewModel;

   public SecurityBlockedCollector(SplashViewModel viewModel) {
      this.viewModel = viewModel;
   }

   // Switches the splash UI to the security-blocked panel whenever a block state arrives.
   @Override
   public final Object emit(Object value, Continuation continuation) {
      BlockedState state = (BlockedState)value;
      // Null emissions are ignored, so the current UI state stays as it was.
      if (state != null) {
         this.viewModel._uiState.setValue(new SplashUiState.PanelSecurityBlocked(state.reason));
      }

      // Returning Unit means emit completes without suspending, and the continuation goes unused.
      return Unit.INSTANCE;
   }
}
