/*
 * A button that, while pressed, shrinks to 96% and fades in an inset shadow drawn over its
 * background, then springs back when released. Press state reaches drawableStateChanged, which
 * animates from the current scale and shadow strength, so an interrupted press carries on from
 * where it was; ActionButtonMotion supplies the curves. The shadow appears only when the
 * background is installed through setSurface, which layers the shadow on top. Disabling the button
 * or detaching it from the window resets it to full size with no shadow.
 */
package cc.lantenor.businesswidget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

// 按下时缩小并叠加内嵌阴影的按钮
final class PressButton extends Button {
  private final InsetShadow shadow;
  private ValueAnimator animation;
  /**
   * The last press state acted on, so repeated state changes with the same pressed value do not
   * restart the animation.
   */
  private boolean depressed;
  /**
   * Current shadow strength from 0 to 1, kept so the next animation starts from it.
   */
  private float strength;

  PressButton(Context context) {
    super(context);
    shadow = new InsetShadow(getResources().getDisplayMetrics().density);
  }

  // 在背景之上叠加内嵌阴影层
  void setSurface(Drawable background) {
    if (background == getBackground()) setBackground(null);
    setBackground(new LayerDrawable(background == null
      ? new Drawable[]{shadow} : new Drawable[]{background, shadow}));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = super.onTouchEvent(event);
    // 按下与抬起时手动同步按下状态
    if (handled && isEnabled()) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) setPressed(true);
      if (event.getActionMasked() == MotionEvent.ACTION_UP) setPressed(false);
    }
    return handled;
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // 父类构造期间就会回调，此时阴影尚未创建
    if (shadow == null) return;
    if (!isEnabled()) {
      resetFeedback();
      return;
    }
    boolean down = isPressed();
    if (down == depressed) return;
    depressed = down;
    if (animation != null) animation.cancel();
    if (!ValueAnimator.areAnimatorsEnabled()) {
      // When animations are turned off system-wide, the button jumps straight to the end state:
      // scale 0.96 with full shadow on press, scale 1 with no shadow on release.
      applyFeedback(down ? ActionButtonMotion.PRESSED_SCALE : 1f, down ? 1f : 0f);
      return;
    }
    // Starting values are captured before the animator runs, so a release during the press
    // animation reverses from the partial state.
    float fromScale = getScaleX();
    float fromShade = strength;
    animation = ValueAnimator.ofFloat(0, 1);
    // Pressing takes 80 ms and releasing takes 220 ms.
    animation.setDuration(down ? ActionButtonMotion.PRESS_MS : ActionButtonMotion.RELEASE_MS);
    animation.setInterpolator(new LinearInterpolator());
    animation.addUpdateListener(value -> {
      float progress = (float) value.getAnimatedValue();
      applyFeedback(
        ActionButtonMotion.scale(down, fromScale, progress),
        ActionButtonMotion.shade(down, fromShade, progress));
    });
    animation.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    // 脱离窗口时清除残留的缩放和阴影
    resetFeedback();
    super.onDetachedFromWindow();
  }

  private void resetFeedback() {
    if (animation != null) animation.cancel();
    animation = null;
    depressed = false;
    applyFeedback(1, 0);
  }

  private void applyFeedback(float scale, float shade) {
    setScaleX(scale);
    setScaleY(scale);
    strength = shade;
    // Shadow strength from 0 to 1 maps to alpha 0 to 255; for example, 0.5 rounds to 128.
    shadow.setAlpha(Math.round(shade * 255));
  }

  // 内嵌阴影：上、下两条竖向渐变加一条左右两端的横向渐变，按圆角矩形绘制
  private static final class InsetShadow extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF edge = new RectF();
    private final float density;
    private Shader top;
    private Shader bottom;
    private Shader sides;
    private int opacity;

    InsetShadow(float density) {
      this.density = density;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
      edge.set(bounds);
      if (edge.isEmpty()) return;
      // 左右渐变宽约 6dp，按按钮宽度折算，最多占 45%
      float sideStop = Math.min(0.45f, 6 * density / edge.width());
      // The top shade fades out over 10dp and the bottom shade over 5dp, so the button looks
      // pushed in from above.
      top = new LinearGradient(edge.left, edge.top, edge.left, edge.top + density * 10,
        0x69182638, 0x00182638, Shader.TileMode.CLAMP);
      bottom = new LinearGradient(edge.left, edge.bottom, edge.left, edge.bottom - density * 5,
        0x29182638, 0x00182638, Shader.TileMode.CLAMP);
      sides = new LinearGradient(edge.left, edge.top, edge.right, edge.top,
        new int[]{0x39182638, 0x00182638, 0x00182638, 0x39182638},
        new float[]{0, sideStop, 1 - sideStop, 1}, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
      // Nothing is drawn while fully transparent or before non-empty bounds have created the
      // shaders.
      if (opacity == 0 || edge.isEmpty()) return;
      paint.setAlpha(opacity);
      float radius = 10 * density;
      paint.setShader(top);
      canvas.drawRoundRect(edge, radius, radius, paint);
      paint.setShader(bottom);
      canvas.drawRoundRect(edge, radius, radius, paint);
      paint.setShader(sides);
      canvas.drawRoundRect(edge, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
      // Skipping unchanged alphas avoids a redraw on every animation frame that does not change
      // the rounded alpha.
      if (opacity == alpha) return;
      opacity = alpha;
      invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
      invalidateSelf();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
