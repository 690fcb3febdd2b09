package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Dialog that plays one video URL full screen in a WebView. The page is built from inline HTML,
 * not loaded from a remote page.
 */
public class VideoDialog extends ContainerDialog {

    private final String videoUrl;
    public WebView webView;

    public VideoDialog(Context context, String videoUrl) {
        super(context);
        this.videoUrl = videoUrl;
    }

    // Escapes the value so it cannot leave the quoted src attribute
    private static String escapeAttribute(String value) {
        // A null URL stays null, and string concatenation then writes the literal text "null" into
        // the src attribute.
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first. Otherwise the entities added by the later
        // replacements would be escaped again, so a quote would end up as &amp;quot;.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String buildHtml(String videoUrl) {
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen video</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .video {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <video class=\"video\" controls autoplay src=\"" + escapeAttribute(videoUrl) +"\"></video>\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }


    @Override
    protected void onCreateContent(FrameLayout container) {
        setCancelable(true);
        webView = new WebView(container.getContext());
        WebSettings webSettings = webView.getSettings();
        // This setting exists only from API 17. Without it, the autoplay attribute in the markup
        // waits for a tap before the video starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // With a null base URL the page has no usable origin, so the video src must be an absolute
        // URL.
        webView.loadDataWithBaseURL(null, buildHtml(videoUrl), null, null, null);
        container.addView(webView);
    }


    @Override
    protected void onCloseRequested() {
        dismiss();
        // The video stops and the WebView's resources go with the dialog.
        webView.destroy();
        webView = null;
    }

    /**
     * webView is null until onCreateContent runs and after the dialog closes, so pause and resume
     * calls made then do nothing.
     */
    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }
}
