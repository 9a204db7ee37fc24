// Stand-in for the app's server: the small images and sound it serves for seed files nobody uploaded.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Generated media: a plain PNG coloured after its name, a second of silent WAV, and content types. */
final class Media {
    private Media() {}

    static String type(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".gif") ? "image/gif" : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".3gp") ? "audio/3gpp"
                : "application/octet-stream";
    }

    /** A 96x64 RGB PNG: a colour taken from the name's hash, with a lighter disc in the middle. */
    static byte[] png(String name) {
        int w = 96, h = 64, rgb = name.hashCode();
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0); // filter: none
                    for (int x = 0; x < w; x++) {
                        boolean disc = (x - 48) * (x - 48) + (y - 32) * (y - 32) < 256;
                        for (int c = 2; c >= 0; c--) {
                            int v = 64 + ((rgb >> (c * 8)) & 127);
                            z.write(disc ? 255 - (255 - v) / 3 : v);
                        }
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(ihdr);
            i.writeInt(w);
            i.writeInt(h);
            i.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** One second of silence: 8 kHz, mono, 8-bit PCM. */
    static byte[] wav() {
        int n = 8000;
        byte[] b = new byte[44 + n];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < 4; t++) for (int k = 0; k < 4; k++) b[at[t] + k] = (byte) tags[t].charAt(k);
        le(b, 4, 36 + n); le(b, 16, 16); b[20] = 1; b[22] = 1; le(b, 24, 8000); le(b, 28, 8000); b[32] = 1; b[34] = 8; le(b, 40, n);
        for (int k = 44; k < b.length; k++) b[k] = (byte) 128;
        return b;
    }

    private static void le(byte[] b, int at, int v) {
        for (int k = 0; k < 4; k++) b[at + k] = (byte) (v >> (8 * k));
    }
}
