/*
 * Renders simple HTML in a TextView and replaces each URLSpan that Html.fromHtml creates with a
 * LabelSpan. A tap on a LabelSpan calls the listener stored by setOnALabelClick, looked up when
 * the tap happens, and the link is not opened. setAlignText also applies the colour, size and line
 * spacing before setting the text.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * TextView that renders simple HTML. A tap on an &lt;a&gt; label reports its href (as the data,
 * the label text as the message) to the listener given to setOnALabelClick, instead of opening it.
 */
public class AlignTextView extends TextView {

    /**
     * Read at tap time, so a listener set after setAlignText still receives taps.
     */
    private ResultCallback<String> labelListener;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param html        the text, simple HTML; null shows nothing
     * @param colorRes    colour resource of the text
     * @param lineSpacing extra space between lines, in dp
     * @param textSize    text size, in sp
     */
    public void setAlignText(String html, int colorRes, float lineSpacing, int textSize) {
        setTextColor(getResources().getColor(colorRes));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // lineSpacing is converted from dp to pixels and added, while the multiplier 1.0 keeps the
        // font's own spacing; 4 dp on a density-2 screen adds 8 px per line.
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing,
                getResources().getDisplayMetrics()), 1.0F);

        // The builder lets spans be removed and added, and a null html becomes empty text.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html));
        // The span array is taken once, so replacing spans inside the loop does not change which
        // spans are visited.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // Removing the URLSpan stops its default click from opening the address, and the
            // LabelSpan then covers the same range.
            text.removeSpan(span);
            // The label is the text under the link, so <a href="x">Terms</a> gives href x and
            // label Terms.
            text.setSpan(new LabelSpan(span.getURL(), text.subSequence(start, end).toString()),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        // Without LinkMovementMethod, taps would never reach ClickableSpan.onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnALabelClick(ResultCallback<String> listener) {
        this.labelListener = listener;
    }

    private class LabelSpan extends ClickableSpan {
        private final String href;
        private final String label;

        LabelSpan(String href, String label) {
            this.href = href;
            this.label = label;
        }

        @Override
        public void onClick(View widget) {
            // Without a listener a tap does nothing
            if (labelListener != null) {
                // Reported as code 0 and success, with the label as the message and the href as
                // the data.
                labelListener.onResult(new Result<>(0, true, label, href));
            }
        }
    }
}
