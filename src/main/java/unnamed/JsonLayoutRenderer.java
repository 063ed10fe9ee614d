/*
 * Renders a screen from a JSON layout file into a RelativeLayout. renderLayout reads the file
 * through Cache, expects element objects under the keys "0", "1" and so on, and passes each
 * element to createItem. createItem chooses a text, image or video builder from the element's
 * "view" value. Each builder reads position, size and content, often preferring values from the
 * separate data object, and returns a LayoutItem pairing the view with its layout params, or null.
 * The container is cleared and refilled only after every item is built, and the most recent
 * video's duration is kept in a field.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.client.Cache;
import com.dorsalor.client.Functions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonLayoutRenderer {

    public final Activity activity;

    public final RelativeLayout container;

    /**
     * Milliseconds read from the most recently loaded video's metadata; it is 0 before any video
     * loads and is reset to 0 when reading fails.
     */
    public long duration;

    public JsonLayoutRenderer(Activity activity, RelativeLayout relativeLayout) {
        // Both instances are created but not kept; the player is released at once.
        new Handler(Looper.myLooper());
        new MediaPlayer().release();
        this.duration = 0;

        this.activity = activity;
        this.container = relativeLayout;
    }

    /**
     * Returns true only when the file parses to a non-empty object and every element builds. A
     * parse error yields an empty object and therefore false, and any later exception is caught
     * and also gives false.
     */
    public final boolean renderLayout(String path, JSONObject data) {
        try {
            String fileText = Cache.readFileModule(path);

            JSONObject json;
            try {
                json = new JSONObject(fileText);
            } catch (Exception e) {
                json = new JSONObject();
                e.getMessage();
            }

            if (fileText.isEmpty() || json.length() == 0) {
                return false;
            }

            ArrayList<LayoutItem> list = new ArrayList<>();
            // Elements are fetched by the string keys "0" up to length minus 1. For example, a
            // layout with the keys "0" and "2" has length 2, so getJSONObject throws on the
            // missing "1" and the outer catch returns false.
            for (int i = 0; i < json.length(); i++) {
                LayoutItem item = createItem(json.getJSONObject(String.valueOf(i)), data);
                if (item != null) {
                    list.add(item);
                } else {
                    // A single element that fails stops the whole render before the container is
                    // touched, so the previous views stay on screen.
                    return false;
                }
            }

            // Views are removed only here, after all items exist, so a partly built layout is
            // never shown.
            container.removeAllViews();
            for (int i = 0; i < list.toArray().length; i++) {
                LayoutItem item = list.get(i);
                container.addView(item.view, item.params);
            }
            return true;
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    /**
     * Builds a text view from one layout element. It returns null when "required" is set and the
     * resolved text is empty or "NULL". An unparseable colour string makes Color.parseColor throw,
     * and createItem turns that exception into a null item.
     */
    public static LayoutItem createTextItem(TextView textView, JSONObject layoutJson, JSONObject data) {
        int x;
        String color;
        String entryColor;
        String gravity;
        String background;
        int required;
        int html;
        String style = "";
        String text = "";
        JSONArray colors = new JSONArray();
        int height = 0;
        try {
            // A missing or non-integer x, y, w or h falls back to 0, and a size of 0 later becomes
            // WRAP_CONTENT.
            x = layoutJson.getInt("x");
        } catch (JSONException e) {
            x = 0;
        }
        int y = 0;
        try {
            y = layoutJson.getInt("y");
        } catch (JSONException e) {
        }
        int width = 0;
        try {
            width = layoutJson.getInt("w");
        } catch (JSONException e) {
        }
        try {
            height = layoutJson.getInt("h");
        } catch (JSONException e) {
        }
        // A "color" array in the element gives one colour per data key. Otherwise a single colour
        // is taken from data, then from the element, and stored as a one-item array, with the
        // string "null" meaning no colour.
        try {
            colors = layoutJson.getJSONArray("color");
            // With a colour array, the single colour stays empty, so setTextColor is skipped below
            // and only the font tags colour the text.
            color = "";
        } catch (JSONException e) {
            try {
                color = data.getString("color");
            } catch (JSONException e1) {
                try {
                    color = layoutJson.getString("color");
                } catch (JSONException e2) {
                    color = "";
                }
            }
            if (!color.isEmpty()) {
                colors.put(color);
            } else {
                colors.put("null");
            }
        }
        // Each key in a "data" array adds its data value as one line, wrapped in a font tag when a
        // colour applies. For example, keys ["a","b"] with colours ["#f00"] make both lines red,
        // because a one-item array covers every index. With colours ["#f00","null"], only "a" is
        // red.
        try {
            JSONArray dataKeys = layoutJson.getJSONArray("data");
            text = "";
            String entry;
            int index = 0;
            while (index < dataKeys.length()) {
                String key = dataKeys.getString(index);
                if (!key.isEmpty()) {
                    if (colors.isNull(index) || colors.getString(index).contentEquals("null")) {
                        if (colors.length() == 1) {
                            entryColor = colors.getString(0);
                        } else {
                            entryColor = null;
                        }
                    } else {
                        entryColor = colors.getString(index);
                    }
                    if (entryColor != null) {
                        entry = "<font color=\"" + entryColor + "\">" + data.getString(key) + "</font>";
                    } else {
                        entry = data.getString(key);
                    }
                    // Each entry ends with a <br> tag followed by the system line separator.
                    text = text + entry + "<br>" + System.getProperty("line.separator");
                }
                index++;
            }
        } catch (JSONException e) {
            try {
                text = data.getString(layoutJson.getString("data"));
            } catch (JSONException e1) {
                try {
                    text = layoutJson.getString("text");
                } catch (JSONException e2) {
                }
            }
        }
        try {
            // Android's getString coerces the value, so both the string "1" and the number 1 mark
            // the element as required; any other value leaves it optional.
            if (layoutJson.has("required") && layoutJson.getString("required").equals("1")) {
                required = 1;
            } else {
                required = 0;
            }
        } catch (Exception e) {
            required = 0;
        }
        // The literal "NULL", in any letter case, is treated as no text.
        if (text == null || text.equalsIgnoreCase("NULL") || text.isEmpty()) {
            text = "";
        }
        if (text.equals("") && required == 1) {
            return null;
        }
        // Gravity, size, background, line count and style are read from data before the element,
        // so a single data value overrides that setting on every element.
        try {
            gravity = data.getString("gravity");
        } catch (JSONException e) {
            try {
                gravity = layoutJson.getString("gravity");
            } catch (JSONException e1) {
                gravity = "";
            }
        }
        int size = 0;
        try {
            size = data.getInt("size");
        } catch (JSONException e) {
            try {
                size = layoutJson.getInt("size");
            } catch (JSONException e1) {
            }
        }
        try {
            background = data.getString("background");
        } catch (JSONException e) {
            try {
                background = layoutJson.getString("background");
            } catch (JSONException e1) {
                background = "";
            }
        }
        // Lines default to 1, which limits the text to one line unless a "line" value is given; a
        // value of 0 or less leaves the view's line settings unchanged.
        int lines = 1;
        try {
            lines = data.getInt("line");
        } catch (JSONException e) {
            try {
                lines = layoutJson.getInt("line");
            } catch (JSONException e1) {
            }
        }
        try {
            style = data.getString("style");
        } catch (JSONException e) {
            try {
                style = layoutJson.getString("style");
            } catch (JSONException e1) {
            }
        }
        // Any style string containing "html", such as "bold html", switches on HTML parsing.
        if (style.indexOf("html") != -1) {
            html = 1;
        } else {
            html = 0;
        }
        textView.setX(x);
        textView.setY(y);
        if (width <= 0) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (height <= 0) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (!text.isEmpty()) {
            // Literal backslash-n sequences from the JSON are turned into real line breaks before
            // display.
            text = text.replace("\\n", System.getProperty("line.separator"));
            if (html != 0) {
                // HTML text is wrapped in bold tags, then parsed with the API 24 helper on newer
                // platforms or with the older Html.fromHtml call otherwise.
                text = TextUtil.concat("<b>", text, "</b>");
                textView.setText(Build.VERSION.SDK_INT >= 24 ? HtmlApi24.parseHtml(text) : Html.fromHtml(text));
            } else {
                textView.setText(text);
            }
        }
        if (!gravity.isEmpty()) {
            // Gravity flags: TOP, CENTER_VERTICAL, BOTTOM, LEFT, CENTER_HORIZONTAL, RIGHT
            int gravityFlags;
            // Words are matched as substrings and OR-ed together; for example, "top center" gives
            // TOP | CENTER_HORIZONTAL.
            if (gravity.contains("top")) {
                gravityFlags = Gravity.TOP;
            } else {
                gravityFlags = 0;
            }
            if (gravity.contains("middle")) {
                gravityFlags |= Gravity.CENTER_VERTICAL;
            }
            if (gravity.contains("bottom")) {
                gravityFlags |= Gravity.BOTTOM;
            }
            if (gravity.contains("left")) {
                gravityFlags |= Gravity.LEFT;
            }
            if (gravity.contains("center")) {
                gravityFlags |= Gravity.CENTER_HORIZONTAL;
            }
            if (gravity.contains("right")) {
                gravityFlags |= Gravity.RIGHT;
            }
            textView.setGravity(gravityFlags);
        }
        if (size > 0) {
            textView.setTextSize((float) size);
        }
        // In HTML mode the font tags already carry the colour, so the single colour is applied
        // only to plain text.
        if (html == 0 && !color.isEmpty()) {
            textView.setTextColor(Color.parseColor(color));
        }
        if (!background.isEmpty()) {
            textView.setBackgroundColor(Color.parseColor(background));
        }
        if (lines > 0) {
            textView.setLines(lines);
            textView.setMaxLines(lines);
        }
        // Style flags are applied only when there is text to show.
        if (!text.isEmpty() && !style.isEmpty()) {
            // 8 = Paint.UNDERLINE_TEXT_FLAG, added to the flags already set
            if (style.indexOf("underline") != -1) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            // When both bold and italic appear, the italic check below replaces the bold typeface
            // with BOLD_ITALIC.
            if (style.indexOf("bold") != -1) {
                textView.setTypeface(null, Typeface.BOLD);
            }
            // 3 = bold and italic together
            if (style.indexOf("italic") != -1) {
                textView.setTypeface(null, style.indexOf("bold") != -1 ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
            }
        }
        return new LayoutItem(textView, new RelativeLayout.LayoutParams(width, height));
    }

    /**
     * Builds an image view whose source is the data value named by "data", or else the element's
     * "src". It returns null when the cache has no path, when decoding fails, or when any
     * exception occurs while setting the image.
     */
    public static LayoutItem createImageItem(ImageView imageView, JSONObject layoutJson, JSONObject data) {
        boolean crop;
        int x;
        int width;
        String text;
        int height = 0;
        try {
            x = layoutJson.getInt("x");
        } catch (JSONException e) {
            x = 0;
        }
        int y = 0;
        try {
            y = layoutJson.getInt("y");
        } catch (JSONException e) {
        }
        try {
            width = layoutJson.getInt("w");
        } catch (JSONException e) {
            width = 0;
        }
        try {
            height = layoutJson.getInt("h");
        } catch (JSONException e) {
        }
        try {
            text = data.getString(layoutJson.getString("data"));
        } catch (JSONException e) {
            try {
                text = layoutJson.getString("src");
            } catch (JSONException e1) {
                text = "";
            }
        }
        // A null path means the image is not available locally, and through createItem this makes
        // the whole layout fail.
        String path = Functions.getUrlCache(text);
        if (path == null) {
            return null;
        }
        imageView.setX((float) x);
        imageView.setY((float) y);
        if (width <= 0) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (height <= 0) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        try {
            // An empty source or path still places the view, just without a bitmap.
            if (!text.isEmpty() && !path.isEmpty()) {
                Bitmap bitmap = Cache.decodeFile(path);
                if (bitmap == null) {
                    return null;
                }
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                // Very elongated images outside "/modules/" are cropped instead of stretched
                if ((((float) Math.max(bitmapWidth, bitmapHeight)) / ((float) Math.min(bitmapWidth, bitmapHeight))) < 3.0f || path.indexOf("/modules/") > 0) {
                    crop = false;
                } else {
                    crop = true;
                }
                if (crop) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                imageView.setImageBitmap(bitmap);
            }
            return new LayoutItem(imageView, new RelativeLayout.LayoutParams(width, height));
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Dispatches on the exact "view" string. An unknown type, a missing "view" key or any
     * exception from a builder gives null, which makes renderLayout return false.
     */
    public final LayoutItem createItem(JSONObject layoutElement, JSONObject data) {
        try {
            String viewType = layoutElement.getString("view");
            if (viewType.equals("TextView")) {
                return createTextItem(new TextView(activity), layoutElement, data);
            }
            if (viewType.equals("ImageView")) {
                return createImageItem(new ImageView(activity), layoutElement, data);
            }
            if (viewType.equals("VideoView")) {
                return configureVideoItem(new VideoItemView(activity), layoutElement, data);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Places a video view centred in the container, loads its source and records its duration. It
     * returns null when the source has no cached path or when its duration cannot be read.
     */
    public final LayoutItem configureVideoItem(VideoItemView videoView, JSONObject layoutElement, JSONObject storeData) {
        int x = 0;
        try {
            x = layoutElement.getInt("x");
        } catch (JSONException e) {
        }
        int y = 0;
        try {
            y = layoutElement.getInt("y");
        } catch (JSONException e) {
        }
        int width = 0;
        try {
            width = layoutElement.getInt("w");
        } catch (JSONException e) {
        }
        int height = 0;
        try {
            height = layoutElement.getInt("h");
        } catch (JSONException e) {
        }
        String source;
        try {
            source = storeData.getString(layoutElement.getString("data"));
        } catch (JSONException e) {
            try {
                source = layoutElement.getString("src");
            } catch (JSONException e1) {
                source = "";
            }
        }
        videoView.setX((float) x);
        videoView.setY((float) y);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT, height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        // CENTER_IN_PARENT, CENTER_HORIZONTAL, CENTER_VERTICAL
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        videoView.setLayoutParams(layoutParams);
        // With an empty source the view is returned without a video path, and the duration field
        // keeps its previous value.
        if (!source.isEmpty()) {
            String path = Functions.getUrlCache(source);
            if (path == null) {
                return null;
            }
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(path);
                // 9 = METADATA_KEY_DURATION
                this.duration = Long.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).longValue();
            } catch (Exception e) {
                this.duration = 0;
                e.printStackTrace();
                return null;
            } finally {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ignored) {
                }
            }
            videoView.setVideoPath(path);
            videoView.requestFocus();
            try {
                // Volume is 100 only when the data value "mudo" is "1"; a missing key, any other
                // value or an exception gives 0.
                videoView.setVolume(!storeData.isNull("mudo") && storeData.getString("mudo").equals("1") ? 100.0f : 0.0f);
            } catch (Exception e) {
                videoView.setVolume(0.0f);
            }
        }
        return new LayoutItem(videoView, layoutParams);
    }

}
