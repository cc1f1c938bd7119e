/*
 * Draws frames cut from one sprite-sheet image, either by time along a short animation or by a
 * fixed source index. Each use* method sets a table of source rectangles and a list of frames,
 * then calls buildTimeline so the frame spans match the new frames. The spans and the currentFrame
 * cursor are the state that frameAt and drawAtTime share. Drawing clips to one rectangle on screen
 * and draws the whole image shifted so that only the chosen source rectangle shows. A use* method
 * must run before frameAt or drawFrame, because both read the tables it sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    // source rectangles in the image: x, y, width, height
    public int[][] srcRects;
    // frames: source rectangle index, x offset, y offset, duration
    public int[][] destRects;
    /**
     * Per frame, {start, end} in milliseconds from the start of the animation, built by
     * buildTimeline.
     */
    public long[][] frameTimes;
    /**
     * Only ever set to false here, and not read by any drawing method in this class.
     */
    public boolean flipped;
    public Image image;
    /**
     * Cursor kept between calls so that frameAt usually resumes from the last frame instead of
     * searching from 0.
     */
    public int currentFrame;
    /**
     * Sum of all frame durations, which is the end of the last span.
     */
    public long totalDuration;
    /**
     * When false, times past totalDuration give -1, meaning no frame. When true, they wrap around.
     */
    public boolean looping;
    /**
     * Time that counts as zero for frameAt.
     */
    public long startTime;
    /**
     * Position shared by all frames, added to each frame's own offset.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Second position term, added the same way as offsetX and offsetY. The use* presets never
     * reset it.
     */
    public int translateX;
    public int translateY;

    public Sprite(final String imageName) {
        this.flipped = false;
        this.startTime = 0L;
        this.translateX = 0;
        this.translateY = 0;
        this.currentFrame = 0;
        this.totalDuration = 0L;
        // The image name is loaded through Assets, which adds a leading slash.
        this.image = Assets.getInstance().loadImage(imageName).image;
    }

    /**
     * Must run after destRects changes. For example, durations 70 and 70 give spans {0,70} and
     * {70,140}, with a total of 140. The frame cursor starts again at 0.
     */
    private void buildTimeline() {
        this.currentFrame = 0;
        this.frameTimes = new long[this.destRects.length][];
        long end = 0L;
        for (int i = 0; i < this.destRects.length; ++i) {
            final long start = end;
            end += this.destRects[i][3];
            this.frameTimes[i] = new long[] { start, end };
        }
        this.totalDuration = end;
    }

    /**
     * Picks the frame for the time and draws it. It returns false, drawing nothing, once a
     * non-looping animation has ended.
     */
    public final boolean drawAtTime(final Graphics graphics, final long time) {
        return this.drawFrame(graphics, this.frameAt(time));
    }

    /**
     * Returns false without drawing for frame -1. Otherwise it leaves the graphics clip set to the
     * drawn rectangle.
     */
    public final boolean drawFrame(final Graphics graphics, final int frame) {
        if (frame == -1) {
            return false;
        }
        // A frame's first field selects the source rectangle, and its two offsets position that
        // rectangle on screen.
        final int src = this.destRects[frame][0];
        // The clip sits at the frame's screen position and has the source rectangle's size. For
        // example, useBalls frame {0, 5, -5} with source {0, 0, 8, 8} and zero offsets clips to
        // (5, -5, 8, 8).
        graphics.setClip(this.destRects[frame][1] + this.offsetX + this.translateX, this.destRects[frame][2] + this.offsetY + this.translateY, this.srcRects[src][2], this.srcRects[src][3]);
        // Shifting the image by minus the source origin puts the source rectangle exactly inside
        // the clip. With source {8, 0, 7, 7} and frame offsets {5, -5}, the image is drawn at (-3,
        // -5).
        graphics.drawImage(this.image, this.destRects[frame][1] - this.srcRects[src][0] + this.offsetX + this.translateX, this.destRects[frame][2] - this.srcRects[src][1] + this.offsetY + this.translateY, 0);
        return true;
    }

    /**
     * Draws source rectangle srcIndex directly with no frame offset, which picks any cell, such as
     * one of the 32 tiles, regardless of the timeline.
     */
    public final boolean drawFixedFrame(final Graphics graphics, final int srcIndex) {
        graphics.setClip(this.offsetX + this.translateX, this.offsetY + this.translateY, this.srcRects[srcIndex][2], this.srcRects[srcIndex][3]);
        graphics.drawImage(this.image, -this.srcRects[srcIndex][0] + this.offsetX + this.translateX, -this.srcRects[srcIndex][1] + this.offsetY + this.translateY, 0);
        return true;
    }

    public final int frameAt(long time) {
        // Makes the time relative to startTime. A time exactly equal to totalDuration still counts
        // as inside, so a non-looping animation shows its last frame there.
        if ((time -= this.startTime) > this.totalDuration) {
            if (!this.looping) {
                return -1;
            }
            // For example, with a total of 140, a looping time of 150 becomes 10 and maps to frame
            // 0.
            time %= this.totalDuration;
        }
        // Going back in time, including after a wrap, restarts the search from frame 0.
        if (time < this.frameTimes[this.currentFrame][0]) {
            this.currentFrame = 0;
        }
        // Moves forward until the time is no later than the frame's end, so a boundary belongs to
        // the earlier frame. With spans {0,70} and {70,140}, time 70 gives frame 0 and 71 gives
        // frame 1.
        while (time > this.frameTimes[this.currentFrame][1]) {
            ++this.currentFrame;
            // Guards against running past the last frame, which gives -1.
            if (this.currentFrame >= this.frameTimes.length) {
                return -1;
            }
        }
        return this.currentFrame;
    }

    /**
     * Sets up a single frame, which makes this sheet mainly useful through drawFixedFrame with one
     * of the tile indexes.
     */
    public final void useTiles() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        // 32 cells of 8 by 8 in two rows of 16. Index 16 starts the second row at y 8.
        final int[][] srcRects = { { 0, 0, 8, 8 }, { 8, 0, 8, 8 }, { 16, 0, 8, 8 }, { 24, 0, 8, 8 }, { 32, 0, 8, 8 }, { 40, 0, 8, 8 }, { 48, 0, 8, 8 }, { 56, 0, 8, 8 }, { 64, 0, 8, 8 }, { 72, 0, 8, 8 }, { 80, 0, 8, 8 }, { 88, 0, 8, 8 }, { 96, 0, 8, 8 }, { 104, 0, 8, 8 }, { 112, 0, 8, 8 }, { 120, 0, 8, 8 }, { 0, 8, 8, 8 }, { 8, 8, 8, 8 }, { 16, 8, 8, 8 }, { 24, 8, 8, 8 }, { 32, 8, 8, 8 }, { 40, 8, 8, 8 }, { 48, 8, 8, 8 }, { 56, 8, 8, 8 }, { 64, 8, 8, 8 }, { 72, 8, 8, 8 }, { 80, 8, 8, 8 }, { 88, 8, 8, 8 }, { 96, 8, 8, 8 }, { 104, 8, 8, 8 }, { 112, 8, 8, 8 }, { 120, 8, 8, 8 } };
        final int[][] destRects = { { 0, 0, 0, 70 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    /**
     * Unlike the other presets it keeps the current offsetX and offsetY.
     */
    public final void useBalls() {
        this.looping = false;
        // Cells of different sizes, from 8 by 8 down to 5 by 5, all drawn at the same frame offset
        // of (5, -5).
        final int[][] srcRects = { { 0, 0, 8, 8 }, { 8, 0, 7, 7 }, { 15, 0, 7, 7 }, { 0, 8, 7, 7 }, { 7, 8, 7, 7 }, { 16, 9, 5, 5 } };
        final int[][] destRects = { { 0, 5, -5, 70 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    /**
     * Two 70 ms frames alternate between source cells 0 and 1. The second is placed one pixel
     * further right to make up for its cell being one pixel narrower.
     */
    public final void usePlayer2() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 19, 26 }, { 19, 0, 18, 26 } };
        final int[][] destRects = { { 0, -8, -18, 70 }, { 1, -7, -18, 70 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    /**
     * Same layout as usePlayer2 except that the cells are one pixel narrower.
     */
    public final void usePlayer() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 18, 26 }, { 18, 0, 17, 26 } };
        final int[][] destRects = { { 0, -8, -18, 70 }, { 1, -7, -18, 70 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useAngel() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 23, 25 }, { 23, 0, 19, 25 } };
        final int[][] destRects = { { 0, -10, -12, 70 }, { 1, -10, -12, 70 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useSpider() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 17, 18 }, { 17, 0, 17, 18 } };
        final int[][] destRects = { { 0, -7, -10, 70 }, { 1, -7, -10, 70 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    /**
     * Two frames of 460 ms each, for a total of 920, shown once since looping is off.
     */
    public final void usePinHits() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 64, 99 }, { 64, 0, 78, 99 } };
        final int[][] destRects = { { 0, -5, -6, 460 }, { 1, -5, -6, 460 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void usePukHits() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 73, 99 }, { 73, 0, 112, 99 } };
        final int[][] destRects = { { 0, -5, -6, 460 }, { 1, -5, -6, 460 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useMinigameSpider() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 75, 59 }, { 75, 0, 81, 59 } };
        final int[][] destRects = { { 0, -5, -6, 460 }, { 1, -5, -6, 460 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useMinigamePlayer() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 78, 60 }, { 78, 0, 80, 60 } };
        // The two frames have different durations and heights, 280 ms then 420 ms, which gives a
        // total of 700.
        final int[][] destRects = { { 0, -5, -9, 280 }, { 1, -5, -16, 420 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useMinigameArrows() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 6, 3 }, { 0, 3, 6, 3 } };
        // Four 5 ms frames, for a total of 20. Source 0 is shown at y -8 and then -10, and source
        // 1 at y 2 and then 4.
        final int[][] destRects = { { 0, -3, -8, 5 }, { 0, -3, -10, 5 }, { 1, -3, 2, 5 }, { 1, -3, 4, 5 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useMenuSpider() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 23, 22 }, { 23, 0, 21, 22 }, { 44, 0, 21, 22 } };
        // Source 0 is held for 450 ms. Then source 1 moves in 30 ms steps from y 0 up to -5, down
        // to 3 and back to 0, and source 2 ends the sequence. There are 21 frames with a total of
        // 450 + 20 × 30 = 1050 ms.
        final int[][] destRects = { { 0, 0, 0, 450 }, { 1, 0, 0, 30 }, { 1, 0, -1, 30 }, { 1, 0, -2, 30 }, { 1, 0, -3, 30 }, { 1, 0, -4, 30 }, { 1, 0, -5, 30 }, { 1, 0, -4, 30 }, { 1, 0, -3, 30 }, { 1, 0, -2, 30 }, { 1, 0, -1, 30 }, { 1, 0, 0, 30 }, { 1, 0, 1, 30 }, { 1, 0, 2, 30 }, { 1, 0, 3, 30 }, { 1, 0, 2, 30 }, { 1, 0, 1, 30 }, { 1, 0, 0, 30 }, { 1, 0, 0, 30 }, { 1, 0, 0, 30 }, { 2, 0, 0, 30 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useMenuButtons() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 10, 5 }, { 10, 0, 9, 5 } };
        // The screen positions of the two button cells come from GameController.screenLayout
        // entries 0 to 3.
        final int[][] destRects = { { 0, GameController.screenLayout[0], GameController.screenLayout[1], 5 }, { 1, GameController.screenLayout[2], GameController.screenLayout[3], 5 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void usePukInit() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 70, 60 }, { 70, 0, 70, 60 } };
        final int[][] destRects = { { 0, 0, 0, 460 }, { 1, 0, 0, 460 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void usePinInit() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 55, 59 }, { 55, 0, 52, 59 } };
        final int[][] destRects = { { 0, 0, 0, 460 }, { 1, 0, 0, 460 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void usePinWon() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 58, 58 }, { 58, 0, 59, 58 } };
        final int[][] destRects = { { 0, 0, 0, 460 }, { 1, 0, 0, 460 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void usePukWon() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 62, 61 }, { 62, 0, 60, 61 } };
        final int[][] destRects = { { 0, 0, 0, 460 }, { 1, 0, 0, 460 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void usePukLost() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 37, 59 }, { 37, 0, 37, 59 } };
        final int[][] destRects = { { 0, 8, 0, 460 }, { 1, 8, 0, 460 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void usePinLost() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 40, 60 }, { 40, 0, 39, 60 } };
        final int[][] destRects = { { 0, 0, 0, 460 }, { 1, 0, 0, 460 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useMinigameButton() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 15, 11 }, { 15, 0, 15, 11 } };
        // The frame order is reversed, with source 1 shown first and then source 0.
        final int[][] destRects = { { 1, 0, 0, 5 }, { 0, 0, 0, 5 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useHearts() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 7, 7 }, { 7, 0, 7, 7 } };
        // A single frame that shows source cell 1.
        final int[][] destRects = { { 1, 0, 0, 5 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }

    public final void useTree() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.looping = false;
        final int[][] srcRects = { { 0, 0, 45, 34 }, { 45, 0, 45, 34 } };
        // Two frames of 1000 ms each, showing source 1 first and then source 0.
        final int[][] destRects = { { 1, 0, 0, 1000 }, { 0, 0, 0, 1000 } };
        this.srcRects = srcRects;
        this.destRects = destRects;
        this.buildTimeline();
    }
}
