/*
 * Delegates every operation to the View method of the same name, which exists from API 29 on.
 * Transition alpha and transition visibility are kept by the View apart from its normal alpha and
 * visibility. That is why the save and clear alpha hooks have nothing to do here.
 */
package transition;

import android.graphics.Matrix;
import android.view.View;

/**
 * From API 29 on, View does all of these itself.
 */
public class ViewUtilsApi29 extends ViewUtilsBase {

    @Override
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        // The view composes its own ancestors' offsets and matrices, unlike the recursive walk in
        // ViewUtilsImpl.
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    public void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }

    @Override
    public float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    public void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }

    /**
     * The transition alpha is kept apart from the view's alpha, so there is nothing to save.
     */
    @Override
    public void saveNonTransitionAlpha(View view) {
    }

    /**
     * Nothing was saved, so there is nothing to remove.
     */
    @Override
    public void clearNonTransitionAlpha(View view) {
    }

    @Override
    public void setAnimationMatrix(View view, Matrix matrix) {
        // A null matrix is passed straight through to the view.
        view.setAnimationMatrix(matrix);
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }
}
