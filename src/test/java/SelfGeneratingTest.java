/*
 * Checks the selfGenerating Processing sketch in two ways. One test opens it in a window, stops it
 * after the first frame, and checks that the frame holds only black and white pixels, with a black
 * rim around a white disc. The other test checks that mediana turns a rising block of a histogram
 * into a single averaged value. Both tests are skipped when there is no display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import processing.core.PApplet;

public class SelfGeneratingTest {

    @Test
    public void firstFrameOutlinesTheDisc() throws Exception {
        // PApplet is an Applet and needs a display: run under xvfb-run where there is none
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());

        // The sketch draws on its own thread, so the latch lets the test wait for the first frame
        // to finish. The 30-second bound makes a sketch that never draws fail the test rather than
        // hang it.
        final CountDownLatch drawn = new CountDownLatch(1);
        selfGenerating sketch = new selfGenerating() {
            public void draw() {
                super.draw();
                noLoop(); // keep the first frame
                drawn.countDown();
            }
        };
        PApplet.runSketch(new String[] { "selfGenerating" }, sketch);
        assertTrue(drawn.await(30, TimeUnit.SECONDS));

        // color(0) gives the packed, opaque black that get() returns, so the two can be compared
        // directly. White is written as its ARGB literal.
        int black = sketch.color(0);
        int white = 0xFFFFFFFF;
        for (int x = 0; x < 800; x++)
            for (int y = 0; y < 600; y++)
                assertTrue(sketch.get(x, y) == black || sketch.get(x, y) == white);
        assertEquals(black, sketch.get(250, 300)); // the disc's left rim
        assertEquals(black, sketch.get(400, 150)); // its top rim
        assertEquals(white, sketch.get(400, 300)); // its centre
        assertEquals(white, sketch.get(100, 500)); // far background

        // Both the sketch and the frame that runSketch opened for it are disposed, so the window
        // does not outlive the test.
        sketch.dispose();
        sketch.frame.dispose();
    }

    @Test
    public void medianaAveragesARisingBlock() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        selfGenerating sketch = new selfGenerating();
        // Only the first 20 entries are filled, with 1 to 20. The rest stay 0, so the rising block
        // ends where the zeros begin.
        sketch.hist = new int[810];
        for (int i = 0; i < 20; i++)
            sketch.hist[i] = i + 1;
        sketch.mediana();
        // The block's mean is 10.5, and the expected 10 is that mean as an int. The test checks
        // both ends of the block.
        assertEquals(10, sketch.hist[0]); // (20 + 1) / 2
        assertEquals(10, sketch.hist[19]);
    }
}
