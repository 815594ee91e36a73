/*
 * A ScrollView with pull-to-refresh; its indicator row must be inserted as the first child of the
 * content through attachIndicator. dispatchTouchEvent feeds touches to PullRefreshGesture. Once a
 * pull is recognized, it cancels normal scrolling, takes over the stream and sizes the row. On
 * release it runs the callback or animates the row shut, while setRefreshing holds it open with a
 * spinner.
 */
package cc.lantenor.businesswidget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

final class RefreshScrollView extends ScrollView {
    private final Runnable refresh;
    private final PullRefreshGesture gesture;
    private final FrameLayout indicator;
    private final ProgressBar progress;
    private final ImageView hint;
    private boolean captured;
    private boolean refreshing;
    private ValueAnimator heightAnimation;

    RefreshScrollView(Context context, Runnable onRefresh) {
        super(context);
        refresh = onRefresh;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // A pull needs 52 dp to trigger a refresh and is capped at 72 dp of indicator height.
        gesture = new PullRefreshGesture(configuration.getScaledTouchSlop(), dp(52), dp(72));
        indicator = new FrameLayout(context);
        indicator.setVisibility(GONE);
        // Starts collapsed; the params are LinearLayout ones because the row lives inside the
        // content LinearLayout.
        indicator.setLayoutParams(new LinearLayout.LayoutParams(-1, 0));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xff1b2b40));
        progress.setContentDescription("正在刷新");
        progress.setVisibility(GONE);
        indicator.addView(progress, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        hint = new ImageView(context);
        hint.setImageResource(R.drawable.ic_refresh);
        hint.setImageTintList(ColorStateList.valueOf(0xff5f6d7c));
        hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        indicator.addView(hint, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        setFillViewport(true);
    }

    void attachIndicator(LinearLayout content) {
        content.addView(indicator, 0);
    }

    void setRefreshing(boolean active) {
        // Repeated calls with the same state do nothing, so the spinner height is not re-animated.
        if (refreshing == active) return;
        refreshing = active;
        gesture.cancel();
        hint.setVisibility(GONE);
        progress.setVisibility(active ? VISIBLE : GONE);
        settle(active ? dp(46) : 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                captured = false;
                // A pull can only start from the top and while no refresh is showing.
                gesture.begin(event.getX(), event.getY(), getScrollY() == 0 && !refreshing);
                break;
            case MotionEvent.ACTION_MOVE:
                // Extra fingers, or a refresh in progress, leave events to the normal scroll.
                if (!refreshing && event.getPointerCount() == 1 && gesture.move(event.getX(), event.getY(), getScrollY() == 0)) {
                    if (!captured) {
                        captured = true;
                        // Children and the scroll see one CANCEL, so they drop their own handling
                        // of this touch before the pull takes over.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (heightAnimation != null) heightAnimation.cancel();
                        hint.setVisibility(VISIBLE);
                    }
                    // The hint fades in with the pull and is fully opaque at the 52 dp threshold;
                    // half that height gives alpha 0.5.
                    hint.setAlpha(Math.min(1, gesture.height() / (float) dp(52)));
                    setIndicatorHeight(gesture.height());
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                gesture.cancel();
                // A second finger ends the pull and collapses the row.
                if (captured && !refreshing) settle(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Only ACTION_UP can trigger a refresh; release is read before the gesture is
                // reset.
                boolean shouldRefresh = event.getActionMasked() == MotionEvent.ACTION_UP && gesture.release();
                gesture.cancel();
                if (captured) {
                    captured = false;
                    // If the callback calls setRefreshing(true) directly, refreshing is true by
                    // the next check, and the row stays open for the spinner instead of
                    // collapsing.
                    if (shouldRefresh && !refreshing) refresh.run();
                    if (!refreshing) settle(0);
                    return true;
                }
                break;
            }
            default:
        }
        // After capture, every event is consumed here and never reaches ScrollView.
        return captured || super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (heightAnimation != null) heightAnimation.cancel();
        gesture.cancel();
        captured = false;
        super.onDetachedFromWindow();
    }

    private void settle(int target) {
        if (heightAnimation != null) heightAnimation.cancel();
        int current = indicator.getLayoutParams().height;
        // Jumps straight to the target when it is already there, when animations are disabled, or
        // when the view is detached.
        if (current == target || !ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow()) {
            setIndicatorHeight(target);
            return;
        }
        heightAnimation = ValueAnimator.ofInt(current, target);
        heightAnimation.setDuration(target == 0 ? 180 : 130);
        heightAnimation.setInterpolator(new DecelerateInterpolator());
        heightAnimation.addUpdateListener(animation -> setIndicatorHeight((Integer) animation.getAnimatedValue()));
        heightAnimation.start();
    }

    private void setIndicatorHeight(int value) {
        // A height of 0 also hides the row, so it takes no space.
        indicator.setVisibility(value > 0 ? VISIBLE : GONE);
        if (indicator.getLayoutParams().height == value) return;
        indicator.getLayoutParams().height = value;
        indicator.requestLayout();
    }

    /**
     * Rounds to pixels: at density 2.75, 52 dp gives 143.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
