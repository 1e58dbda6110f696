/*
 * Builds one launcher page as a grid of up to four rows of four tappable items, and handles taps,
 * long presses and uninstall requests on them. setApps must supply the items before onCreateView
 * turns them into rows. Each item's title view is wrapped in an overlay together with a hidden
 * delete button. layoutIcons runs after the first layout and on each long press; it sizes icons to
 * the measured container and starts either a wobble or a settle animation. The edit-mode flag is
 * read from the shared application object, so it governs taps and layout on every page.
 */
package com.torsalin.launcher8hd.launcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.torsalin.launcher8hd.MyApplication;
import com.torsalin.launcher8hd.R;
import com.ironsource.mobilcore.MobileCore;
import com.jirbo.adcolony.au;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.Random;

/**
 * A fragment showing a page of launcher items in a grid of up to four rows of four,
 * with a wobbling edit mode that reveals delete buttons.
 */
public final class ApplicationGridFragment extends Fragment {
    public LinearLayout container;
    /**
     * Starts empty so onCreateView builds an empty page if setApps is never called; setApps
     * replaces it by reference.
     */
    private ArrayList<LauncherItem> apps = new ArrayList<LauncherItem>();


    private MyApplication app;



    public static ApplicationGridFragment newInstance() {
        return new ApplicationGridFragment();
    }

    private boolean editable;
    /**
     * Reassigned for every item built, so it ends up holding the last item's button; the click
     * listeners capture their own item instead of reading this field.
     */
    private ImageView deleteButton;

    /**
     * Must run before onCreateView, which reads both values. With editable true, item views get a
     * context menu and a long press is not consumed.
     */
    public void setApps(ArrayList<LauncherItem> launcherItems, boolean editable) {

        apps = launcherItems;
        this.editable = editable;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting activity's application to be a MyApplication, which holds
        // the shared edit-mode flag.
        app = ((MyApplication) getActivity()
                .getApplication());
        wobbleAnimations = new RotateAnimation[4];
        // Each wobble rotates between -0.9 and 0.9 degrees over 120 ms and reverses forever; only
        // the pivot differs. This one pivots on the view's top-left corner.
        wobbleTopLeft = new RotateAnimation(-0.9f, 0.9f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        wobbleTopLeft.setDuration(120);
        wobbleTopLeft.setRepeatCount(Animation.INFINITE);
        wobbleTopLeft.setRepeatMode(Animation.REVERSE);
        wobbleTopLeft.setFillAfter(false);

        wobbleCenter = new RotateAnimation(-0.9f, 0.9f, Animation.RELATIVE_TO_SELF, 0.50f, Animation.RELATIVE_TO_SELF, 0.50f);
        wobbleCenter.setDuration(120);
        wobbleCenter.setRepeatCount(Animation.INFINITE);
        wobbleCenter.setRepeatMode(Animation.REVERSE);
        wobbleCenter.setFillAfter(false);

        // Pivots at 90% of width and height, near the bottom-right corner.
        wobbleBottomRight = new RotateAnimation(-0.9f, 0.9f, Animation.RELATIVE_TO_SELF, 0.90f, Animation.RELATIVE_TO_SELF, 0.90f);
        wobbleBottomRight.setDuration(120);
        wobbleBottomRight.setRepeatCount(Animation.INFINITE);
        wobbleBottomRight.setRepeatMode(Animation.REVERSE);
        wobbleBottomRight.setFillAfter(false);

        // Pivots at 20% of the width and 90% of the height, near the bottom-left corner.
        wobbleNearCorner = new RotateAnimation(-0.9f, 0.9f, Animation.RELATIVE_TO_SELF, 0.20f, Animation.RELATIVE_TO_SELF, 0.90f);
        wobbleNearCorner.setDuration(120);
        wobbleNearCorner.setRepeatCount(Animation.INFINITE);
        wobbleNearCorner.setRepeatMode(Animation.REVERSE);
        wobbleNearCorner.setFillAfter(false);

        // Rotates from 0.2 degrees back to 0 around the default (0,0) pivot and keeps the end
        // state, replacing a running wobble when edit mode is off.
        settleAnimation = new RotateAnimation(0.2f, 0.0f);
        settleAnimation.setDuration(100);
        settleAnimation.setFillAfter(true);


        // The index order matters only for layoutIcons, which picks an entry at random with
        // nextInt(4).
        wobbleAnimations[0] = wobbleTopLeft;
        wobbleAnimations[1] = wobbleCenter;
        wobbleAnimations[2] = wobbleBottomRight;
        wobbleAnimations[3] = wobbleNearCorner;

        random = new Random();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        container = new LinearLayout(group.getContext());
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int containerMargin = (int) getResources().getDimension(R.dimen.launcher_container_margin);


        container.setLayoutParams(containerParams);
        container.setOrientation(LinearLayout.VERTICAL);


        for (int i = 0; i < 4; i++) {
            // Rows are created while the items before them number at least i*4. With 6 items, i=0
            // (6>=0) and i=1 (6>=4) get rows, row 1 holds items 4 and 5, and i=2 (6>=8) gets none.
            if (apps.size() >= i * 4) {

                LinearLayout row = new LinearLayout(group.getContext());
                row.setTag("ll_" + i);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only the first row gets the top margin and only the fourth the bottom margin, so
                // the margin frames the whole grid rather than each row.
                if (i == 0) {
                    rowParams.topMargin = containerMargin;
                }
                if (i == 3) {
                    rowParams.bottomMargin = containerMargin;
                }
                rowParams.leftMargin = containerMargin;
                rowParams.rightMargin = containerMargin;

                row.setLayoutParams(rowParams);

                for (int j = 0; j < 4; j++) {
                    // Item index is row*4+column, e.g. row 1, column 2 is item 6; trailing cells
                    // in a partly filled row are left out.
                    if (apps.size() > i * 4 + j) {

                        final LauncherItem item = apps.get(i * 4 + j);
                        final View v = inflater.inflate(R.layout.application, group, false);
                        item.titleView = (TextView) v.findViewById(R.id.label);
                        // The plain tag names the cell. The keyed tag carries the package that
                        // onCreateContextMenu matches against.
                        item.titleView.setTag("app_" + i + "_" + j);
                        item.titleView.setTag(R.string.view_package, item.getLaunchPackage());
                        item.titleView.setText(item.title);
                        item.titleView.setHorizontallyScrolling(false);
                        item.titleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An item titled exactly "Our Picks" bypasses both edit mode and
                                // launching.
                                if (item.title.equals("Our Picks")) {
                                    Home.showMoreApps();
                                    return;
                                }

                                // The edit-mode flag lives on the application object. The
                                // long-press listener sets it, so it applies across all pages.
                                if (app.editMode) {
                                    // In edit mode a tap only reports items that cannot be removed
                                    if (!item.ready)
                                        Toast.makeText(getActivity(), "Can't uninstall " + item.title, Toast.LENGTH_SHORT).show();

                                } else {
                                    // A normal intent is launched and the handler ends. An intent
                                    // whose action is SHOW_CUSTOM_AD, or any exception from
                                    // startActivity, falls through to the ad code below.
                                    if (item.intent != null && !item.intent.getAction().equals("android.intent.action.SHOW_CUSTOM_AD")) {
                                        try {
                                            startActivity(item.intent);
                                            return;
                                        } catch (Exception e) {

                                        }
                                    }

                                    // Launching failed or the item is an ad placeholder: show an interstitial
                                    String type = null;
                                    // The intent's "type" extra chooses the ad network; with no
                                    // intent the type stays null.
                                    if (item.intent != null)
                                        type = item.intent.getStringExtra("type");

                                    // A missing type or "random" becomes one of the four names,
                                    // each with equal chance.
                                    if (type == null || "random".equals(type)) {

                                        String[] ads = new String[]{"mobilecore", "applovin", "startapp", "adcolony"};
                                        Random rand = new Random();

                                        type = ads[rand.nextInt(ads.length)];
                                    }

                                    if (type != null
                                            && type.equals("startapp")) {

                                        // StartApp loads asynchronously, so showing happens in the
                                        // callback. On failure it tries an AppLovin interstitial
                                        // if ready, then the au object, and otherwise MobileCore.
                                        final StartAppAd startAppAd = new StartAppAd(getActivity());

                                        startAppAd.loadAd(new AdEventListener() {
                                            @Override
                                            public void onReceiveAd(Ad ad) {
                                                startAppAd.showAd();
                                            }

                                            @Override
                                            public void onFailedToReceiveAd(Ad ad) {
                                                AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(((Home) getActivity()).appLovin, getActivity());
                                                au adColonyAd = new au();
                                                if (dialog.isAdReadyToDisplay())
                                                    dialog.show();
                                                else if (adColonyAd.a())
                                                    adColonyAd.e();
                                                else MobileCore.showInterstitial(getActivity(), null);
                                            }
                                        });
                                    } else if (type != null
                                            && type.equals("applovin")) {
                                        // Shows an AppLovin interstitial when one is ready;
                                        // otherwise it tries the au object, then a ready StartApp
                                        // ad, and finally MobileCore.
                                        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(((Home) getActivity()).appLovin, getActivity());

                                        if (dialog.isAdReadyToDisplay())
                                            dialog.show();
                                        else {
                                            au adColonyAd = new au();
                                            StartAppAd startAppAd = new StartAppAd(getActivity());
                                            if (adColonyAd.a())
                                                adColonyAd.e();
                                            else if (startAppAd.isReady())
                                                startAppAd.showAd();
                                            else MobileCore.showInterstitial(getActivity(), null);
                                        }

                                    } else if (type != null && type.equals("adcolony")) {
                                        // Tries the au object first, then a ready AppLovin
                                        // interstitial, then a ready StartApp ad, and finally
                                        // MobileCore.
                                        au adColonyAd = new au();
                                        if (adColonyAd.a())
                                            adColonyAd.e();
                                        else {
                                            AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(((Home) getActivity()).appLovin, getActivity());
                                            StartAppAd startAppAd = new StartAppAd(getActivity());
                                            if (dialog.isAdReadyToDisplay())
                                                dialog.show();
                                            else if (startAppAd.isReady())
                                                startAppAd.showAd();
                                            else MobileCore.showInterstitial(getActivity(), null);
                                        }
                                    } else {
                                        // Any other type value lands here: MobileCore if ready,
                                        // then AppLovin, then StartApp, and finally the au object.
                                        if (MobileCore.isInterstitialReady())
                                            MobileCore.showInterstitial(getActivity(), null);
                                        else {


                                            AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(((Home) getActivity()).appLovin, getActivity());
                                            StartAppAd startAppAd = new StartAppAd(getActivity());
                                            au adColonyAd = new au();

                                            if (dialog.isAdReadyToDisplay())
                                                dialog.show();
                                            else if (startAppAd.isReady())
                                                startAppAd.showAd();
                                            else adColonyAd.e();

                                        }
                                    }

                                }
                            }
                        });


                        item.titleView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // A long press enters edit mode and restyles at once. Nothing in
                                // this class sets the flag back to false. On the installed-app
                                // pages the press goes on to the context menu.
                                app.editMode = true;
                                layoutIcons();
                                return !editable;
                            }
                        });
                        // Registered views open the Uninstall context menu on a long press,
                        // because onLongClick then returns false.
                        if (editable) {
                            registerForContextMenu(v);

                        }


                        deleteButton = new ImageView(group.getContext());
                        // Only items marked ready get the delete icon; others get an empty
                        // ImageView that still holds a click listener.
                        if (item.ready)
                            deleteButton.setImageDrawable(getResources()
                                .getDrawable(R.drawable.deleteicon));

                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //delete
                                if (item.intent != null) {
                                    // Uninstall goes through the system ACTION_DELETE screen for
                                    // the item's package, and only for items that have an intent.
                                    Uri packageUri = Uri.parse("package:" + item.getPackageName());
                                    Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);

                                    startActivity(intent);
                                }
                            }
                        });

                        //overlay
                        RelativeLayout overlay = new RelativeLayout(group.getContext());
                        overlay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        LinearLayout titleWrapper = new LinearLayout(group.getContext());
                        titleWrapper.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        titleWrapper.addView(item.titleView);
                        overlay.addView(titleWrapper);

                        overlay.addView(deleteButton);
                        row.addView(overlay);
                        // Delete buttons start hidden; layoutIcons shows them once edit mode is
                        // on.
                        deleteButton.setVisibility(View.GONE);


                    }
                }
                container.addView(row);
            }
        }
        // The container has no size until it is laid out, so layoutIcons is deferred to the first
        // global layout pass.
        ViewTreeObserver vto = container.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        // Exceptions from the first layoutIcons are swallowed, so a failure there
                        // leaves the page unstyled rather than crashing.
                        layoutIcons();
                    } catch (Exception e) {
                    }
                    // The listener removes itself so layoutIcons runs only once per view creation;
                    // later runs come from long presses.
                    container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            });
        }

        return container;

    }

    private Random random;
    public RotateAnimation[] wobbleAnimations;
    public RotateAnimation wobbleBottomRight;
    public RotateAnimation wobbleCenter;
    public RotateAnimation wobbleNearCorner;
    public RotateAnimation wobbleTopLeft;
    public RotateAnimation settleAnimation;

    /**
     * Sizes every item's icon and cell to the current container size and animates it: wobble in
     * edit mode, settle otherwise. Before the container has a size it only resets the animation
     * settings.
     */
    public void layoutIcons() {
        if (app != null && app.editMode) {

            // Restores the repeat and timing settings on the shared animations before they are
            // started again.
            wobbleTopLeft.setRepeatCount(Animation.INFINITE);
            wobbleCenter.setRepeatCount(Animation.INFINITE);
            wobbleBottomRight.setRepeatCount(Animation.INFINITE);
            wobbleNearCorner.setRepeatCount(Animation.INFINITE);

            wobbleTopLeft.setDuration(120);
            wobbleCenter.setDuration(120);
            wobbleBottomRight.setDuration(120);
            wobbleNearCorner.setDuration(120);
        }
        int containerMargin = (int) getResources().getDimension(R.dimen.launcher_container_margin);
        int containerWidth = container.getWidth();
        // The margins on both sides are subtracted, e.g. 1080 px wide with a 16 px margin leaves
        // 1048.
        containerWidth = containerWidth - containerMargin * 2;
        int containerHeight = container.getHeight() - containerMargin * 2;

        // A zero or negative size, as before the first layout, skips all icon work.
        if (containerWidth > 0 && containerHeight > 0) {

            // Integer division comes before the scale, e.g. 1048/4=262 and 262*0.9=235.8 gives
            // 235. Height gets 70% of a quarter, e.g. 1568/4=392 gives 274.
            int columnSize = (int) (containerWidth / 4 * 0.9);

            int rowSize = (int)(containerHeight / 4 * 0.7);

            // The icon is the smallest of the dimension resource, the column size and the row
            // size, so it fits both directions.
            int targetSize = (int) Math.min(getResources()
                    .getDimension(R.dimen.launcher_app_icon_width), Math.min(columnSize, rowSize));


            final Bitmap iconMask = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon_mask);
            final Bitmap icon;
            // The mask is reused as is when it already matches; otherwise a scaled copy replaces
            // it and the source bitmap is recycled. One mask is shared by every item's loadIcon.
            if (targetSize == iconMask.getWidth() && targetSize == iconMask.getHeight()) {
                icon = iconMask;
            } else {
                icon = Bitmap.createScaledBitmap(iconMask, targetSize, targetSize, true);
                iconMask.recycle();
            }

            // Apps
            for (int i = 0; i < apps.size(); i++) {
                final LauncherItem item = apps.get(i);


                if (app.editMode) {
                    // This pass goes over every row and overlay on each iteration of the items
                    // loop. It shows every delete button and shifts it right by 70% of the margin.
                    for (int x = 0; x < container.getChildCount(); x++) {
                        LinearLayout row = (LinearLayout) container.getChildAt(x);
                        for (int y = 0; y < row.getChildCount(); y++) {
                            RelativeLayout overlay = (RelativeLayout) row.getChildAt(y);
                            ((ImageView) overlay.getChildAt(1)).setVisibility(View.VISIBLE);
                            ImageView itemDeleteButton = (ImageView) overlay.getChildAt(1);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) itemDeleteButton.getLayoutParams();
                            lp.leftMargin = (int) (containerMargin * 0.7);

                            itemDeleteButton.setLayoutParams(lp);
                        }

                    }

                }

                item.loadIcon(getActivity(), targetSize, targetSize, icon);


                // Each cell is a quarter of the inner area, e.g. 262 by 392 px for a 1048 by 1568
                // area.
                item.titleView.setLayoutParams(new LinearLayout.LayoutParams(containerWidth / 4, containerHeight / 4));
                item.titleView.setCompoundDrawables(null, item.icon, null, null);


                if (app.editMode) {

                    RelativeLayout overlay = (RelativeLayout) ((LinearLayout) item.titleView.getParent()).getParent();


                    // Each overlay gets one of the four pivots at random, so neighbouring icons do
                    // not rotate in step.
                    overlay.startAnimation(wobbleAnimations[random.nextInt(4)]);

                } else {
                    // The settle runs on the title view, not on the overlay.
                    item.titleView.startAnimation(settleAnimation);
                }
                item.titleView.invalidate();

            }


        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Static, so it is shared by every instance of this fragment; it holds the package from the
     * last context menu until an item is chosen.
     */
    private static String selectedPackage = null;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Application");
        // The menu always offers Uninstall; the item id is the view's id.
        menu.add(0, v.getId(), 0, "Uninstall");
        for (int i = 0; i < apps.size(); i++) {
            // Compares each item's launch package with the package tag set on the pressed view;
            // with no match the selection is cleared.
            if (apps.get(i)
                    .getLaunchPackage()
                    .equals((String) v.getTag(R.string.view_package))) {
                selectedPackage = apps.get(i)
                        .getLaunchPackage();
                return;
            }
        }
        selectedPackage = null;

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Any menu item triggers uninstall of the remembered package, and the method reports the
        // selection as handled even when nothing is selected.
        if (selectedPackage != null) {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", selectedPackage, null));
            startActivity(intent);
        }

        return true;
    }
}
