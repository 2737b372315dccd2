/*
 * Lets the user pick a house shape and a floor count on a Lottie animation, then moves on to
 * node-position recommendations. The animation plays forward, and an update listener pauses it at
 * the frame that floorStopFrameMap gives the selected floor count. Picking another count resumes
 * playback in a direction taken from the number layout. Picking another shape plays the animation
 * backward with the update listener detached, and the end listener then loads that shape's file
 * and plays it forward. The callbacks share houseShape and the number layout's value, and both are
 * passed to the next screen. Every view field is bound in onCreate, and each null check throws
 * Kotlin's UninitializedPropertyAccessException, so no handler may run before that.
 */
package com.dalratra.dalratra.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.laki.wifi.R;
import com.dalratra.dalratra.view.NumberSelectLayout;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import kotlin.Unit;

public final class SelectHouseModelActivity extends TitleBarActivity {

    private LottieAnimationView houseModelView;
    private TextView squareTextView;
    private TextView longTextView;
    private NumberSelectLayout numberSelectLayout;
    private String houseShape;
    /**
     * Maps a floor count to the frame where forward playback pauses: 1 to 12, 2 to 27, 3 to 41;
     * any other count is read as frame 0.
     */
    private HashMap<Integer, Integer> floorStopFrameMap;
    /**
     * Does its work only when playback reaches an end; switchHouseShape detaches the update
     * listener so the reverse run can get there.
     */
    private Animator.AnimatorListener animatorListener;
    /**
     * Holds the pausing logic; it is attached in onCreate and after each shape load, and detached
     * while a shape switch runs backward.
     */
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener;

    public SelectHouseModelActivity() {
        HashMap hashMap = new HashMap();
        hashMap.put(1, 12);
        hashMap.put(2, 27);
        hashMap.put(3, 41);
        Unit unit = Unit.INSTANCE;
        this.floorStopFrameMap = hashMap;

        this.animatorListener = new Animator.AnimatorListener() {
            // Swaps the finished reverse run for the new shape's file. The listener removes itself
            // first so later ends do not reload, then re-attaches the pausing update listener and
            // restores forward speed, so the new file pauses again at the floor's stop frame.
            public void onAnimationEnd( Animator animation) {
                LottieAnimationView lottieAnimationView = houseModelView;
                if (lottieAnimationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
                    throw null;
                }
                lottieAnimationView.removeAnimatorListener(this);
                lottieAnimationView = houseModelView;
                if (lottieAnimationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
                    throw null;
                }
                lottieAnimationView.addAnimatorUpdateListener(animatorUpdateListener);
                lottieAnimationView = houseModelView;
                if (lottieAnimationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
                    throw null;
                }
                lottieAnimationView.setSpeed(1.0f);
                lottieAnimationView = houseModelView;
                if (lottieAnimationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
                    throw null;
                }
                // The file path comes from houseShape, so "square" gives animation/anim_square.zip
                // and "long" gives animation/anim_long.zip.
                lottieAnimationView.setAnimation("animation/anim_" + houseShape + ".zip");
                lottieAnimationView = houseModelView;
                if (lottieAnimationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
                    throw null;
                }
                lottieAnimationView.playAnimation();
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
            }
        };

        // Built once in the constructor so the same instance can be added and later removed; a new
        // lambda at each call would not match on removal.
        this.animatorUpdateListener = animator -> onAnimatorUpdate(this, animator);
    }

    /**
     * Stores the new shape first so the end listener loads the right file. It then runs the
     * current animation backward from its present frame with no pause points.
     */
    private void switchHouseShape( String shape) {
        LottieAnimationView lottieAnimationView = this.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        lottieAnimationView.addAnimatorListener(this.animatorListener);
        lottieAnimationView = this.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        // With the update listener still attached, the reverse run would pause as soon as the
        // frame fell below the floor's stop frame (for example below 27 with 2 floors) and never
        // reach the end, so the new shape would never load.
        lottieAnimationView.removeUpdateListener(this.animatorUpdateListener);
        this.houseShape = shape;
        lottieAnimationView = this.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        // A negative speed makes resumeAnimation play backward from the current frame.
        lottieAnimationView.setSpeed(-1.0f);
        lottieAnimationView = this.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        lottieAnimationView.resumeAnimation();
    }

    private static final void onAnimatorUpdate(SelectHouseModelActivity this$0, ValueAnimator animation) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        LottieAnimationView lottieAnimationView = this$0.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        // The frame is read once, so both direction checks below compare the same value.
        int currentFrame = lottieAnimationView.getFrame();
        lottieAnimationView = this$0.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        // Forward: pause once the frame reaches the stop frame. With 2 floors the stop frame is
        // 27, so the first update at frame 27 or later pauses; an unmapped count gives 0 and
        // pauses on the first update.
        if (lottieAnimationView.getSpeed() > 0.0f) {
            HashMap<Integer, Integer> floorSizeMap = this$0.floorStopFrameMap;
            NumberSelectLayout numberSelectLayout = this$0.numberSelectLayout;
            if (numberSelectLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException(("mNumberSelectLayout"));
                throw null;
            }
            Integer stopFrame = floorSizeMap.get(numberSelectLayout.getNumber());
            if (currentFrame >= ((stopFrame == null) ? 0 : stopFrame)) {
                lottieAnimationView = this$0.houseModelView;
                if (lottieAnimationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
                    throw null;
                }
                lottieAnimationView.pauseAnimation();
            }
        }
        lottieAnimationView = this$0.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        // Backward: pause once the frame drops below the stop frame. Returning to 1 floor (frame
        // 12) pauses at the first frame under 12; an unmapped count gives 0, no frame is below it,
        // and the reverse run goes to the start.
        if (lottieAnimationView.getSpeed() < 0.0f) {
            HashMap<Integer, Integer> floorSizeMap = this$0.floorStopFrameMap;
            NumberSelectLayout numberSelectLayout = this$0.numberSelectLayout;
            if (numberSelectLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException(("mNumberSelectLayout"));
                throw null;
            }
            Integer stopFrame = floorSizeMap.get(numberSelectLayout.getNumber());
            if (currentFrame < ((stopFrame == null) ? 0 : stopFrame)) {
                lottieAnimationView = this$0.houseModelView;
                if (lottieAnimationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
                    throw null;
                }
                lottieAnimationView.pauseAnimation();
            }
        }
    }

    /**
     * Ignored while the animation runs, so a switch cannot begin mid-playback. Clicking the shape
     * that is already selected still reverses and replays it, then moves the selected state to
     * this label.
     */
    private static final void onSquareClick(SelectHouseModelActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        LottieAnimationView lottieAnimationView = this$0.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        if (lottieAnimationView.isAnimating()) {
            return;
        }
        this$0.switchHouseShape(("square"));
        TextView textView = this$0.squareTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mSquareTextView"));
            throw null;
        }
        textView.setSelected(true);
        textView = this$0.longTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mLongTextView"));
            throw null;
        }
        textView.setSelected(false);
    }

    /**
     * Mirror of the square handler: the same running-animation guard, the same switch, and the
     * selected state moved to the long label.
     */
    private static final void onLongShapeClick(SelectHouseModelActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        LottieAnimationView lottieAnimationView = this$0.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        if (lottieAnimationView.isAnimating()) {
            return;
        }
        this$0.switchHouseShape(("long"));
        TextView textView = this$0.squareTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mSquareTextView"));
            throw null;
        }
        textView.setSelected(false);
        textView = this$0.longTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mLongTextView"));
            throw null;
        }
        textView.setSelected(true);
    }

    /**
     * Resumes from the paused frame, forward at speed 1 or backward at -1 depending on
     * canScroll(). The update listener then pauses at the newly chosen count's stop frame; for
     * example, paused at 12 and running forward for 3 floors, it stops at the first frame of 41 or
     * more. Unlike the shape clicks, this handler has no running-animation guard.
     */
    private static final void onNumberItemSelected(SelectHouseModelActivity this$0, AdapterView<?> parent, View view, int position, long id) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        LottieAnimationView lottieAnimationView = this$0.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        NumberSelectLayout numberSelectLayout = this$0.numberSelectLayout;
        if (numberSelectLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mNumberSelectLayout"));
            throw null;
        }
        lottieAnimationView.setSpeed(numberSelectLayout.canScroll() ? 1.0f : -1.0f);
        lottieAnimationView = this$0.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        lottieAnimationView.resumeAnimation();
    }

    /**
     * Passes the floor count, the shape and the node type this screen received to
     * RecommendNodePositionActivity; onCreate sets houseShape, so its null check passes once the
     * screen is set up.
     */
    private static final void onNextClick(SelectHouseModelActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intent intent = new Intent(this$0, RecommendNodePositionActivity.class);
        NumberSelectLayout numberSelectLayout = this$0.numberSelectLayout;
        if (numberSelectLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mNumberSelectLayout"));
            throw null;
        }
        intent.putExtra(("extraFloorNumber"), numberSelectLayout.getNumber());
        String value = this$0.houseShape;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseShape"));
            throw null;
        }
        intent.putExtra(("extraHouseShape"), value);
        Intent sourceIntent = this$0.getIntent();
        // Falls back to null when there is no source intent; getStringExtra also gives null when
        // the extra is absent.
        value = sourceIntent != null ? sourceIntent.getStringExtra(("extraNodeType")) : null;
        intent.putExtra(("extraNodeType"), value);
        this$0.startActivity(intent);
    }

    @Override
    protected void onRightClick() {
        super.onRightClick();
        Intent intent = new Intent(this, AddNodeStepOneActivity.class);
        Intent sourceIntent = this.getIntent();
        String string2 = sourceIntent == null ? null : sourceIntent.getStringExtra("extraNodeType");
        intent.putExtra("extraNodeType", string2);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_house_model);
        View view = this.findViewById(R.id.animation_view);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.animation_view)");
        this.houseModelView = (LottieAnimationView)view;
        view = this.findViewById(R.id.text_square);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_square)");
        this.squareTextView = (TextView)view;
        SelectHouseModelActivity activity = this;
        TextView textView = this.squareTextView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mSquareTextView"));
            throw null;
        }
        textView.setOnClickListener(view2 -> onSquareClick(activity, view2));

        view = this.findViewById(R.id.text_long);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.text_long)");
        this.longTextView = (TextView)view;
        SelectHouseModelActivity activity2 = this;
        TextView textView2 = this.longTextView;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mLongTextView"));
            throw null;
        }
        textView2.setOnClickListener(view2 -> onLongShapeClick(activity2, view2));
        view = this.findViewById(R.id.layout_number_select);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.layout_number_select)");
        this.numberSelectLayout = (NumberSelectLayout)view;
        SelectHouseModelActivity activity3 = this;
        NumberSelectLayout numberSelectLayout = this.numberSelectLayout;
        if (numberSelectLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mNumberSelectLayout");
            throw null;
        }
        numberSelectLayout.setMOnItemClickListener((parent, view2, n, l) -> onNumberItemSelected(activity3, parent, view2, n, l));
        view = this.findViewById(R.id.text_next);
        ((TextView)view).setOnClickListener(view2 -> onNextClick(activity3, view2));
        this.setRightText(getString(R.string.trans0163));

        LottieAnimationView lottieAnimationView = this.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        // The update listener is attached before the first play so the opening run stops at the
        // default floor count's stop frame.
        lottieAnimationView.addAnimatorUpdateListener(this.animatorUpdateListener);
        TextView textView3 = this.squareTextView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mSquareTextView"));
            throw null;
        }
        textView3.setSelected(true);
        textView3 = this.longTextView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mLongTextView"));
            throw null;
        }
        textView3.setSelected(false);
        // The default shape matches the square label marked as selected just above.
        this.houseShape = ("square");
        lottieAnimationView = this.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        lottieAnimationView.setAnimation("animation/anim_" + this.houseShape + ".zip");
        lottieAnimationView = this.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        lottieAnimationView.playAnimation();
        lottieAnimationView = this.houseModelView;
        if (lottieAnimationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException(("mHouseModelView"));
            throw null;
        }
        // The end listener is added after playback starts; it acts only if an animation reaches
        // its end.
        lottieAnimationView.addAnimatorListener(this.animatorListener);
    }
}
