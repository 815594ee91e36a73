/*
 * Computes the button's scale and shade for one animation step. It blends from the value the
 * animation started at toward a target, where progress 0 yields the start value and 1 yields the
 * target. Pressing eases toward 0.96 scale and full shade with a cubic ease-out, and releasing
 * returns toward scale 1 and zero shade.
 */
package cc.lantenor.businesswidget;

final class ActionButtonMotion {

    static final float PRESSED_SCALE = 0.96f;

    static final long PRESS_MS = 80L;

    static final long RELEASE_MS = 220L;

    private ActionButtonMotion() {
    }

    static float scale(boolean pressed, float startScale, float progress) {
        if (pressed) {
            return blend(startScale, PRESSED_SCALE, easeOut(progress));
        }
        // Back-out curve: overshoots 1 slightly before settling on release.
        float remaining = progress - 1f;
        // At progress 0 this gives 0 and at 1 it gives 1; at 0.5 it gives 1.175, so a release from
        // 0.96 reaches about 1.007 midway.
        float backOut = (remaining * remaining * ((3.4f * remaining) + 2.4f)) + 1f;
        return blend(startScale, 1f, backOut);
    }

    static float shade(boolean pressed, float startShade, float progress) {
        return blend(startShade, pressed ? 1f : 0f, easeOut(progress));
    }

    private static float easeOut(float progress) {
        float inverse = 1f - progress;
        return 1f - (inverse * inverse * inverse);
    }

    private static float blend(float from, float to, float fraction) {
        return from + ((to - from) * fraction);
    }
}
