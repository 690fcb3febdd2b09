/*
 * Binds one JSON object from the VIP upgrade grid to a card. The icon url is loaded into a network
 * image, the title fills the description text, and a corner label shows only when corner_mark is
 * non-empty. findViews keeps the three views so that bindData can fill them for each entry.
 */
package cn.m4399.operate.coupon;

import static cn.m4399.operate.util.ResUtils.getViewId;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

class VipUpgradeItem extends ItemHolder<JSONObject> {
    private NetworkImageView thumbnail;
    private TextView cornerText;
    private TextView descText;

    @Override
    protected void findViews(View view) {
        thumbnail = (NetworkImageView) view.findViewById(getViewId("m4399_ope_vip_upgrade_item_thumbnail"));
        cornerText = (TextView) view.findViewById(getViewId("m4399_ope_vip_upgrade_item_tv_corner"));
        descText = (TextView) view.findViewById(getViewId("m4399_ope_vip_upgrade_item_tv_desc"));
    }

    @Override
    protected void bindData(int i, JSONObject object) {
        thumbnail.load(object.optString("icon"));
        // A missing key gives optString's empty string, so it hides the label just like an empty
        // value. Visibility is set in both branches so a holder bound again shows the right state.
        if (TextUtils.isEmpty(object.optString("corner_mark"))) {
            cornerText.setVisibility(View.GONE);
        } else {
            cornerText.setText(object.optString("corner_mark"));
            cornerText.setVisibility(View.VISIBLE);
        }
        descText.setText(object.optString("title"));
    }
}
