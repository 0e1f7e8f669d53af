/*
 * Slider default constants; inner and middle padding both use the middle spacing token, and
 * largePadding uses the large one.
 */
package app;

public abstract class SliderDefaults {
    public static final int defaultSteps = 9;
    public static final float middlePadding = SpacingTokens.middle;
    public static final float innerPadding = middlePadding;
    public static final float largePadding = SpacingTokens.large;
    public static final int maxLength = 25;
    public static final float scaleFactor = 1.0f;
}
