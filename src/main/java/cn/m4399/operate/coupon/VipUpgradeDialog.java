/*
 * Dialog for a VIP upgrade offer: a title, a description, the button text and a grid of item cards
 * from a VipUpgradeInfo. The grid starts locked against scrolling. Tapping the equity text or the
 * spread icon switches to an expanded view: it hides the decorations, shows the close icon,
 * unlocks scrolling and sizes the grid to at most three rows (two in landscape). The get button
 * and the close icon both mark the notice read on the server and dismiss. The get button also
 * records a stat and opens the offer's url in a PersonInfoDialog when there is one.
 */
package cn.m4399.operate.coupon;

import static cn.m4399.operate.util.ResUtils.getDimenId;
import static cn.m4399.operate.util.ResUtils.getLayoutId;
import static cn.m4399.operate.util.ResUtils.getStyleId;
import static cn.m4399.operate.util.ResUtils.getViewId;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.StatHelper;
import cn.m4399.operate.extension.person.PersonInfoDialog;
import cn.m4399.operate.provider.SdkContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.util.ui.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class VipUpgradeDialog extends BaseDialog {
    private final VipNoticeManager.VipUpgradeInfo info;
    /**
     * Copied from VipNoticeManager.showNotice; when true, closing the dialog also reports the
     * state. It is passed on to PersonInfoDialog as well.
     */
    private final boolean autoShow;
    /**
     * Read by the grid's touch listener; false until showEquityView runs, and never set back.
     */
    private boolean scrollEnabled;

    VipUpgradeDialog(Activity activity, VipNoticeManager.VipUpgradeInfo info, boolean auto) {
        super(activity, new BaseDialog.DialogBuilder()
                .setLayout(getLayoutId("m4399_ope_vip_upgrade_dialog"))
                .setWidth(getDimenId("m4399_operate_vip_upgrade_dialog_width"))
                .setTheme(getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.autoShow = auto;
        this.info = info;
        // Kept as the owner so the get button can open PersonInfoDialog on the same activity
        // through getOwnerActivity.
        setOwnerActivity(activity);
    }

    private static void setGridViewHeight(GridView gridView) {
        final ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Fewer than three items keep the grid's layout height.
        if (adapter.getCount() >= 3) {
            // The grid grows to its rows (one item's height each), at most three rows in portrait
            // and two in landscape, where the screen is lower; more rows scroll.
            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            // Floored at one so the row count below never divides by zero or a negative column
            // count.
            int columns = Math.max(1, gridView.getNumColumns());
            // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows.
            int rows = (adapter.getCount() + columns - 1) / columns;
            int maxRows = OperateCore.getInstance().getConfig().isLandscape() ? 2 : 3;
            // The first item, measured unconstrained from a fresh view, stands for the height of
            // every row.
            View item = adapter.getView(0, null, gridView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Spacing is added once per row. Example: 5 rows of 80 px items with 8 px spacing in
            // portrait give min(5, 3) * 88 = 264 px.
            params.height = Math.min(rows, maxRows) * (item.getMeasuredHeight() + gridView.getVerticalSpacing());
            gridView.setLayoutParams(params);
        }
    }

    private void markReadAndDismiss() {
        if (autoShow) {
            // Reported only when autoShow is set.
            CouponStateReporter.report();
        }

        // The read mark is sent from a new thread with execute, and its reply is not looked at;
        // dismiss follows without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("state", SdkContext.getInstance().getUser().state);
                params.put("device", SdkContext.getInstance().getUserRequestBody());
                HttpRequest.newPost()
                        .setUrl("https://m.service.example/openapiv2/boxVip-read.html")
                        .addParams(params)
                        .execute();
            }
        }).start();
        dismiss();
    }

    /**
     * A one-way switch to the expanded layout. Both triggers, the equity text and the spread icon,
     * are disabled afterwards.
     */
    private void showEquityView() {
        scrollEnabled = true;
        setViewVisible(getViewId("m4399_ope_vip_upgrade_stationery_bg"), false);
        enableView(getViewId("m4399_ope_vip_upgrade_tv_equity"), false);
        enableView(getViewId("m4399_ope_vip_upgrade_iv_spread"), false);
        setViewVisible(getViewId("m4399_ope_vip_upgrade_right_silk"), false);
        setViewVisible(getViewId("m4399_ope_vip_upgrade_ll_below"), false);
        setViewVisible(getViewId("m4399_ope_vip_upgrade_iv_stroke"), false);
        setViewVisible(getViewId("m4399_ope_vip_upgrade_iv_close"), true);

        GridView view = (GridView) findViewById(getViewId("m4399_ope_vip_upgrade_gridview"));
        view.setVerticalScrollBarEnabled(true);
        view.canScrollVertically(-1);
        setGridViewHeight(view);
    }

    @Override
    protected void initData() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        setViewText(getViewId("m4399_ope_vip_upgrade_dialog_tv_title"), info.title);
        setViewText(getViewId("m4399_ope_vip_upgrade_dialog_tv_desc"), info.description);
        setViewText(getViewId("m4399_ope_id_btn_vip_upgrade_get"), info.buttonText);

        final GridView view = (GridView) findViewById(getViewId("m4399_ope_vip_upgrade_gridview"));
        view.setVerticalScrollBarEnabled(false);
        List<JSONObject> items = new ArrayList<>();
        // info.items must not be null. An entry that is not an object comes back as null from
        // optJSONObject and is still added.
        for (int i = 0; i < info.items.length(); i++) {
            items.add(info.items.optJSONObject(i));
        }
        view.setAdapter(new ItemAdapter<>(view, items,
                VipUpgradeItem.class, getLayoutId("m4399_ope_vip_upgrade_dialog_item")));

        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the move, so the grid cannot scroll while scrollEnabled
                // is false. Taps and other actions still pass through.
                return event.getAction() == MotionEvent.ACTION_MOVE && !scrollEnabled;
            }
        });

        setClickListener(getViewId("m4399_ope_id_btn_vip_upgrade_get"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks read and dismisses before the url check, so the dialog closes even when
                // there is nothing to open.
                markReadAndDismiss();
                StatHelper.record(123);

                if (TextUtils.isEmpty(info.url)) {
                    return;
                }

                // Opens on the owner activity set in the constructor and passes autoShow along.
                new PersonInfoDialog(getOwnerActivity(), info.url, true, 2, autoShow).show();
            }
        });

        setClickListener(getViewId("m4399_ope_vip_upgrade_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markReadAndDismiss();
            }
        });

        setClickListener(getViewId("m4399_ope_vip_upgrade_tv_equity"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEquityView();
                StatHelper.record(122);
            }
        });

        // Expands the grid like the equity text, but records no stat.
        setClickListener(getViewId("m4399_ope_vip_upgrade_iv_spread"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEquityView();
                    }
                });
    }
}
