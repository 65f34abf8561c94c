/*
 * Wraps an EditableListAdapter2 so that each row view handed to an AdapterView sits inside an
 * EditableItemWrapperView, a FrameLayout that layers a delete icon over the wrapped adapter's own
 * view. Count, item, id, reorder and delete calls pass straight through, and the wrapped adapter's
 * change events are re-sent through the observer. Wrapper views add themselves to attachedViewList
 * while attached to a window, which lets setEditable toggle the visible delete icons and
 * startAnimation give the inner views one shared wobble animation. setHideItem hides one position,
 * and the delete-icon fields set before a wrapper is built define how its icon looks.
 */
package com.talrivel.android.util.editablegridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrivel.android.util.MyAnimationSet;

import java.util.Collection;
import java.util.Vector;

/**
 * 包装Adapter，使其可编辑
 */
public final class EditableListAdapterWrapper extends BaseAdapter implements EditableListAdapter {

    private Context context;
    private EditableListAdapter2 wrapperAdapter;
    /**
     * Holds the wrappers currently attached to a window. Their attach and detach callbacks fill
     * and empty it, and setEditable and startAnimationInternal iterate it; Vector methods are
     * synchronized.
     */
    private Collection<EditableItemWrapperView> attachedViewList = new Vector<EditableItemWrapperView>();
    /**
     * Margins, size and resource id of the delete icon are read only in the
     * EditableItemWrapperView constructor, so changes affect wrappers built afterwards; width and
     * height default to WRAP_CONTENT.
     */
    private int deleteDrawableLeft = 0;
    private int deleteDrawableTop = 0;
    private int deleteDrawableWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int deleteDrawableHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int deleteDrawableId;
    private boolean isEditable = false;
    /**
     * Position whose wrapper getView makes INVISIBLE, so the slot keeps its space;
     * INVALID_POSITION hides nothing.
     */
    private int mHidePosition = AdapterView.INVALID_POSITION;
    /**
     * One animation instance is shared by all inner views, so the rows rotate in step.
     */
    private MyAnimationSet mAnimation;

    public EditableListAdapterWrapper(Context context, EditableListAdapter2 adapter) {
        this.context = context;
        wrapperAdapter = adapter;

        if (wrapperAdapter instanceof Adapter) {
            // observer is declared further down, but field initializers run before the constructor
            // body, so it is already non-null here.
            adapter.registerDataSetObserver(observer);
        }

        // The three rotations below pivot on each view's centre and chain by start offset into one
        // 400 ms cycle: 0 to 3 degrees over 0–100 ms, 3 to -3 over 100–300 ms, then -3 back to 0
        // over 300–400 ms.
        mAnimation = new MyAnimationSet(false);

        // 向左转动的动画
        RotateAnimation rotate1 = new RotateAnimation(0, 3, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate1.setDuration(100);
        mAnimation.addAnimation(rotate1);

        // 向右转动的动画
        RotateAnimation rotate2 = new RotateAnimation(3, -3, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate2.setStartOffset(100);
        rotate2.setDuration(200);
        mAnimation.addAnimation(rotate2);

        // 向左转动的动画
        RotateAnimation rotate3 = new RotateAnimation(-3, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate3.setStartOffset(300);
        rotate3.setDuration(100);
        mAnimation.addAnimation(rotate3);

        // Restarting the cycle endlessly gives a continuous wobble until stopAnimation cancels it.
        mAnimation.setRepeatMode(Animation.RESTART);
        mAnimation.setRepeatCount(Animation.INFINITE);
        System.out.println("mAnimation created ");
        mAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + -1702967296L);
    }

    @Override
    protected void finalize() throws Throwable {
        // Undoes the registration made in the constructor, under the same Adapter check.
        if (wrapperAdapter instanceof Adapter) {
            wrapperAdapter.unregisterDataSetObserver(observer);
        }
        super.finalize();
    }

    @Override
    public int getCount() {
        return wrapperAdapter.getCount();
    }

    @Override
    public Object getItem(int i) {
        return wrapperAdapter.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return wrapperAdapter.getItemId(i);
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        View returnView;
        // The owning list is found before the wrapper is configured, so the delete click can reach
        // it.
        final AbsListView parent = getParentAbsListView(viewGroup);

        EditableItemWrapperView editableWrapper;
        // For a recycled wrapper, its inner view rather than the wrapper itself is offered to the
        // wrapped adapter as the convert view.
        if (view instanceof EditableItemWrapperView) {
            // 复用已有的包装View，并将其内部View交给被包装的Adapter复用
            editableWrapper = (EditableItemWrapperView) view;

            View v = wrapperAdapter.getView(i, editableWrapper.getInnerView(), editableWrapper);
            // A null from the wrapped adapter leaves any previous inner view in place.
            if (v != null) {
                v.destroyDrawingCache();
                editableWrapper.setInnerView(v);
            }

        } else {
            editableWrapper = new EditableItemWrapperView(context);

            // Here view is null or a view that is not a wrapper, and it is passed on unchanged.
            View v = wrapperAdapter.getView(i, view, editableWrapper);
            if (v != null) {
                v.destroyDrawingCache();
                editableWrapper.setInnerView(v);
            }
        }
        returnView = editableWrapper;

        returnView.destroyDrawingCache();
        
        editableWrapper.setParentAbsListView(parent);
        // Per-row state is reapplied on every call because a recycled wrapper may carry values
        // from another position; after setHideItem(2), for example, row 2 turns invisible while a
        // wrapper reused for row 5 becomes visible again.
        editableWrapper.setVisibility(i == mHidePosition ? View.INVISIBLE : View.VISIBLE);
        editableWrapper.setEditable(isEditable);
        editableWrapper.setPosition(i);
        return returnView;
    }

    /**
     * Climbs from the given group through its parents to the first AdapterView, and returns null
     * when no ancestor is one.
     */
    private AbsListView getParentAbsListView(ViewGroup viewGroup) {
        ViewParent vp = viewGroup;
        while (vp != null) {
            if (vp instanceof AdapterView<?>) {
                break;
            }
            vp = vp.getParent();
        }
        return (AbsListView) vp;
    }

    public void reorderItems(int i, int j) {
        wrapperAdapter.reorderItems(i, j);
    }

    /**
     * notifyDataSetChanged makes the list call getView again, which is where the hidden position
     * is applied.
     */
    public void setHideItem(int hidePosition) {
        mHidePosition = hidePosition;
        notifyDataSetChanged();
    }

    public void deleteItem(int i) {
        wrapperAdapter.deleteItem(i);
    }

    public void setEditable(boolean isEditable) {
        // Repeated calls with the same value do nothing. Only attached wrappers are updated here;
        // other wrappers pick up isEditable when they are built or passed through getView.
        if (this.isEditable != isEditable) {
            this.isEditable = isEditable;
            // Leaving edit mode stops the wobble, but entering it does not start it; that needs
            // startAnimation.
            if (!isEditable) {
                stopAnimation();
            }

            for (EditableItemWrapperView editableWrapper : attachedViewList) {
                editableWrapper.setEditable(isEditable);
            }
        }
    }

    public void startAnimation() {
        System.out.println("EditableListAdapterWrapper startAnimation. hasStarted: " + mAnimation.hasStarted());
        // 消除之前的动画
        mAnimation.cancel();
        // Cancel and reset come first so that a running cycle starts over rather than continuing.
        mAnimation.reset();
        startAnimationInternal();
    }

    private void startAnimationInternal() {
        for (EditableItemWrapperView editableWrapper : attachedViewList) {
            // Each wrapper is invalidated and its inner view given the shared animation before
            // startNow sets the start time, so the rows begin together.
            editableWrapper.postInvalidate();
            if (editableWrapper.getInnerView() != null) {
                editableWrapper.getInnerView().setAnimation(mAnimation);
            }
        }
        mAnimation.startNow();
    }

    public void stopAnimation() {
        System.out.println("EditableListAdapterWrapper stopAnimation");
        mAnimation.cancel();
        mAnimation.reset();
    }

    /**
     * 将被包装Adapter的数据变化转发出去
     */
    private final DataSetObserver observer = new DataSetObserver() {
        // Forwarding keeps the list that holds this wrapper in step with the wrapped adapter.
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * Only this delete-icon setter triggers getView again.
     */
    public void setDeleteDrawableId(int mDeleteDrawableId) {
        this.deleteDrawableId = mDeleteDrawableId;
        notifyDataSetChanged();
    }

    /**
     * The margin and size setters take effect only for wrappers constructed after the call.
     */
    public void setDeleteDrawableLeft(int mDeleteDrawableLeft) {
        this.deleteDrawableLeft = mDeleteDrawableLeft;
    }

    public void setDeleteDrawableTop(int mDeleteDrawableTop) {
        this.deleteDrawableTop = mDeleteDrawableTop;
    }

    public void setDeleteDrawableWidth(int mDeleteDrawableWidth) {
        this.deleteDrawableWidth = mDeleteDrawableWidth;
    }

    public void setDeleteDrawableHeight(int mDeleteDrawableHeight) {
        this.deleteDrawableHeight = mDeleteDrawableHeight;
    }
    
    /**
     * Row container: a FrameLayout holding the wrapped adapter's view with the delete icon above
     * it, plus the position and list last assigned by getView.
     */
    class EditableItemWrapperView extends FrameLayout {
        private View innerView;
        private AbsListView parentView;
        private ImageView deleteImageView;
        private int position;
        /**
         * Inside an EditableGridView, the drag is stopped and deletion goes through the grid;
         * otherwise the wrapped adapter deletes the item directly. position is the value from the
         * latest getView.
         */
        private final View.OnClickListener deleteClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentView instanceof EditableGridView) {
                    EditableGridView gridView = (EditableGridView)parentView;
                    gridView.onStopDrag();
                    gridView.performDeleteItem(position);
                } else {
                    wrapperAdapter.deleteItem(position);
                }
            }
        };

        public EditableItemWrapperView(Context context) {
            super(context);
            deleteImageView = new ImageView(context);

            // FrameLayout's default params are overwritten with the stored margins and size before
            // the icon is added.
            LayoutParams lp = (LayoutParams) generateDefaultLayoutParams();
            lp.leftMargin = deleteDrawableLeft;
            lp.topMargin = deleteDrawableTop;
            lp.height = deleteDrawableHeight;
            lp.width = deleteDrawableWidth;
            deleteImageView.setLayoutParams(lp);
            deleteImageView.setOnClickListener(deleteClickListener);
            // Icon visibility starts from the adapter's current edit state.
            deleteImageView.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            addView(deleteImageView);
            // Id 0 is not a valid resource, so in that case no image is set.
            if (deleteDrawableId != 0) {
                deleteImageView.setImageResource(deleteDrawableId);
            }
        }

        public View getInnerView() {
            return innerView;
        }

        public void setInnerView(View v) {
            // The old inner view is removed first so the frame holds only one. bringChildToFront
            // then keeps the delete icon drawn above the new one.
            if (innerView != null) {
                removeView(innerView);
            }

            innerView = v;
            addView(v);
            bringChildToFront(deleteImageView);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registering here lets setEditable and startAnimation reach this view, and
            // reattaching the shared animation puts a row that comes on screen on the same
            // animation as the others.
            attachedViewList.add(this);

            if (innerView != null) {
                innerView.setAnimation(mAnimation);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Removing the view and clearing its animation keep detached rows out of later
            // broadcasts.
            attachedViewList.remove(this);

            if (innerView != null) {
                innerView.setAnimation(null);
            }
            super.onDetachedFromWindow();
        }

        /**
         * Called by getView and, for attached wrappers, by the adapter's setEditable.
         */
        private void setEditable(boolean isEditable) {
            deleteImageView.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        }

        /**
         * Read by the delete click listener.
         */
        public void setPosition(int i) {
            position = i;
        }

        public void setParentAbsListView(AbsListView parentView) {
            this.parentView = parentView;
        }
    }

}
