package transition;

import android.graphics.Matrix;
import android.view.View;

/**
 * The view operations ViewUtils hands on, one implementation per range of API levels.
 */
public abstract class ViewUtilsBase {

    public abstract void transformMatrixToGlobal(View view, Matrix matrix);

    public abstract void transformMatrixToLocal(View view, Matrix matrix);

    public abstract float getTransitionAlpha(View view);

    public abstract void setTransitionAlpha(View view, float alpha);

    /**
     * Remembers the view's own alpha, so the transition alpha is applied on top of it.
     */
    public abstract void saveNonTransitionAlpha(View view);

    public abstract void clearNonTransitionAlpha(View view);

    public abstract void setAnimationMatrix(View view, Matrix matrix);

    public abstract void setLeftTopRightBottom(View view, int left, int top, int right, int bottom);

    public abstract void setTransitionVisibility(View view, int visibility);
}
