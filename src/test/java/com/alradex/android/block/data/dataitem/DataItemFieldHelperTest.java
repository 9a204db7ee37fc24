/*
 * Tests DataItemFieldHelper.createDataItemField, which picks a view class from a field info's type
 * and returns null when the value does not fit that type. The field helper builds a displayed
 * field info with a fixed id, name and alias. assertView checks the class created for an accepted
 * value and the null returned for a refused one.
 */
package com.alradex.android.block.data.dataitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.alradex.android.block.data.DataItemFieldInfo;
import com.alradex.android.block.data.dataitem.audio.AudioDataItemField;
import com.alradex.android.block.data.dataitem.barcode.BarcodeDataItemField;
import com.alradex.android.block.data.dataitem.call.CallDataItemField;
import com.alradex.android.block.data.dataitem.date.DateDataItemField;
import com.alradex.android.block.data.dataitem.html.HtmlDataItemField;
import com.alradex.android.block.data.dataitem.image.ImageDataItemField;
import com.alradex.android.block.data.dataitem.text.TextDataItemField;
import com.alradex.android.block.data.dataitem.text.TextSubTitleDataItemField;
import com.alradex.android.block.data.dataitem.text.TextTitleDataItemField;
import com.alradex.android.block.data.dataitem.video.VideoUrlDataItemField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Which view each field type gets on the record screen, and which values it refuses. */
@RunWith(RobolectricTestRunner.class)
public class DataItemFieldHelperTest {
    /**
     * Fields are created against a real activity that has been set up.
     */
    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private DataItemField<DataItemFieldInfo> field(int type, Object value) {
        return DataItemFieldHelper.createDataItemField(activity,
                new DataItemFieldInfo.Builder(type).id(1).name("f").alias("F").display(true).value(value).build());
    }

    private void assertView(Class<?> expected, int type, Object valid, Object refused) {
        assertEquals("type " + type, expected, field(type, valid).getClass());
        // A null refused value skips the refusal check. This is used for types where no refused
        // value is tested.
        if (refused != null) assertNull("type " + type + " with " + refused, field(type, refused));
    }

    @Test
    public void eachTypeGetsItsViewOnlyForAValueOfItsShape() {
        // Every media source reports a 1000 ms duration and no preparation delay, for the audio
        // type's check.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An empty string is refused by the text and date types.
        assertView(TextDataItemField.class, 0, "Notes", "");
        assertView(TextDataItemField.class, 1, "360000", "");
        assertView(TextTitleDataItemField.class, 61441, "Garden", "");
        assertView(TextSubTitleDataItemField.class, 61442, "A day", "");
        // Type 2 takes an http URL and refuses a local path, while the header image type 61953
        // takes a local path.
        assertView(ImageDataItemField.class, 2, "http://h/a.png", "/sdcard/a.png");
        assertView(ImageDataItemField.class, 61953, "/sdcard/a.png", null); // header images are not checked
        // A barcode value is a format and one content part split by a comma. A value with an extra
        // comma is refused.
        assertView(BarcodeDataItemField.class, 5, "QR_CODE,https://example.com", "QR_CODE,a,b");
        // A video URL without a scheme is refused.
        assertView(VideoUrlDataItemField.class, 6, "https://youtu.be/abc", "youtu.be/abc");
        assertView(AudioDataItemField.class, 9, "http://h/memo.wav", "/sdcard/memo.3gp");
        assertView(DateDataItemField.class, 11, "2019-10-22 10:30:00+00:00", "");
        // HTML and call values are JSON with "value" and "options", and bare HTML is refused. A
        // call also needs a "number" inside the nested JSON value, so an empty object is refused.
        assertView(HtmlDataItemField.class, 19, "{\"value\":\"<b>x</b>\",\"options\":{}}", "<b>x</b>");
        assertView(CallDataItemField.class, 30, "{\"value\":\"{\\\"number\\\":\\\"0212345678\\\"}\",\"options\":{}}",
                "{\"value\":\"{}\",\"options\":{}}");
        // A value that names a data block and a record still gets no view without options.
        assertNull(field(12, "{\"datablock_id\":\"22487\",\"data_id\":\"130\"}")); // no options
        assertNull(field(4, "a")); // a choice has no view
    }
}
