/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 drawable. The tests check that
 * the aspect flags derive one side from the other, that an aspectRatioParent found among the
 * ancestors caps the size, and that one not found changes nothing.
 */
package com.mivorio.dev706301.app778554;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view of the given flags showing a 200x100 drawable, measured in the given specs. */
    private static AspectRatioImageView measure(String flags, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build());
        view.setImageDrawable(drawable());
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static ShapeDrawable drawable() {
        ShapeDrawable drawable = new ShapeDrawable();
        // A 2:1 drawable makes each expected size easy to check: the height is half the width.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void eachFlagSizesFromTheDrawable() {
        // Width is fixed at 300, so height is 300 × 100 / 200 = 150, even though the spec offers
        // 300.
        AspectRatioImageView view = measure("heightFromWidth", exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // AT_MOST 1000 lets width grow to 300 × 200 / 100 = 600 from the fixed height.
        view = measure("widthFromHeight", MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(300));
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());

        // With both flags set, the test expects the same 300 by 150 as heightFromWidth alone.
        view = measure("heightFromWidth|widthFromHeight", exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ratioParentCapsTheSize() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id the view's aspectRatioParent attribute names below.
        parent.setId(android.R.id.content);
        // A 400-wide parent times aspectWidthRatio 0.5 gives 200, so the expected height is 200 ×
        // 100 / 200 = 100 instead of 150.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.aspectFlags, "heightFromWidth")
                        .addAttribute(R.attr.aspectRatioParent, "@android:id/content")
                        .addAttribute(R.attr.aspectWidthRatio, "0.5")
                        .build());
        view.setImageDrawable(drawable());
        parent.addView(view);
        view.measure(exactly(300), exactly(300));
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aRatioParentThatNoAncestorHasLeavesTheSizeAlone() {
        // A set-up activity gives the view a real window root for the walk up its ancestors.
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.aspectFlags, "heightFromWidth")
                        .addAttribute(R.attr.aspectRatioParent, "@android:id/list")
                        .addAttribute(R.attr.aspectWidthRatio, "0.5")
                        .build());
        view.setImageDrawable(drawable());
        // The walk up passes the window's root, whose parent is no view.
        activity.setContentView(view);
        view.measure(exactly(300), exactly(300));
        // No ancestor has android.R.id.list, so the expected height is the plain heightFromWidth
        // result, 150.
        assertEquals(150, view.getMeasuredHeight());
    }
}
