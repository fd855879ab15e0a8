/*
 * Tests that OpenglACVFilter turns .acv curve data, read from a file path or a stream, into a
 * curve texture whose red, green and blue channels feed the shader's lookup. acv writes the curves
 * in memory, toneCurve draws the filter's render filter once and reads the texture back at 256
 * levels, and the cases check the results. They cover a single smoothed curve, a composite curve
 * applied after per-channel curves, end points holding beyond the first and last inputs, the value
 * range, equality between filters, and a truncated file failing when the render filter is built.
 */
package com.nordetix.filter.opengl.filter;

import static com.nordetix.filter.opengl.GLRecorder.drawOnce;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nordetix.filter.opengl.GLRecorder;
import com.nordetix.filter.opengl.OpenglACVFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ACVFilterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An .acv file: each curve as (output, input) pairs.
     */
    private static byte[] acv(int[]... curves) throws IOException {
        // Writes big-endian 16-bit values: a leading 4, the curve count, then for each curve its
        // point count (half its value count) and its values; IDENTITY's four values become 2
        // points.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        out.writeShort(curves.length);
        for (int[] curve : curves) {
            out.writeShort(curve.length / 2);
            for (int value : curve) {
                out.writeShort(value);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Two points mapping 0 to 0 and 255 to 255, so the channel it fills keeps every level.
     */
    private static final int[] IDENTITY = {0, 0, 255, 255};

    /**
     * Red, green and blue of the curve texture that the filter's draw reads.
     */
    private int[][] toneCurve(OpenglACVFilter filter) throws Exception {
        // The shader must sample toneCurveTexture per channel and get the filter's real progress
        // as intensity; the curve bitmap is then found among the uploads by the texture id bound
        // to that sampler.
        GLRecorder.Draw draw = drawOnce(filter.getRenderFilter(context));
        assertTrue(draw.source.contains("texture2D(toneCurveTexture, level(color.r)).r"));
        assertEquals(filter.getRealProgress(), draw.get("intensity"), 0);
        Bitmap texture = GLRecorder.uploads.get(draw.texture("toneCurveTexture"));
        int[][] curve = new int[3][256];
        for (int level = 0; level < 256; level++) {
            // Row 0 holds the curves: the pixel at x = level gives that input level's output in
            // each colour channel.
            int color = texture.getPixel(level, 0);
            curve[0][level] = Color.red(color);
            curve[1][level] = Color.green(color);
            curve[2][level] = Color.blue(color);
        }
        return curve;
    }

    @Test
    public void curvesFromAFileAndAStreamBecomeTheLookup() throws Exception {
        // Red goes through (128 -> 64); the others are absent.
        byte[] data = acv(IDENTITY, new int[]{0, 0, 64, 128, 255, 255});
        File file = folder.newFile("darker.acv");
        Files.write(file.toPath(), data);
        OpenglACVFilter fromPath = new OpenglACVFilter(file.getPath());
        OpenglACVFilter fromStream = new OpenglACVFilter("darker.acv", new ByteArrayInputStream(data));
        // Only the stream filter gets progress 60, so the matching curves and the equality below
        // show that neither depends on progress.
        fromStream.setFilterProgress(60);
        int[][] curve = toneCurve(fromPath);
        assertTrue(Arrays.deepEquals(curve, toneCurve(fromStream)));
        assertEquals(0, curve[0][0]);
        assertEquals(64, curve[0][128]);
        assertEquals(255, curve[0][255]);
        // The natural cubic spline through the three points, below the straight lines' 32 and 160.
        assertEquals(20, curve[0][64]);
        assertEquals(148, curve[0][192]);
        for (int level = 1; level < 256; level++) {
            assertTrue("smooth and rising at " + level, curve[0][level] >= curve[0][level - 1]);
            assertEquals(level, curve[1][level]);
            assertEquals(level, curve[2][level]);
        }
        // A full path and a bare name ending in the same file name compare equal, while another
        // name does not, even with the same data.
        assertEquals(fromPath, fromStream);
        assertNotEquals(fromPath, new OpenglACVFilter("other.acv", new ByteArrayInputStream(data)));
    }

    @Test
    public void theCompositeCurveFollowsEachChannelsOwn() throws Exception {
        // Composite halves every level; blue is inverted first.
        byte[] data = acv(new int[]{0, 0, 128, 255}, IDENTITY, IDENTITY, new int[]{255, 0, 0, 255});
        int[][] curve = toneCurve(new OpenglACVFilter("x", new ByteArrayInputStream(data)));
        // Red 255 stays 255 on its own identity curve, and the composite then halves it to 128.
        assertEquals(128, curve[0][255]);
        assertEquals(64, curve[1][128]);
        // Blue 0 is inverted to 255 and halved to 128; blue 255 is inverted to 0, which halving
        // keeps at 0.
        assertEquals(128, curve[2][0]);
        assertEquals(0, curve[2][255]);
    }

    @Test
    public void endPointsHoldBeyondThemAndValuesStayInRange() throws Exception {
        // One composite curve through (input 50, output 30), (100, 255), (200, 0) and (230, 220);
        // the steep swing from 255 down to 0 puts the 0..255 range to the test.
        byte[] data = acv(new int[]{30, 50, 255, 100, 0, 200, 220, 230});
        int[] composite = toneCurve(new OpenglACVFilter("x", new ByteArrayInputStream(data)))[0];
        // Below the first input, 50, the output holds at its 30; above the last input, 230, it
        // holds at 220.
        assertEquals(30, composite[0]);
        assertEquals(30, composite[50]);
        assertEquals(220, composite[255]);
        for (int value : composite) {
            assertTrue(value >= 0 && value <= 255);
        }
    }

    @Test
    public void aTruncatedFileFails() throws Exception {
        byte[] data = acv(IDENTITY, new int[]{0, 0, 64, 128, 255, 255});
        // Dropping the last three bytes cuts into the final curve's last two values.
        OpenglACVFilter filter = new OpenglACVFilter("cut", new ByteArrayInputStream(Arrays.copyOf(data, data.length - 3)));
        // The constructor accepts the short stream; the IOException comes only once the render
        // filter is built.
        assertThrows(IOException.class, () -> filter.getRenderFilter(context));
        assertFalse(filter.equals("cut"));
    }
}
