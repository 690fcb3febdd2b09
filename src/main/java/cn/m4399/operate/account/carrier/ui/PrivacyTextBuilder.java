/*
 * Turns a LoginConfig's privacy text into a SpannableStringBuilder. Each item gets an optional
 * colour, and link items become clickable. buildText fills the format with every item's text, and
 * buildSpannable then finds each item in that text to place its spans. Subclasses supply the
 * activity for a tapped view and handle the click.
 */
package cn.m4399.operate.account.carrier.ui;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.PrivacyText;
import cn.m4399.operate.util.EnvUtils;
import cn.m4399.operate.util.ResUtils;

public abstract class PrivacyTextBuilder {


    /**
     * A tap reaches onLinkClick only when EnvUtils.isActive accepts the activity. Exceptions
     * thrown by the handler are printed and swallowed.
     */
    private LinkSpan buildLinkSpan(final PrivacyText.PrivacyLink linkInfo) {
        return new LinkSpan() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity(view);
                if (EnvUtils.isActive(activity)) {
                    try {
                        onLinkClick(activity, linkInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Item texts fill the format in item order: format "Agree to %s and %s" with items "A" and "B"
     * gives "Agree to A and B". A literal format string takes precedence over the format resource
     * id.
     */
    private String buildText(PrivacyText text) {
        PrivacyText.PrivacyItem[] items = text.getItems();
        String[] strings = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            strings[i] = items[i].getText();
        }
        if (text.getFormat() != null) {
            return String.format(text.getFormat(), strings);
        }
        return ResUtils.getStringFormat(text.getFormatRes(), strings);
    }

    public abstract Activity getActivity(View view);

    public SpannableStringBuilder buildSpannable(LoginConfig config) {
        PrivacyText privacyText = config.getPrivacy();
        String text = buildText(privacyText);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        try {
            for (PrivacyText.PrivacyItem item : privacyText.getItems()) {
                String str = item.getText();
                // indexOf finds the first occurrence, so if an item's text appears twice, only the
                // first copy is styled.
                int p = text.indexOf(str);
                // A colour of 0 means the item keeps the default text colour.
                if (item.getColor() != 0) {
                    builder.setSpan(new ForegroundColorSpan(item.getColor()), p, str.length() + p, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (item instanceof PrivacyText.PrivacyLink) {
                    builder.setSpan(buildLinkSpan((PrivacyText.PrivacyLink) item), p, str.length() + p, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder;
    }

    protected abstract void onLinkClick(Activity activity, PrivacyText.PrivacyLink linkInfo);

    private static abstract class LinkSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so the link has neither an underline nor the paint's link
            // colour. Any colour comes from the ForegroundColorSpan.
            ds.setUnderlineText(false);
        }
    }
}
