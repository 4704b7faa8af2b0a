import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The sound question's clear key (-8) opens the exit question (mode 1) in the same dialog; its
 * no (right soft key, -7) goes back to the sound question and its yes (left soft key, -6) exits.
 */
public class DialogTest {

    @Test
    public void clearOpensTheExitQuestionWhichGoesBackOrExits() throws Exception {
        Host host = Host.start();
        // The same step count that Host.menu uses before answering the sound question.
        host.steps(7 + 201);
        host.key(-8);
        assertEquals(1, host.state("dialogMode"));
        assertArrayEquals(new String[] { "Exit the game?" }, host.lines("dialog"));
        host.key(-7);
        assertEquals(0, host.state("dialogMode"));
        assertArrayEquals(new String[] { "Turn sound on?" }, host.lines("dialog"));
        host.key(-8);
        // Clear reopens the exit question before yes is pressed.
        host.key(-6);
        assertEquals(5, host.state("state"));
    }

    /** InfoPanel draws the soft-key labels in the colour the rule leaves. */
    @Test
    public void ruleLeavesBlackForTheLabels() throws Exception {
        Host.start();
        Graphics g = Image.createImage(8, 8).getGraphics();
        LineDrawer.drawHLine(g, 0, 0, 8, 1);
        // getColor gives the RGB value, so 0 is the black that the labels need.
        assertEquals(0, g.getColor());
    }

    /**
     * The dialogs' text wrap (CacheUtil.wrapText): leading blanks are left out and take no width,
     * and a letter wider than the line gets a line of its own.
     */
    @Test
    public void wrapLeavesOutLeadingBlanksAndKeepsAWideLetter() throws Exception {
        Host host = Host.start();
        host.steps(7 + 201);
        SpriteFrame[] font = FontRenderer.getInstance().getFrames(false).frames;
        host.canvas.setGlyphs(font);
        String text = "Turn sound on?";
        assertArrayEquals(new String[] { text },
                CacheUtil.wrapText(host.canvas, "    " + text, font, host.canvas.stringWidth(text)));
        assertArrayEquals(new String[] { "W", "W" },
                CacheUtil.wrapText(host.canvas, "WW", font, host.canvas.stringWidth("W") - 1));
    }
}
