package app;

/** Library code name: rethrows the failure held by a coroutine result (kotlin.ResultKt). */
public final class r11 {
    private r11() {
    }

    public static void U(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
