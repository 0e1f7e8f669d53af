package com.torbevio.cbplayer.feature.splash;

import app.BlockStateFlow;
import app.BlockedState;
import app.MutableStateHolder;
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
      // A non-null value of any other type throws ClassCastException here.
      BlockedState state = (BlockedState)value;
      // A null emission is skipped, leaving the current splash panel unchanged.
      if (state != null) {
         MutableStateHolder uiState = this.viewModel._uiState;
         SplashUiState.PanelSecurityBlocked blocked = new SplashUiState.PanelSecurityBlocked(state.reason);
         ((BlockStateFlow)uiState).updateState(null, blocked);
      }

      // Returns without suspending.
      return Unit.INSTANCE;
   }
}
