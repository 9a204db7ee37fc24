/*
 * Builds a multipart request body from a list of typed record fields and reads back which parts it
 * holds. field adds one DataItemFieldInfo per call to the shared list, and getBody serializes
 * them. The test then splits the body on its boundary and reduces each part to name=value for a
 * text part or to "name file" for a file part.
 */
package com.alradex.android.net;

import static org.junit.Assert.assertEquals;

import com.alradex.android.block.data.DataItemFieldInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parts a record's POST/PUT body carries for each field type and value. */
@RunWith(RobolectricTestRunner.class)
public class RecordMultipartRequestTest {
    /**
     * Filled by field in call order, and the expected parts string follows that order.
     */
    private final List<DataItemFieldInfo> fields = new ArrayList<>();

    private void field(int type, String name, Object value) {
        fields.add(new DataItemFieldInfo.Builder(type).name(name).value(value).build());
    }

    @Test
    public void textTypesAreTextPartsFilesAndRecordingsAreFilePartsOthersNothing() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        File memo = File.createTempFile("memo", ".3gp");
        // The recording is given content so the body can be searched for it; the photo file stays
        // empty.
        Files.write(memo.toPath(), "amr".getBytes(StandardCharsets.UTF_8));
        field(61441, "title", "Pond");
        field(1, "", "12");                                    // a number without a name is sent as "text"
        field(11, "date", "2019-10-22 10:30:00+0900");
        field(2, "photo", photo);
        field(9, "memo", "file://" + memo.getAbsolutePath());  // a new recording
        field(9, "old", "http://h/files/memo.wav");            // an unchanged recording stays on the server
        field(0, "count", 5);                                  // not a String: skipped
        field(4, "choice", "a");                               // no part for a choice
        field(0, "empty", null);

        String body = new String(new RecordMultipartRequest(1, "http://h/datablock/1", null, null, fields).getBody(),
                StandardCharsets.UTF_8);
        StringBuilder parts = new StringBuilder();
        // The boundary literal must match the one the request writes; text before the first
        // boundary and after the last one does not match the pattern and is dropped.
        for (String part : body.split("--ExampleFormBoundary150625Wm")) {
            // Group 1 is the name, and group 2 is set only when the disposition line carries a
            // filename. Further header lines are skipped up to the blank line, and group 3 is the
            // content up to the part's final CRLF.
            Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=)?[^\n]*\n(?:.+\r\n)*\r\n(.*)\r\n$", Pattern.DOTALL).matcher(part);
            if (m.find()) parts.append(m.group(1)).append(m.group(2) == null ? "=" + m.group(3) : " file").append(';');
        }
        // Five parts in field order; the other four fields add nothing.
        assertEquals("title=Pond;text=12;date=2019-10-22 10:30:00+0900;photo file;memo file;", parts.toString());
        // The new recording is sent with its file name and its bytes.
        assertEquals(true, body.contains("filename=\"" + memo.getName() + "\"") && body.contains("amr"));
    }
}
