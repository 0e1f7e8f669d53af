/*
 * Holds one composable lambda, created once at class load with a fixed key, untracked, and
 * LambdaTable.content as its body.
 */
package app;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableSingletons {
    public static final ComposableLambda lambdaInstance = ComposableLambdaKt.composableLambdaInstance(-1690301494, false, LambdaTable.content);
}
