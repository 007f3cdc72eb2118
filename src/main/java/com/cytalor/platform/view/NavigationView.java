/*
 * Horizontal bar built from a Navigation config: one clickable icon-and-title column per item,
 * then a close button. It sits over a translucent dark background, which an optional config
 * picture replaces once it loads. Tapping an item opens its URL in PlatformMainActivity and closes
 * the bar. Closing always goes through MyWindowManager, which dismisses the bar and shows the
 * floating icon again.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

/**
 * 导航栏：每个导航项一个按钮，最后是关闭按钮
 */
public class NavigationView extends LinearLayout {

    private static final int BAR_HEIGHT_DP = 64;
    private static final int ITEM_WIDTH_DP = 64;
    private static final int ICON_SIZE_DP = 32;

    public NavigationView(Context context, Navigation navigation) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // ARGB colour with alpha 0xCC, so whatever is behind the bar shows through slightly. It
        // stays until a background picture arrives.
        setBackgroundColor(0xCC222222);

        if (navigation != null && navigation.getNavigationBg() != null
                && !TextUtils.isEmpty(navigation.getNavigationBg().getPicUrl())) {
            // the config's background picture, once loaded, replaces the colour behind the items
            new BasicLazyLoadImageView(context) {
                @Override
                public void setImageDrawable(Drawable drawable) {
                    // Overriding setImageDrawable sends the loaded picture to the bar's
                    // background. This image view is never added to the layout, so it only serves
                    // as the loader.
                    NavigationView.this.setBackground(drawable);
                }
            }.requestDisplayURL(UrlManager.getFullUrl(navigation.getNavigationBg().getPicUrl()));
        }
        if (navigation != null) {
            for (NavItemInfo item : navigation.getNavigation()) {
                // Null entries are skipped, so a list of three items with one null gives two
                // buttons plus close.
                if (item != null) {
                    addView(createItemView(context, item), new LayoutParams(
                            Tools.dip2px(context, ITEM_WIDTH_DP), LayoutParams.MATCH_PARENT));
                }
            }
        }

        TextView closeView = new TextView(context);
        closeView.setText("关闭");
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(14);
        closeView.setGravity(Gravity.CENTER);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The close button is always added last, even with no navigation config, so the bar can
        // always be dismissed.
        addView(closeView, new LayoutParams(Tools.dip2px(context, ITEM_WIDTH_DP),
                LayoutParams.MATCH_PARENT));
    }

    private View createItemView(Context context, final NavItemInfo item) {
        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setGravity(Gravity.CENTER);

        BasicLazyLoadImageView imageView = new BasicLazyLoadImageView(context);
        // An item without an image URL still gets an empty 32dp icon slot, which keeps the titles
        // at the same height across items.
        if (!TextUtils.isEmpty(item.getImageUrl())) {
            imageView.requestDisplayURL(UrlManager.getFullUrl(item.getImageUrl()));
        }
        int iconSize = Tools.dip2px(context, ICON_SIZE_DP);
        itemView.addView(imageView, new LayoutParams(iconSize, iconSize));

        TextView titleView = new TextView(context);
        titleView.setText(item.getTitle());
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(12);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        itemView.addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem(item);
            }
        });
        return itemView;
    }

    private void openItem(NavItemInfo item) {
        LogHelp.i("NavigationView open", item.getUrl());
        Intent intent = new Intent(getContext(), PlatformMainActivity.class);
        intent.putExtra("url", item.getUrl());
        // The view's context may not be an activity, and starting an activity from a non-activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        // close runs after the activity is started, so the bar is gone and the floating icon is
        // back when the user returns.
        close();
    }

    /**
     * 关闭导航栏并重新显示图标
     */
    private void close() {
        Context context = getContext();
        MyWindowManager.getInstance(context).dismissNavigationBar();
        MyWindowManager.getInstance(context).setVisibleTBIcon();
    }

    /**
     * 从左侧滑入
     */
    public void scrollOut() {
        int width = getWidth();
        // Before the first layout, getWidth is 0, so the screen width is used as the off-screen
        // start. With 0 the bar would start at rest and never visibly slide.
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        setTranslationX(-width);
        animate().translationX(0).setDuration(200);
    }

    public int getViewHeight() {
        return Tools.dip2px(getContext(), BAR_HEIGHT_DP);
    }

    /**
     * 移除所有子视图和监听
     */
    public void ResourceDestory() {
        // Only direct children are cleared, and the item columns and the close view are exactly
        // those children, so every click listener set here is removed.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(null);
        }
        setOnClickListener(null);
        removeAllViews();
    }
}

