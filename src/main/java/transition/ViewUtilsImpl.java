/*
 * Emulates the transition operations with View's public position, alpha and transform properties.
 * The matrix methods walk up the parent chain recursively. The alpha methods keep a weak map from
 * each view to its own alpha, so the transition alpha becomes a factor on top of it. Callers are
 * expected to call saveNonTransitionAlpha before a transition changes alpha and
 * clearNonTransitionAlpha afterwards.
 */
package transition;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

import java.util.WeakHashMap;

/**
 * Before API 29: the same operations through View's public properties.
 */
public class ViewUtilsImpl extends ViewUtilsBase {

    /**
     * The view's own alpha, saved before a transition changes it.
     */
    public final WeakHashMap<View, Float> nonTransitionAlpha = new WeakHashMap<View, Float>();

    @Override
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        // Recurses to the root first; pre-multiplying then applies the steps child first, so the
        // result maps this view's local coordinates into the root's coordinates.
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View vp = (View) parent;
            transformMatrixToGlobal(vp, matrix);
            // The parent's scroll moves its children on screen, so it is subtracted between the
            // parent's transform and this view's position.
            matrix.preTranslate(-vp.getScrollX(), -vp.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        Matrix vm = view.getMatrix();
        if (!vm.isIdentity()) {
            // The view's own rotation and scale apply before its offset; an identity matrix is
            // skipped because it changes nothing.
            matrix.preConcat(vm);
        }
    }

    @Override
    public void transformMatrixToLocal(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View vp = (View) parent;
            // Mirror of transformMatrixToGlobal: post-multiplying with inverted steps maps root
            // coordinates back into this view's local space.
            transformMatrixToLocal(vp, matrix);
            matrix.postTranslate(vp.getScrollX(), vp.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix vm = view.getMatrix();
        if (!vm.isIdentity()) {
            Matrix inverted = new Matrix();
            // A non-invertible matrix, such as a zero scale, is skipped, leaving only the
            // translations.
            if (vm.invert(inverted)) {
                matrix.postConcat(inverted);
            }
        }
    }

    @Override
    public float getTransitionAlpha(View view) {
        Float saved = nonTransitionAlpha.get(view);
        // For example, saved 0.5 and current alpha 0.25 give a transition alpha of 0.5. A saved 0
        // would divide by zero, so the raw alpha is returned instead.
        return saved != null && saved > 0 ? view.getAlpha() / saved : view.getAlpha();
    }

    @Override
    public void setTransitionAlpha(View view, float alpha) {
        Float saved = nonTransitionAlpha.get(view);
        // For example, saved 0.8 and transition alpha 0.5 give a view alpha of 0.4; without a
        // saved value the alpha is applied directly.
        view.setAlpha(saved != null ? saved * alpha : alpha);
    }

    @Override
    public void saveNonTransitionAlpha(View view) {
        // Only the first save counts, so a second save during a transition does not record an
        // alpha that has already faded.
        if (!nonTransitionAlpha.containsKey(view)) {
            nonTransitionAlpha.put(view, view.getAlpha());
        }
    }

    @Override
    public void clearNonTransitionAlpha(View view) {
        nonTransitionAlpha.remove(view);
    }

    /**
     * Splits the matrix into translation, rotation and scale about the view's top left corner
     * (a skew is lost). A null matrix resets them.
     */
    @Override
    public void setAnimationMatrix(View view, Matrix matrix) {
        float[] m = new float[9];
        if (matrix == null) {
            // An identity matrix yields zero translation and rotation and scale 1.
            new Matrix().getValues(m);
        } else {
            matrix.getValues(m);
        }
        // For a 90° rotation with scale 2, MSCALE_X is 0 and MSKEW_Y is 2, so scaleX is 2. The
        // determinant is 0·0 − (−2·2) = 4, so scaleY is 4 / 2 = 2, and atan2(2, 0) gives a
        // rotation of 90°.
        float scaleX = (float) Math.hypot(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y]);
        // Dividing the determinant by scaleX recovers scaleY, which is negative for a mirrored
        // matrix. A zero scaleX gives 0 to avoid dividing by zero.
        float scaleY = scaleX == 0 ? 0 : (m[Matrix.MSCALE_X] * m[Matrix.MSCALE_Y]
                - m[Matrix.MSKEW_X] * m[Matrix.MSKEW_Y]) / scaleX;
        view.setPivotX(0);
        view.setPivotY(0);
        view.setTranslationX(m[Matrix.MTRANS_X]);
        view.setTranslationY(m[Matrix.MTRANS_Y]);
        view.setRotation((float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])));
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    /**
     * Without a separate transition visibility, the view's visibility itself is set.
     */
    @Override
    public void setTransitionVisibility(View view, int visibility) {
        // This changes the real visibility, so it stays in effect after the transition unless it
        // is set back.
        view.setVisibility(visibility);
    }
}
