package unnamed;

import android.text.Html;
import android.text.Spanned;

/**
 * HTML text for a TextView on API 24+.
 */
public final class HtmlApi24 {

    public static Spanned parseHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
