package com.dorsalor.midiaindoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsalor.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndShowsItsStartScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView status = activity.findViewById(R.id.textView1);
        assertNotNull(status);
        assertTrue(status.isShown());
        ImageView image = activity.findViewById(R.id.imageView1);
        assertNotNull(image);
        assertTrue(image.isShown());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(R.drawable.loading, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
