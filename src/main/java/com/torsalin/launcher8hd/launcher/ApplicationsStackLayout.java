/*
 * Lays out a single horizontal strip of favourite launcher items inside a view that must be
 * measured with exact sizes. setFavorites stores the list and requests layout, and every layout
 * pass discards the old child views and builds new ones from that list. Each view is centred as
 * part of a row of four and launches the intent stored in its tag when clicked.
 */
package com.torsalin.launcher8hd.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsalin.launcher8hd.R;

import java.util.List;

public class ApplicationsStackLayout extends ViewGroup implements View.OnClickListener {
    private LayoutInflater inflater;
    private List<LauncherItem> items;
    private int iconSize;

    public ApplicationsStackLayout(Context context) {
        super(context);
        initViews();
    }

    public ApplicationsStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // iconSize is read only in this constructor; the one-argument constructor leaves it at 0.
        iconSize = (int) getResources().getDimension(R.dimen.fav_icon_size);

        initViews();
    }

    private void initViews() {
        inflater = LayoutInflater.from(getContext());
        // ViewGroups skip onDraw by default, so this flag is cleared to let it be called.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both dimensions must be EXACTLY, since the children are sized from this view's width and
        // height.
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ApplicationsStackLayout can only be used with measure spec mode=EXACTLY");
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are rebuilt on every layout pass. setFavorites must have supplied the list
        // first, because layoutApps reads its size.
        removeAllViews();
        layoutApps(items, 0, (int)(getHeight() * 0.05));
    }

    private void layoutApps(List<LauncherItem> apps, int hPadding, int vPadding) {
        final Bitmap shortcutMask = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);
        final Bitmap loadMask;

        // The mask is reused when it already matches iconSize; otherwise a scaled copy is used and
        // the source is recycled.
        if (iconSize == shortcutMask.getWidth() && iconSize == shortcutMask.getHeight()) {
            loadMask = shortcutMask;
        } else {
            loadMask = Bitmap.createScaledBitmap(shortcutMask, iconSize, iconSize, true);
            shortcutMask.recycle();
        }

        final int appsCount = apps.size();
        for (int i = 0; i < appsCount; i++) {
            final LauncherItem launcherItem = apps.get(i);
            launcherItem.loadIcon(getContext(), iconSize, iconSize, loadMask);

            final View appView = createAppView(inflater, this, launcherItem);
            ViewGroup.LayoutParams appViewParams = appView.getLayoutParams();
            appView.measure(
                    MeasureSpec.makeMeasureSpec(appViewParams.width, MeasureSpec.EXACTLY),
                    // The height is MATCH_PARENT: all of this view below the top padding.
                    MeasureSpec.makeMeasureSpec(getHeight() - vPadding, MeasureSpec.EXACTLY)
            );

            final int w = appView.getMeasuredWidth();
            final int h = appView.getMeasuredHeight();

            // Center a row of four app views horizontally
            if (hPadding == 0) {
                // Set once, at the first item, so that four views of this width are centred. A
                // 1080 px width with 243 px views gives (1080-972)/2=54.
                hPadding = Math.max(0, (getWidth() - w * 4) / 2);
            }

            // addViewInLayout adds the child without requesting another layout during this pass.
            addViewInLayout(appView, -1, appViewParams);
            appView.layout(hPadding, vPadding, hPadding + w, vPadding + h);

            // Each next view starts where the previous one ended, e.g. at 54, 297, 540.
            hPadding += w;
        }
    }

    private View createAppView(
            LayoutInflater inflater, ViewGroup container, LauncherItem launcherItem) {
        final TextView appView = (TextView) inflater.inflate(R.layout.application, container, false);
        appView.setCompoundDrawables(null, launcherItem.icon, null, null);
        appView.setText(launcherItem.title);
        appView.setTag(launcherItem.intent);
        appView.setOnClickListener(this);

        final ViewGroup.LayoutParams appViewLayoutParams = appView.getLayoutParams();
        // A quarter of the container width scaled by 0.9, after integer division: 1080/4=270 gives
        // 243.
        appViewLayoutParams.width = (int)(container.getWidth() / 4 * 0.9);
        appViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        appView.setLayoutParams(appViewLayoutParams);
        return appView;
    }

    public void setFavorites(List<LauncherItem> apps) {
        items = apps;
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        // Views whose item had no intent carry a null tag and do nothing when clicked.
        if (v.getTag() != null) {
            getContext().startActivity((Intent) v.getTag());
        }
    }
}
