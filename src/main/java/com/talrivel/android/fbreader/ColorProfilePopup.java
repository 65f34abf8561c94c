/*
 * Shows every known color profile as a grid of round swatches in a bottom popup panel, and
 * switches the reader to a profile when its swatch is tapped. createTheView builds the GridView
 * and its adapter for the bottom position. The adapter makes one ColorProfileView per name from
 * ColorProfile.names(); each view fills itself with that profile's background color inside a blue
 * ring when it is the active profile, or a light gray ring otherwise. A tap or long press calls
 * activate, which stores the profile name on the application, refreshes the grid through update
 * and redraws the reader view. A long press on the profile named custom also opens
 * ColorSelectPopup to edit its colors.
 */
package com.talrivel.android.fbreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.evrevex.njsw.util.fbreader.ZLAndroidColorUtil;
import com.talrivel.android.util.SystemUtil;
import com.talrivel.fbreader.fbreader.ColorProfile;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.view.ZLViewWidget;

import java.lang.ref.WeakReference;
import java.util.List;

public class ColorProfilePopup extends MyPopupPanel {
    /**
     * Holds the activity weakly. update and the custom swatch's text sizing dereference it, so
     * both need the activity to still be alive.
     */
    private WeakReference<FBReader> fbReaderRef;
    public static final String ID = "ColorProfilePopup";

    public ColorProfilePopup(FBReaderApp fbReader,FBReader activity) {
        super(fbReader);
        fbReaderRef = new WeakReference<FBReader>(activity);
    }

    @Override
    protected View createTheView(FBReader activity, ViewPosition position) {
        // Only the bottom position builds a view; any other position returns null.
        View view = null;
        switch (position) {
            case bottom: {
                view = createBottomView(activity);
                break;
            }
        }
        return view;
    }

    /**
     * Set by createBottomView. update dereferences it, so the bottom view must be built before
     * update runs.
     */
    private ColorProfileListAdapter adapter;
    private View createBottomView(FBReader activity) {
        // Replaces the reference from the constructor with the activity this view is built for.
        fbReaderRef = new WeakReference<FBReader>(activity);
        GridView importovModel = new GridView(activity);
        adapter = new ColorProfileListAdapter(activity);
        // The grid's height equals its column width, both getSizePx(activity, 3, 40) pixels, so
        // one row of swatches shows at a time. AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many
        // columns as the width allows and spreads the leftover space across them.
        ViewGroup.LayoutParams importovModelLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                (int)SystemUtil.getSizePx(activity,3,40));
        importovModel.setColumnWidth((int)SystemUtil.getSizePx(activity,3,40));
        importovModel.setNumColumns(GridView.AUTO_FIT);
        importovModel.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        importovModel.setAdapter(adapter);
        importovModel.setLayoutParams(importovModelLayoutParams);
        importovModel.setBackgroundColor(SystemUtil.getBackgroundColor(activity));
        return importovModel;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected void update() {
        // notifyDataSetChanged has to run on the UI thread. It makes the grid rebind its swatches,
        // so the ring highlight follows the newly current profile.
        fbReaderRef.get().runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private class ColorProfileListAdapter extends BaseAdapter {
        /**
         * Names are read once, when the adapter is created; profiles added later only appear once
         * a new adapter is built.
         */
        private List<String> names = ColorProfile.names();
        /**
         * A tap makes the swatch's profile the current one.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof ColorProfileView) {
                    activate(((ColorProfileView)v).getProfileName());
                }
            }
        };

        /**
         * A long press activates the swatch's profile if it is not already current, then opens the
         * color editor for the custom profile. Returning true consumes the press, so the click
         * listener does not also fire.
         */
        private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ColorProfileView vv = (ColorProfileView)v;
                if (!vv.isCurrent()) activate(vv.getProfileName());
                if (v != null && ((ColorProfileView)v).isCustom) {
                    ColorSelectPopup popup = (ColorSelectPopup) Application.getPopupById(ColorSelectPopup.ID);
                    // A ColorSelectPopup is built only if none is registered yet; its window is
                    // attached to the same parent as this popup's window.
                    if (popup == null) {
                        popup = new ColorSelectPopup((FBReaderApp) Application,fbReaderRef.get());
                    }
                    if (popup != null && popup.myWindow == null)
                        popup.createControlPanel(fbReaderRef.get(),(RelativeLayout) myWindow.getParent(), PopupWindow.Location.Bottom);
                    Application.showPopup(ColorSelectPopup.ID);
                }
                return true;
            }
        };

        private Context context;
        public ColorProfileListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled swatches only take the new name, since they already carry both listeners;
            // new swatches get the listeners here.
            if (convertView instanceof ColorProfileView) {
                ((ColorProfileView)convertView).setProfileName(names.get(position));
            } else {
                convertView = new ColorProfileView(context, names.get(position), parent);
                convertView.setOnClickListener(clickListener);
                convertView.setOnLongClickListener(longClickListener);
            }
            return convertView;
        }

        private void activate(String profileName) {
            // Uses the global ZLApplication instance to store the chosen profile.
            FBReaderApp fbReader = (FBReaderApp) ZLApplication.Instance();
            fbReader.setColorProfileName(profileName);
            // update moves the blue ring to this profile, and reset followed by repaint on the
            // view widget redraws the reader page in the new profile's colors.
            ColorProfilePopup.this.update();
            final ZLViewWidget viewWidget = fbReader.getViewWidget();
            viewWidget.reset();
            viewWidget.repaint();
        }

        /**
         * A round swatch for one profile; it sizes itself in onMeasure and draws everything in
         * onDraw.
         */
        private class ColorProfileView extends View {
            private String profileName;
            private Paint paint = new Paint();
            private RectF oval = new RectF();
            /**
             * Insets in pixels. The ring oval sits BORDER_SIZE inside the view edge and the inner
             * fill a further PADDING_SIZE in, so the visible ring is PADDING_SIZE wide.
             */
            private static final int BORDER_SIZE = 5;
            private static final int PADDING_SIZE = 5;
            private boolean isCustom;
            private static final String EDIT_STR = "长按编辑";
            public ColorProfileView(Context context, String profileName, ViewGroup parent) {
                super(context, null);
                setProfileName(profileName);
            }

            public String getProfileName() {
                return profileName;
            }

            public void setProfileName(String profileName) {
                this.profileName = profileName;
                // Only the profile named exactly custom is editable. The flag is recomputed
                // whenever a recycled view gets a new name.
                this.isCustom = "custom".equals(profileName);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                paint.setAntiAlias(true);
                ColorProfile profile = ColorProfile.get(profileName);
                // Converts the profile's stored background color to an Android color int, used for
                // the inner fill.
                int backgroundColor = ZLAndroidColorUtil.rgb(profile.BackgroundOption.getValue());
                    int width = getWidth();
                    int height = getHeight();
                    // Example for an 80 by 80 view: the backdrop covers 0..80, the ring oval 5..75
                    // and the inner oval 10..70 on each axis, leaving a 5-pixel ring around the
                    // fill.
                    oval.set(0, 0, width, height);
                    paint.setColor(SystemUtil.getBackgroundColor(getContext()));
                    canvas.drawRect(oval, paint);
                    // Blue marks the profile that is current in the application; every other
                    // profile gets a light gray ring.
                    paint.setColor(isCurrent() ? Color.BLUE : Color.LTGRAY);
                    oval.left += BORDER_SIZE;
                    oval.right -= BORDER_SIZE;
                    oval.top += BORDER_SIZE;
                    oval.bottom -= BORDER_SIZE;
                    canvas.drawOval(oval, paint);
                    oval.left += PADDING_SIZE;
                    oval.right -= PADDING_SIZE;
                    oval.top += PADDING_SIZE;
                    oval.bottom -= PADDING_SIZE;
                    if (isCustom) {
                        paint.setColor(Color.WHITE);
                        canvas.drawOval(oval, paint);

                        paint.setColor(Color.BLACK);
                        // Text size is getSizePx(activity, 2, 12), taken from the weakly held
                        // activity rather than from the view's own context.
                        paint.setTextSize(SystemUtil.getSizePx(fbReaderRef.get(),2,12));
                        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                        // fontMetrics.top is negative. So the baseline is the inner oval's top,
                        // plus half the spare height, plus the distance from the top of the text
                        // to its baseline, which centers the label vertically.
                        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
                        float textWidth = paint.measureText(EDIT_STR);
                        canvas.drawText(EDIT_STR
                                , oval.left + (oval.width() - textWidth)/2
                                , oval.top + (oval.height() - fontTotalHeight)/2 - fontMetrics.top
                                , paint);
                    } else {
                        paint.setColor(backgroundColor);
                        canvas.drawOval(oval,paint);
                    }
            }

            public boolean isCurrent() {
                // Compares against the name stored on the application, so each redraw reflects the
                // latest activate call.
                return profileName.equals(((FBReaderApp) ZLApplication.Instance()).getColorProfileName());
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                //计算高宽
                int height = measureHeight(heightMeasureSpec);
                int width = measureWidth(widthMeasureSpec);
                //设置此布局自定义view的高宽
                setMeasuredDimension(width, height);
            }

            /**
             * Prefers getSizePx(context, 3, 20) pixels. AT_MOST caps that at the offered size,
             * EXACTLY replaces it with the offered size, and UNSPECIFIED keeps it.
             */
            private int measureHeight(int measureSpec) {
                int specMode = MeasureSpec.getMode(measureSpec);
                int specSize = MeasureSpec.getSize(measureSpec);
                int result = (int)SystemUtil.getSizePx(getContext(), 3, 20);
                if (specMode == MeasureSpec.AT_MOST) {
                    if(result > specSize) {
                        result = specSize;
                    }
                } else if (specMode == MeasureSpec.EXACTLY) {
                    result = specSize;
                }

                return result;
            }

            /**
             * Same rule as measureHeight, applied to the width.
             */
            private int measureWidth(int measureSpec) {
                int specMode = MeasureSpec.getMode(measureSpec);
                int specSize = MeasureSpec.getSize(measureSpec);
                int result = (int)SystemUtil.getSizePx(getContext(), 3, 20);
                if (specMode == MeasureSpec.AT_MOST) {
                    if(result > specSize) {
                        result = specSize;
                    }
                } else if (specMode == MeasureSpec.EXACTLY) {
                    result = specSize;
                }

                return result;
            }
        }
    }
}
