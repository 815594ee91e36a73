/*
 * Tracks one touch as a possible pull-down: begin records the down point, move turns a qualifying
 * drag into a pull with a damped height, and release reports whether that height reached the
 * threshold, then resets.
 */
package cc.lantenor.businesswidget;

final class PullRefreshGesture {
    private final float slop;
    private final int threshold;
    private final int limit;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean pulling;
    private int height;

    PullRefreshGesture(float slop, int threshold, int limit) {
        this.slop = slop;
        this.threshold = threshold;
        this.limit = limit;
    }

    void begin(float x, float y, boolean atTop) {
        cancel();
        downX = x;
        downY = y;
        tracking = atTop;
    }

    boolean move(float x, float y, boolean atTop) {
        if (!tracking) return false;
        float dy = y - downY;
        if (!pulling) {
            // Stops tracking for this touch if the content left the top, the finger rose past
            // slop, or sideways travel exceeds both slop and downward travel.
            if (!atTop || dy < -slop || Math.abs(x - downX) > Math.max(slop, dy)) {
                tracking = false;
                return false;
            }
            if (dy <= slop) return false;
            pulling = true;
        }
        // Damps travel beyond slop by 0.6 and caps it at limit: slop 8 and dy 100 give round(55.2)
        // = 55.
        height = Math.round(Math.min(limit, Math.max(0, (dy - slop) * 0.6f)));
        return true;
    }

    int height() {
        return height;
    }

    boolean release() {
        boolean refresh = pulling && height >= threshold;
        cancel();
        return refresh;
    }

    void cancel() {
        tracking = false;
        pulling = false;
        height = 0;
    }
}
