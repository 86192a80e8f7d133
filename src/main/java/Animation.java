/*
 * Plays timed sprite sequences and draws them in one of two ways: straight through
 * GameView.drawSprite, or, when a global tint, rotation, scale or blur is set, through a per-frame
 * pixel cache that is tinted, resampled and blurred before drawRGB. Static tables share decoded
 * images by slot with reference counts, and registerImage feeds a queue of loads sorted by asset
 * id that loadNextPending drains one entry per call. Static helpers also drive a digging character
 * and a tiled map, each kept in an Object[] of flag, value and tile arrays. handleInput and
 * updateCharacter move the character, which edits the map through setTile, updateTile and
 * dynamiteExplode.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    /**
     * Each sequence is an Object[7] with these slots. Slot 0 holds boolean flags; flag 0 makes
     * mode -2 loop forever. Slot 2 holds per-frame delays and slot 3 per-frame time offsets. Slot
     * 4 holds per-frame ARGB colours for tint blending. Slot 5 holds the bounds x, y, width and
     * height, plus entry 4 that the dig logic treats as a pass length. Slot 6 holds per-frame
     * Object[] entries: markers, an ImageBuffer cache and segment lists.
     */
    private Object[][] frames;
    /**
     * Holds the sequence chosen by play, one element of frames; getCurrentIndex finds it again by
     * identity.
     */
    private Object[] currentFrame;
    private int frameIndex;
    /**
     * Time spent in the current frame, in the units given to advance; after advance returns it is
     * below that frame's delay.
     */
    private int frameTime;
    /**
     * When true, advance drops leftover time after each frame step, so one call moves at most one
     * frame unless frames have zero delay.
     */
    private boolean looping;
    /**
     * Play mode: -1 loops forever, -2 lets reset choose forever or once from the sequence's flag,
     * and any other value is the number of passes.
     */
    private int loopCount;
    /**
     * Passes left. advance decrements it on each wrap past the last frame, and 0 means finished
     * and parked on the last frame; negative values never reach 0.
     */
    private int loopsRemaining;
    /**
     * Global effect settings that draw reads for every animation. resetTint gives the neutral
     * values, and draw saves and restores tint, angle and scale around each call.
     */
    private static int tintColor;
    /**
     * Angle in 1/65536 of a turn, the unit sine and cosine take.
     */
    private static int rotationAngle;
    /**
     * Fixed-point scale where 1024 means 1.0, so 1536 draws at one and a half size.
     */
    private static int scaleX;
    private static int scaleY;
    /**
     * Only compared with 0 to choose the fast path, and saved and restored around nested
     * sub-animation rendering.
     */
    private static int rotation;
    /**
     * Blur radii in pixels; values of 1 or less turn the box blur off.
     */
    private static int blurRadiusX;
    private static int blurRadiusY;
    /**
     * Selects bilinear sampling for rotation and scaling instead of the nearest pixel.
     */
    private static boolean bilinearFilter;

    /**
     * Queue of image loads with five ints per entry: slot, asset id, type, a value buildImage
     * receives as the flip (written as 0), and the size factor. Entries are kept sorted by asset
     * id.
     */
    private static int[] pendingLoads;
    /**
     * Number of queued entries, not of ints.
     */
    private static int pendingCount;
    /**
     * Next entry loadNextPending handles; loadFrames and resetPending set it back to 0.
     */
    private static int pendingIndex;
    /**
     * Decoded images by slot. A slot stays null until its queued load runs, and release nulls it
     * again when the image is freed.
     */
    private static Vector images;
    /**
     * Per-slot count of sequences using the image, adjusted by updateTimers; release frees slots
     * whose count is 0.
     */
    private static short[] imageRefCounts;
    /**
     * Asset id per slot; -1 marks a freed slot that registerImage can reuse.
     */
    private static int[] imageKeys;

    private static byte[] imageTypes;
    /**
     * Scale key per slot, (downscale - 1) << 8, so downscale 2 is stored as 256.
     */
    private static short[] imageScales;
    /**
     * Palettes indexed by image type for one-byte-per-pixel images; entry 0 of each is
     * transparent.
     */
    private static int[][] palettes;

    /**
     * Lazily built 256-entry sine table scaled so that 32768 is 1.0.
     */
    private static int[] sineTable;

    /**
     * Shared animations created by addAnimation and indexed by slot; type 9 segments refer to
     * these slots.
     */
    private static Vector animations;
    /**
     * Per-slot count of type 9 segment references; when it drops to 0, the animation is released
     * and its slot cleared.
     */
    private static short[] animTimers;

    /**
     * Asset id per animation slot, which addAnimation uses to return an existing slot.
     */
    private static int[] animKeys;

    /**
     * Asset ids for the character's animations, one per animation index that setState selects; -1
     * entries yield null.
     */
    private static int[] tileAnimIds;
    /**
     * Animations built by preloadAnimations and keyed by Integer asset id; getAnimationById reads
     * them from here.
     */
    private static Hashtable animationCache;
    /**
     * Per level, the asset ids that preloadAnimations walks 300 at a time; -1 entries are skipped.
     */
    private static int[][] animationIds;
    /**
     * Asset ids for the sky decorations paintMap draws; a background type t selects entry t - 19.
     */
    private static int[] crackAnimIds;

    /**
     * Mode -2 lets each reset take the loop setting from the sequence's own flag.
     */
    private Animation(Object[][] frames)
    {
        setFrames(frames, -2);
    }

    private Animation(Object[] frames)
    {
        this(new Object[][] { frames });
    }

    /**
     * looping true maps to mode -1 (forever) and false to a single pass.
     */
    public Animation(Object[][] frames, boolean looping)
    {
        setFrames(frames, looping ? -1 : 1);
    }

    public Animation(Object[] frames, boolean looping)
    {
        this(new Object[][] { frames }, looping);
    }

    public Animation() {}

    /**
     * The copy shares the same sequence arrays, including their ImageBuffer caches, and setFrames
     * bumps the shared reference counts. The copy starts at sequence 0 instead of this animation's
     * current position.
     */
    public final Animation copy()
    {
        if (loopCount == -2)
            return new Animation(frames);
        else
            return new Animation(frames, loopCount == -1);
    }

    private void setFrames(Object[][] frames, int playMode)
    {
        // Releasing first keeps the image and sub-animation counts balanced: the old references
        // drop before the new ones are added.
        if (this.frames != null)
            release();
        this.frames = frames;
        // Every sequence, not only the one played, holds references to its images and
        // sub-animations.
        for (int i = frames.length; --i >= 0; )
            updateTimers(frames[i], 1);
        // Starts sequence 0 with the looping flag set, so advance moves at most one frame per call
        // until play changes it.
        play(0, playMode, true);
    }

    public final int getFrameCount()
    {
        return ((Object[][])currentFrame[6]).length;
    }

    private int getCellHeight()
    {
        // Entry 4 of the bounds array. The dig logic divides time by it to count passes of a dig
        // animation.
        return ((int[])currentFrame[5])[4];
    }

    private int getCurrentFrameTime()
    {
        // The frame's time offset plus the time spent in it, which GameView.drawSprite receives.
        return ((int[])currentFrame[3])[frameIndex] + frameTime;
    }

    public final void seek(int time)
    {
        // Replays from frame 0 with looping off, so the whole span is used up frame by frame
        // instead of one frame per step. The looping flag is restored afterwards, and reset also
        // restores the pass count.
        reset(0);
        boolean savedLooping = looping;
        looping = false;
        advance(time);
        looping = savedLooping;
    }

    public final void advance(int time)
    {
        int frameDelay = ((int[])currentFrame[2])[frameIndex];
        frameTime += time;
        // Steps frames while the accumulated time covers the current delay; the loop's update
        // reads the new frame's delay. Example with delays 100, 100, 100 and one pass:
        // advance(250) ends on frame 2 with 50 left. A following advance(100) wraps, uses up the
        // pass and parks on frame 2 at time 99.
        for (; frameTime >= frameDelay; frameDelay = ((int[])currentFrame[2])[frameIndex])
        {
            frameTime -= frameDelay;
            if (looping)
                frameTime = 0;
            int totalFrames = ((Object[][])currentFrame[6]).length;
            frameIndex++;
            if (frameIndex >= totalFrames)
            {
                // Only positive counts are decremented, which is why -1 loops forever.
                if (loopsRemaining > 0)
                    loopsRemaining--;
                frameIndex = 0;
                // Out of passes, the animation parks on the last frame one tick before its end.
                // Later advances wrap, find 0 passes and park again, so isFinished stays true.
                if (loopsRemaining == 0)
                {
                    frameIndex = totalFrames - 1;
                    frameTime = frameDelay - 1;
                    break;
                }
            }
        }

    }

    /**
     * Draws at x, y using the global effect settings. With neutral settings the sprite goes
     * straight to GameView.drawSprite. Otherwise the frame is rendered once into its ImageBuffer,
     * then tinted, rotated or scaled, optionally blurred, and copied with drawRGB. drawParams
     * records what each step used, so repeated draws with the same settings reuse the cached
     * pixels.
     */
    public final void draw(Graphics g, int x, int y)
    {
        int effectiveTint = tintColor;
        int effectiveAngle = rotationAngle;
        int effectiveScaleX = scaleX;
        int effectiveScaleY = scaleY;
        int currentTime = getCurrentFrameTime();
        // Only when no global tint is set does the frame's own colour from sequence slot 4 apply,
        // blended toward the next frame's colour by how far the current frame has run.
        if (effectiveTint == 0xff808080)
        {
            // blend the tint towards the colour of the following frame
            Animation me = this;
            Object[] cf = me.currentFrame;
            int nextFrame = me.frameIndex + 1;
            // On the last frame, the next colour wraps to frame 0 only if another pass follows;
            // otherwise the last frame's colour is held.
            if (nextFrame == ((Object[][])cf[6]).length)
            {
                nextFrame = 0;
                boolean loopMore = !(me.loopsRemaining == 0) && !(me.loopsRemaining == 1 && me.frameIndex == me.getFrameCount() - 1);
                if (!loopMore)
                    nextFrame = me.frameIndex;
            }
            int color1 = ((int[])cf[4])[me.frameIndex];
            int color2 = ((int[])cf[4])[nextFrame];
            if (color1 == color2)
                effectiveTint = color1;
            else
            {
                int duration = ((int[])cf[2])[me.frameIndex];
                int dt = me.frameTime;
                // Each channel is blended separately, with green blended in place at bits 8-15 and
                // then masked. Example: alpha 0x00 to 0xff at dt 50 of duration 100 gives 255 * 50
                // / 100 = 127, which is 0x7f.
                effectiveTint = interpolate(color1 >>> 24, color2 >>> 24, dt, duration) << 24 | interpolate(color1 >> 16 & 0xff, color2 >> 16 & 0xff, dt, duration) << 16 | interpolate(color1 & 0xff00, color2 & 0xff00, dt, duration) & 0xff00 | interpolate(color1 & 0xff, color2 & 0xff, dt, duration);
            }
        }
        // Fast path, taken when nothing differs from neutral and no pixel work is needed. A
        // blended frame colour that is not neutral falls through to the effect path.
        if (effectiveTint == 0xff808080 && effectiveAngle == 0 && effectiveScaleX == 1024 && effectiveScaleY == 1024 && rotation == 0 && blurRadiusX <= 1 && blurRadiusY <= 1)
        {
            GameView.drawSprite(currentFrame, g, x, y, currentTime);
            return;
        }
        // The statics take the blended tint for this draw and are restored at the end, so the next
        // animation sees the caller's settings.
        int savedTint = tintColor;
        int savedAngle = rotationAngle;
        int savedScaleX = scaleX;
        int savedScaleY = scaleY;
        tintColor = effectiveTint;
        rotationAngle = effectiveAngle;
        setScale(effectiveScaleX, effectiveScaleY);
        int tx = x;
        int ty = y;
        Graphics g2 = g;
        Animation me = this;
        // A tint whose alpha byte is 0 draws nothing.
        if ((tintColor & 0xff000000) != 0)
        {
            Object[] cf = me.currentFrame;
            Object[] frameData = ((Object[][])cf[6])[me.frameIndex];
            // The cache sits in slot 1 of the frame data, so every Animation built on the same
            // sequence arrays shares it.
            if (frameData[1] == null)
                frameData[1] = new ImageBuffer();
            ImageBuffer imgBuf = (ImageBuffer)frameData[1];
            int[][] segments = (int[][])frameData[2];
            boolean hasSubAnimation = false;
            // A type 9 segment embeds another animation, so frames that contain one are rendered
            // again on every draw.
            for (int s = segments.length; --s >= 0; )
            {
                if (segments[s][0] == 9)
                {
                    hasSubAnimation = true;
                    break;
                }
            }
            // drawnParams is set only at the end of a completed effect draw. A frame without
            // sub-animations therefore counts as cached from its second draw on.
            boolean cached = !hasSubAnimation && frameData[1] != null && ((ImageBuffer)frameData[1]).drawnParams != null;
            if (!cached)
            {
                int frameW = ((int[])cf[5])[2];
                int frameH = ((int[])cf[5])[3];
                int frameX = ((int[])cf[5])[0];
                int frameY = ((int[])cf[5])[1];
                Image imageSegment = null;
                // A frame made of exactly one type 1 segment copies that image's pixels into row 8
                // directly and sets dirty. That skips the key-colour readback below and lets
                // tinting keep each pixel's own alpha.
                if (segments.length == 1)
                {
                    int[] seg = segments[0];
                    if (seg[0] == 1)
                    {
                        // a single image segment is copied straight from the image
                        frameX -= seg[1];
                        frameY -= seg[2];
                        imageSegment = getImage(seg[3]);
                        int flip = seg[4];
                        ImageBuffer buf = imgBuf;
                        buf.dirty = true;
                        // The origin is the bounds origin minus the segment offset in seg[1] and
                        // seg[2].
                        buf.originX = frameX;
                        buf.originY = frameY;
                        buf.pixelWidth = imageSegment.getWidth();
                        buf.pixelHeight = imageSegment.getHeight();
                        buf.allocRow(8, buf.pixelWidth * buf.pixelHeight, false);
                        imageSegment.getRGB(buf.pixelRows[8], 0, buf.pixelWidth, 0, 0, buf.pixelWidth, buf.pixelHeight);
                        flipPixels(buf.pixelRows[8], buf.pixelWidth, buf.pixelHeight, flip);
                        // drawParams[5] works as a content version. Each change to the source
                        // pixels increments it, so the later comparison with drawnParams sees a
                        // difference.
                        buf.drawParams[5]++;
                    }
                }
                if (imageSegment == null)
                {
                    // Any other frame is drawn by GameView.drawSprite into an offscreen Image
                    // filled with a key colour, then read back.
                    int savedEffectTint = tintColor;
                    int savedEffectAngle = rotationAngle;
                    int savedEffectScaleX = scaleX;
                    int savedEffectScaleY = scaleY;
                    int savedEffectRotation = rotation;
                    int savedEffectBlurX = blurRadiusX;
                    int savedEffectBlurY = blurRadiusY;
                    // Nested sub-animation drawing would see the same global settings, so they are
                    // set to neutral for it, keeping the bilinear choice, and restored once the
                    // buffer is drawn.
                    if (hasSubAnimation)
                    {
                        boolean savedBilinear = bilinearFilter;
                        resetTint();
                        bilinearFilter = savedBilinear;
                    }
                    ImageBuffer buf = imgBuf;
                    buf.dirty = false;
                    buf.originX = frameX;
                    buf.originY = frameY;
                    buf.pixelWidth = frameW;
                    buf.pixelHeight = frameH;
                    int bufW = 0;
                    int bufH = 0;
                    if (buf.buffer != null)
                    {
                        bufW = buf.buffer.getWidth();
                        bufH = buf.buffer.getHeight();
                    }
                    // The offscreen Image only grows. It is recreated when the frame is wider or
                    // taller than the current image, and a larger existing image is reused.
                    if (frameW > bufW || frameH > bufH)
                    {
                        buf.buffer = Image.createImage(frameW, frameH);
                        buf.graphics = buf.buffer.getGraphics();
                        buf.graphics.setClip(0, 0, frameW, frameH);
                    }
                    buf.allocRow(8, frameW * frameH, false);
                    // Done once and kept in ImageBuffer.sharedPixels for all buffers. The fill and
                    // the stripping loop both use the stored value, so their comparison matches
                    // exactly.
                    if (ImageBuffer.sharedPixels == null)
                    {
                        // read back the key colour as the device stores it
                        Image tmp = Image.createRGBImage(ImageBuffer.sharedPixels = new int[] { 0xffff00ff }, 1, 1, false);
                        tmp.getRGB(ImageBuffer.sharedPixels, 0, 1, 0, 0, 1, 1);
                    }
                    buf.graphics.setColor(ImageBuffer.sharedPixels[0]);
                    buf.graphics.fillRect(0, 0, frameW, frameH);
                    buf.drawParams[5]++;
                    int time = me.getCurrentFrameTime();
                    GameView.drawSprite(me.currentFrame, imgBuf.graphics, frameX, frameY, time);
                    if (hasSubAnimation)
                    {
                        tintColor = savedEffectTint;
                        rotationAngle = savedEffectAngle;
                        scaleX = savedEffectScaleX;
                        scaleY = savedEffectScaleY;
                        rotation = savedEffectRotation;
                        blurRadiusX = savedEffectBlurX;
                        blurRadiusY = savedEffectBlurY;
                    }
                }
            }
            // Tinting is redone when the source was rebuilt or when the tint differs from the one
            // the cached pixels were made with.
            if (!cached || imgBuf.drawParams[0] != tintColor)
            {
                int tint = tintColor;
                ImageBuffer buf = imgBuf;
                imgBuf.drawParams[0] = tint;
                // Row roles in pixelRows: 8 holds the untinted source, 0 the tinted copy, 1 the
                // rotated or scaled output, 3 the blur, and 7, 4, 5 and 6 the summed-area tables.
                int[] pixels = buf.pixelRows[8];
                if (!buf.dirty)
                {
                    // The offscreen pixels are read back only when their version has moved since
                    // the last completed draw. Key-coloured pixels become 0, which is fully
                    // transparent.
                    if (buf.drawnParams == null || buf.drawParams[5] != buf.drawnParams[5])
                    {
                        buf.buffer.getRGB(pixels, 0, buf.pixelWidth, 0, 0, buf.pixelWidth, buf.pixelHeight);
                        int key = ImageBuffer.sharedPixels[0];
                        for (int p = buf.pixelWidth * buf.pixelHeight; --p >= 0; )
                        {
                            if (pixels[p] == key)
                                pixels[p] = 0;
                        }
                    }
                }
                // The neutral tint leaves row 8 as it is; any other tint writes a tinted copy into
                // row 0.
                if (tint != 0xff808080)
                {
                    buf.allocRow(0, buf.pixelWidth * buf.pixelHeight, false);
                    int[] tinted = buf.pixelRows[0];
                    int tintA = tint & 0xff000000;
                    // Per-channel offset is (tint channel - 0x80) * 2, kept at the channel's bit
                    // position, so 0x80 adds nothing, 0xC0 adds 128 and 0x00 subtracts 256. The
                    // value 254 is raised to 255, so a full 0xff channel saturates any pixel.
                    int halfR = (tint & 0xff0000) - 0x800000 << 1;
                    if (halfR == 0xfe0000)
                        halfR = 0xff0000;
                    int halfG = (tint & 0xff00) - 0x8000 << 1;
                    if (halfG == 0xfe00)
                        halfG = 0xff00;
                    int halfB = (tint & 0xff) - 128 << 1;
                    if (halfB == 254)
                        halfB = 255;
                    // This branch treats each read-back pixel as either transparent or visible.
                    // Transparent pixels stay 0 and visible ones take the tint's alpha.
                    if (!buf.dirty)
                    {
                        for (int p = buf.pixelWidth * buf.pixelHeight; --p >= 0; )
                        {
                            int pix = pixels[p];
                            if ((pix & 0xff000000) == 0)
                            {
                                tinted[p] = 0;
                                continue;
                            }
                            int red = (pix & 0xff0000) + halfR;
                            if (red > 0xff0000)
                                red = 0xff0000;
                            else if (red < 0)
                                red = 0;
                            int green = (pix & 0xff00) + halfG;
                            if (green > 0xff00)
                                green = 0xff00;
                            else if (green < 0)
                                green = 0;
                            int blue = (pix & 0xff) + halfB;
                            if (blue > 255)
                                blue = 255;
                            else if (blue < 0)
                                blue = 0;
                            tinted[p] = tintA | red | green | blue;
                        }
                    } else
                    {
                        // Image pixels keep their own alpha, scaled by the tint's alpha: a runs
                        // 0-256 with 255 raised to 256, and (alpha * a << 16) masked to the top
                        // byte equals alpha * a / 256. Example: pixel alpha 255 with tint alpha
                        // 0x80 gives 255 * 128 / 256 = 127.
                        int a = tintA >>> 24;
                        if (a == 255)
                            a = 256;
                        int ar = a << 16;
                        for (int p = buf.pixelWidth * buf.pixelHeight; --p >= 0; )
                        {
                            int pix = pixels[p];
                            int red = (pix & 0xff0000) + halfR;
                            if (red > 0xff0000)
                                red = 0xff0000;
                            else if (red < 0)
                                red = 0;
                            int green = (pix & 0xff00) + halfG;
                            if (green > 0xff00)
                                green = 0xff00;
                            else if (green < 0)
                                green = 0;
                            int blue = (pix & 0xff) + halfB;
                            if (blue > 255)
                                blue = 255;
                            else if (blue < 0)
                                blue = 0;
                            tinted[p] = (pix >>> 24) * ar & 0xff000000 | red | green | blue;
                        }
                    }
                }
                // The tinted pixels count as new content for the reuse check below.
                buf.drawParams[5]++;
            }
            // Slots 1 to 4 record the filter, angle and scales. Together with the tint in slot 0
            // and the version in slot 5, they decide below whether the resampled pixels can be
            // reused.
            imgBuf.drawParams[1] = bilinearFilter ? 1 : 0;
            imgBuf.drawParams[2] = rotationAngle;
            imgBuf.drawParams[3] = scaleX;
            imgBuf.drawParams[4] = scaleY;
            // The ImageBuffer width and height fields carry the blur radii for the blur step.
            if (blurRadiusX != imgBuf.width || blurRadiusY != imgBuf.height)
            {
                imgBuf.width = blurRadiusX;
                imgBuf.height = blurRadiusY;
            }
            ImageBuffer buf = imgBuf;
            boolean changed = true;
            if (buf.drawnParams != null)
            {
                boolean differs = false;
                // changed is false only when all six parameters equal those of the last completed
                // draw. The first draw allocates drawnParams and always counts as changed.
                for (int s = 6; --s >= 0; )
                {
                    if (buf.drawnParams[s] != buf.drawParams[s])
                    {
                        differs = true;
                        break;
                    }
                }
                if (!differs)
                    changed = false;
            } else
            {
                buf.drawnParams = new int[6];
            }
            int srcW = buf.pixelWidth;
            int scaleXFixed = buf.drawParams[3];
            // Scaled size in 1024-based fixed point, never below 1: a width of 30 at scale 1536
            // gives 45.
            int dstW = srcW * scaleXFixed >> 10;
            if (dstW <= 0)
                dstW = 1;
            int srcH = buf.pixelHeight;
            int scaleYFixed = buf.drawParams[4];
            int dstH = srcH * scaleYFixed >> 10;
            if (dstH <= 0)
                dstH = 1;
            int originX = buf.originX;
            int originY = buf.originY;
            int[] pixels = buf.currentPixels();
            int angle = buf.drawParams[2];
            // Rotation also applies the scale, in one inverse-mapping pass into row 1.
            if (angle != 0)
            {
                if (changed)
                {
                    // Side length taken from the width after scaling, or from the height when the
                    // source is taller.
                    int size = buf.pixelWidth * scaleXFixed >> 10;
                    if (buf.pixelHeight > buf.pixelWidth)
                        size = buf.pixelHeight * scaleYFixed >> 10;
                    // room for the rotated diagonal
                    int newSize = size * 362 >> 8;
                    newSize += 2;
                    buf.allocRow(1, newSize * newSize, true);
                    if (buf.cornerY == null)
                    {
                        buf.cornerX = new int[4];
                        buf.cornerY = new int[4];
                    }
                    int[] src = buf.currentPixels();
                    int[] dst = buf.pixelRows[1];
                    int sin = sine(angle);
                    int cos = cosine(angle);
                    int w = buf.pixelWidth;
                    int h = buf.pixelHeight;
                    // Corner coordinates are doubled, so the box runs from -w to w for a source w
                    // wide and its centre falls on an integer. Multiplied by sine and cosine in
                    // 1/32768 units, they come out in 1/65536 of a pixel, hence the >> 16 below.
                    int left = -w * scaleXFixed >> 10;
                    int right = left + ((w << 1) * scaleXFixed >> 10);
                    int top = -h * scaleYFixed >> 10;
                    int bottom = top + ((h << 1) * scaleYFixed >> 10);
                    buf.cornerX[0] = left * cos - top * sin;
                    buf.cornerY[0] = top * cos + left * sin;
                    buf.cornerX[1] = right * cos - top * sin;
                    buf.cornerY[1] = top * cos + right * sin;
                    buf.cornerX[2] = right * cos - bottom * sin;
                    buf.cornerY[2] = bottom * cos + right * sin;
                    buf.cornerX[3] = left * cos - bottom * sin;
                    buf.cornerY[3] = bottom * cos + left * sin;
                    int minSampleX = Integer.MAX_VALUE;
                    int maxSampleX = Integer.MIN_VALUE;
                    int minSampleY = Integer.MAX_VALUE;
                    int maxSampleY = Integer.MIN_VALUE;
                    for (int i = 4; --i >= 0; )
                    {
                        if (buf.cornerX[i] > maxSampleX)
                            maxSampleX = buf.cornerX[i];
                        if (buf.cornerX[i] < minSampleX)
                            minSampleX = buf.cornerX[i];
                        if (buf.cornerY[i] > maxSampleY)
                            maxSampleY = buf.cornerY[i];
                        if (buf.cornerY[i] < minSampleY)
                            minSampleY = buf.cornerY[i];
                    }
                    // Bounding box of the rotated corners in whole pixels, widened by one so the
                    // last partial pixel is kept.
                    int minX = minSampleX >> 16;
                    int minY = minSampleY >> 16;
                    int maxX = maxSampleX >> 16;
                    int maxY = maxSampleY >> 16;
                    maxX++;
                    maxY++;
                    buf.rotatedWidth = maxX - minX;
                    if (buf.rotatedWidth == 0)
                        buf.rotatedWidth = 1;
                    buf.rotatedHeight = maxY - minY;
                    if (buf.rotatedHeight == 0)
                        buf.rotatedHeight = 1;
                    int rowLen = buf.rotatedWidth;
                    int invSin = sine(-angle);
                    int invCos = cosine(-angle);
                    // Inverse steps: each output pixel moves the sample point by these amounts in
                    // the source, in 1/32768 of a pixel. They are divided by the scale, so
                    // enlarging samples more densely.
                    int rowStepX = (invSin << 10) / scaleXFixed;
                    int colStepY = (invSin << 10) / scaleYFixed;
                    int colStepX = (invCos << 10) / scaleXFixed;
                    int rowStepY = (invCos << 10) / scaleYFixed;
                    // Sample point of the first output pixel; w << 14 is half the width in 1/32768
                    // units, which moves the reference from the centre to the source's top-left
                    // corner.
                    int rowX = minX * colStepX - minY * rowStepX + (w << 14);
                    int rowY = minY * rowStepY + minX * colStepY + (h << 14);
                    boolean bilinear = buf.drawParams[1] == 1;
                    // Bilinear sampling accepts positions down to one pixel before the source,
                    // because sampleBilinear fades edge pixels from a neighbour at -1.
                    int minLimit = bilinear ? -32768 : 0;
                    boolean anyRow = false;
                    int out = 0;
                    int rows = buf.rotatedHeight;
                    while (--rows >= 0)
                    {
                        int sampleX = rowX;
                        int sampleY = rowY;
                        rowX -= rowStepX;
                        rowY += rowStepY;
                        // count the pixels at both ends of the row that fall outside the source
                        int skipStart = 0;
                        int skipEnd = 0;
                        for (int axis = 0; axis < 2; axis++)
                        {
                            int start = 0;
                            int end = 0;
                            int pos = sampleX;
                            int step = colStepX;
                            int extent = w;
                            if (axis == 1)
                            {
                                pos = sampleY;
                                step = colStepY;
                                extent = h;
                            }
                            // A position is inside when minLimit <= pos < extent << 15.
                            int limit = extent << 15;
                            // Leading pixels outside the source: if the step moves inward, start
                            // is the rounded-up number of steps needed to reach minLimit;
                            // otherwise the whole row is out. Example: pos -100000 with step 40000
                            // gives 2, and because -100000 + 80000 is still below 0 it becomes 3.
                            if (pos < minLimit)
                            {
                                start = rowLen;
                                if (step > 0)
                                {
                                    start = -(pos - minLimit) / step;
                                    if (pos + start * step < minLimit)
                                        start++;
                                }
                            } else if (pos >= limit)
                            {
                                start = rowLen;
                                if (step < 0)
                                {
                                    start = (pos - limit) / -step;
                                    if (pos + start * step >= limit)
                                        start++;
                                }
                            }
                            // The same test run backward from the row's last sample counts the
                            // trailing pixels outside.
                            int last = pos + (rowLen * step - step);
                            if (last < minLimit)
                            {
                                end = rowLen;
                                if (step < 0)
                                {
                                    end = (last - minLimit) / step;
                                    if (last - end * step < minLimit)
                                        end++;
                                }
                            } else if (last >= limit)
                            {
                                end = rowLen;
                                if (step > 0)
                                {
                                    end = (last - limit) / step;
                                    if (last - end * step >= limit)
                                        end++;
                                }
                            }
                            // Each axis can only widen the skipped spans. Once either span covers
                            // the row, the row is empty and the second axis is not checked.
                            if (end > skipEnd)
                            {
                                skipEnd = end;
                                if (end >= rowLen)
                                {
                                    skipEnd = rowLen;
                                    break;
                                }
                            }
                            if (start > skipStart)
                            {
                                skipStart = start;
                                if (start >= rowLen)
                                {
                                    skipStart = rowLen;
                                    break;
                                }
                            }
                        }
                        // Empty rows before the first drawn row are dropped from the height
                        // without output. The first empty row after drawn rows ends the image and
                        // cuts off the rest of the height.
                        if (skipStart + skipEnd >= rowLen)
                        {
                            if (!anyRow)
                            {
                                buf.rotatedHeight--;
                                continue;
                            }
                            buf.rotatedHeight -= rows + 1;
                            break;
                        }
                        if (skipStart != 0)
                        {
                            sampleX += skipStart * colStepX;
                            sampleY += skipStart * colStepY;
                        }
                        anyRow = true;
                        int rowEnd = out + rowLen;
                        int fillEnd = skipStart + out;
                        int copyEnd = rowEnd - skipEnd;
                        // Each output row is rowLen pixels: transparent fill, samples, transparent
                        // fill.
                        while (out < fillEnd)
                            dst[out++] = 0;
                        if (!bilinear)
                        {
                            while (out < copyEnd)
                            {
                                // Positions are in 1/32768 of a pixel, so >> 15 gives the source
                                // pixel.
                                dst[out++] = src[(sampleX >> 15) + (sampleY >> 15) * w];
                                sampleX += colStepX;
                                sampleY += colStepY;
                            }
                        } else
                        {
                            while (out < copyEnd)
                            {
                                // >> 7 turns the position into 1/256 of a pixel, the form
                                // sampleBilinear takes.
                                dst[out++] = sampleBilinear(src, sampleX >> 7, sampleY >> 7, w, h);
                                sampleX += colStepX;
                                sampleY += colStepY;
                            }
                        }
                        while (out < rowEnd)
                            dst[out++] = 0;
                    }
                }
                // Runs whether or not the pixels were rebuilt, since it only derives the draw
                // origin.
                int sin = sine(angle);
                int cos = cosine(angle);
                // The origin is taken relative to the source centre in doubled units, scaled, and
                // rotated by the same angle. It is then shifted by half the rotated size (srcW <<
                // 15 in 1/65536 units) and brought back to whole pixels.
                int cx = (buf.originX << 1) - buf.pixelWidth;
                int cy = (buf.originY << 1) - buf.pixelHeight;
                int scx = cx * scaleXFixed >> 10;
                int scy = cy * scaleYFixed >> 10;
                srcW = buf.rotatedWidth;
                srcH = buf.rotatedHeight;
                originX = scx * cos - scy * sin + (srcW << 15) >> 16;
                originY = scy * cos + scx * sin + (srcH << 15) >> 16;
                pixels = buf.pixelRows[1];
            } else if (scaleXFixed != 1024 || scaleYFixed != 1024)
            {
                // Scaling without rotation resamples into row 1. The step (srcW << 10) / dstW is
                // in 1/1024 of a source pixel; scaling 30 pixels to 45 gives a step of 682.
                buf.allocRow(1, dstW * dstH, true);
                int[] scaled = buf.pixelRows[1];
                if (changed)
                {
                    int stepX = (srcW << 10) / dstW;
                    int stepY = (srcH << 10) / dstH;
                    int srcYPos = 0;
                    int dstIndex = 0;
                    if (buf.drawParams[1] == 0)
                    {
                        for (int row = dstH; --row >= 0; )
                        {
                            // Start of the source row, in the same 1/1024 fixed point as pos.
                            int pos = (srcYPos >> 10) * srcW << 10;
                            for (int col = dstW; --col >= 0; )
                            {
                                scaled[dstIndex++] = pixels[pos >> 10];
                                pos += stepX;
                                // Unrolled loop: while more than 8 columns remain, eight extra
                                // pixels are copied and the counter skips eight. For 20 columns
                                // the copies per pass go 9, 9, 1, 1.
                                if (col > 8)
                                {
                                    scaled[dstIndex++] = pixels[pos >> 10];
                                    pos += stepX;
                                    scaled[dstIndex++] = pixels[pos >> 10];
                                    pos += stepX;
                                    scaled[dstIndex++] = pixels[pos >> 10];
                                    pos += stepX;
                                    scaled[dstIndex++] = pixels[pos >> 10];
                                    pos += stepX;
                                    scaled[dstIndex++] = pixels[pos >> 10];
                                    pos += stepX;
                                    scaled[dstIndex++] = pixels[pos >> 10];
                                    pos += stepX;
                                    scaled[dstIndex++] = pixels[pos >> 10];
                                    pos += stepX;
                                    scaled[dstIndex++] = pixels[pos >> 10];
                                    pos += stepX;
                                    col -= 8;
                                }
                            }
                            srcYPos += stepY;
                        }
                    } else
                    {
                        for (int row = dstH; --row >= 0; )
                        {
                            int pos = 0;
                            // >> 2 turns 1/1024 positions into the 1/256 form sampleBilinear
                            // takes.
                            int srcY = srcYPos >> 2;
                            for (int col = dstW; --col >= 0; )
                            {
                                scaled[dstIndex++] = sampleBilinear(pixels, pos >> 2, srcY, srcW, srcH);
                                pos += stepX;
                            }
                            srcYPos += stepY;
                        }
                    }
                }
                pixels = scaled;
                srcW = dstW;
                srcH = dstH;
                // The origin scales with the pixels.
                originX = originX * scaleXFixed >> 10;
                originY = originY * scaleYFixed >> 10;
            }
            // Blur runs only when the resampled pixels were rebuilt and a radius exceeds 1; a
            // radius below 1 on the other axis is treated as 1.
            if (changed && (buf.width > 1 || buf.height > 1))
            {
                // box blur through summed-area tables
                int radiusX = buf.width;
                int radiusY = buf.height;
                if (radiusX < 1)
                    radiusX = 1;
                if (radiusY < 1)
                    radiusY = 1;
                int count = srcW * srcH;
                buf.allocRow(3, count, true);
                buf.allocRow(7, count, true);
                buf.allocRow(4, count, true);
                buf.allocRow(5, count, true);
                buf.allocRow(6, count, true);
                int[] sums = buf.pixelRows[7];
                // Summed-area table for alpha: each entry is the sum of all values above and to
                // the left of it, inclusive. It is built from the left neighbour plus the one
                // above minus the diagonal.
                sums[0] = pixels[0] >>> 24;
                int p = 1;
                int rowLimit = srcW + 1 - 1;
                for (; p < rowLimit; p++)
                    sums[p] = (pixels[p] >>> 24) + sums[p - 1];
                // Each later row starts from the entry above, then adds left plus above minus
                // diagonal.
                for (int row = srcH; --row >= 1; )
                {
                    sums[p] = (pixels[p] >>> 24) + sums[p++ - srcW];
                    rowLimit = p + srcW - 1;
                    for (; p < rowLimit; p++)
                        sums[p] = (pixels[p] >>> 24) + sums[p - 1] - sums[p - srcW - 1] + sums[p - srcW];
                }
                // Shift 8 fills row 4 with green sums, and shift 16 fills row 5 with red sums.
                for (int channel = 1; channel <= 2; channel++)
                {
                    int channelShift = channel << 3;
                    int[] channelSums = buf.pixelRows[4];
                    if (channel == 2)
                        channelSums = buf.pixelRows[5];
                    channelSums[0] = pixels[0] >>> channelShift & 0xff;
                    int q = 1;
                    rowLimit = srcW + 1 - 1;
                    for (; q < rowLimit; q++)
                        channelSums[q] = (pixels[q] >>> channelShift & 0xff) + channelSums[q - 1];
                    for (int row = srcH; --row >= 1; )
                    {
                        channelSums[q] = (pixels[q] >>> channelShift & 0xff) + channelSums[q++ - srcW];
                        rowLimit = q + srcW - 1;
                        for (; q < rowLimit; q++)
                            channelSums[q] = (pixels[q] >>> channelShift & 0xff) + channelSums[q - 1] - channelSums[q - srcW - 1] + channelSums[q - srcW];
                    }
                }
                // Blue sums go into row 6, built the same way.
                int[] blueRow = buf.pixelRows[6];
                blueRow[0] = pixels[0] & 0xff;
                int r = 1;
                rowLimit = srcW + 1 - 1;
                for (; r < rowLimit; r++)
                    blueRow[r] = (pixels[r] & 0xff) + blueRow[r - 1];
                for (int row = srcH; --row >= 1; )
                {
                    blueRow[r] = (pixels[r] & 0xff) + blueRow[r++ - srcW];
                    rowLimit = r + srcW - 1;
                    for (; r < rowLimit; r++)
                        blueRow[r] = (pixels[r] & 0xff) + blueRow[r - 1] - blueRow[r - srcW - 1] + blueRow[r - srcW];
                }
                int[] blurred = buf.pixelRows[3];
                // Reciprocal of the box area in 1/65536: radius 2 on both axes gives 65536 / 25 =
                // 2621. The divisor stays the full box area even where the box is clipped at the
                // image edges.
                int scale = 65536 / (((radiusX << 1) + 1) * ((radiusY << 1) + 1));
                int[] alphaSums = buf.pixelRows[7];
                int[] greenSums = buf.pixelRows[4];
                int[] redSums = buf.pixelRows[5];
                int[] blueSums = buf.pixelRows[6];
                int out = 0;
                for (int row = 0; row < srcH; row++)
                {
                    // The box is clamped to the image's rows here and to its columns below.
                    int top = row - radiusY;
                    if (top < 0)
                        top = 0;
                    int bottom = row + radiusY;
                    if (bottom >= srcH)
                        bottom = srcH - 1;
                    int topOfs = top * srcW;
                    int bottomOfs = bottom * srcW;
                    for (int col = 0; col < srcW; col++)
                    {
                        int left = col - radiusX;
                        if (left < 0)
                            left = 0;
                        int right = col + radiusX;
                        if (right >= srcW)
                            right = srcW - 1;
                        int br = right + bottomOfs;
                        int tl = left + topOfs;
                        int bl = left + bottomOfs;
                        int tr = right + topOfs;
                        // Four table lookups give each box sum. Multiplying by scale and shifting
                        // by 16 gives the average, which is then shifted into its channel.
                        blurred[out] = (alphaSums[br] + alphaSums[tl] - alphaSums[bl] - alphaSums[tr]) * scale >> 16 << 24;
                        int greenSum = greenSums[br] + greenSums[tl] - greenSums[bl] - greenSums[tr];
                        blurred[out] |= greenSum * scale >> 16 << 8;
                        int redSum = redSums[br] + redSums[tl] - redSums[bl] - redSums[tr];
                        // For red, sum * scale already holds the average in bits 16-23, so masking
                        // places it without a shift.
                        blurred[out] |= redSum * scale & 0xff0000;
                        int blueSum = blueSums[br] + blueSums[tl] - blueSums[bl] - blueSums[tr];
                        blurred[out++] |= blueSum * scale >> 16;
                    }
                }
                pixels = blurred;
            }
            int drawH = srcH;
            int drawW = srcW;
            // The origin is the point of the image that lands on x, y.
            int drawY = ty - originY;
            int drawX = tx - originX;
            int clipRight = g2.getClipX() + g2.getClipWidth();
            int clipBottom = g2.getClipY() + g2.getClipHeight();
            // Draws only when the image overlaps the clip rectangle. The right and bottom edges
            // are trimmed to the clip; the left and top are trimmed only at 0.
            if (drawX < clipRight && drawY < clipBottom && drawX + drawW > g2.getClipX() && drawY + drawH > g2.getClipY())
            {
                int dx = drawX;
                int dy = drawY;
                int srcX = 0;
                int srcY = 0;
                int visibleW = drawW;
                int visibleH = drawH;
                if (dx + drawW > clipRight)
                    visibleW -= dx + drawW - clipRight;
                if (dy + drawH > clipBottom)
                    visibleH -= dy + drawH - clipBottom;
                if (dx < 0)
                {
                    srcX = 0 - dx;
                    visibleW += dx;
                    dx = 0;
                }
                if (dy < 0)
                {
                    srcY = 0 - dy;
                    visibleH += dy;
                    dy = 0;
                }
                // The offset and scan length let drawRGB start inside the pixel array, with alpha
                // processed.
                g2.drawRGB(pixels, srcY * drawW + srcX, drawW, dx, dy, visibleW, visibleH, true);
            }
            // Recording the parameters marks the frame as cached for the next draw.
            for (int s = 6; --s >= 0; )
                buf.drawnParams[s] = buf.drawParams[s];
        }
        // Restores the caller's effect settings overwritten above.
        tintColor = savedTint;
        rotationAngle = savedAngle;
        setScale(savedScaleX, savedScaleY);
    }

    /**
     * Selects sequence seqIndex with mode loopCount, as described at the loopCount field, and
     * restarts it at frame 0.
     */
    public final void play(int seqIndex, int loopCount, boolean looping)
    {
        currentFrame = frames[seqIndex];
        this.loopCount = loopCount;
        this.looping = looping;
        reset(0);
    }

    public final int getCurrentIndex()
    {
        int idx;
        // Identity search that relies on currentFrame being an element of frames; otherwise the
        // index runs past the array.
        for (idx = 0; currentFrame != frames[idx]; idx++);
        return idx;
    }

    public final int getSequenceCount()
    {
        return frames.length;
    }

    public final void reset(int time)
    {
        // The argument becomes the frame index, not a time; callers in this class pass 0.
        frameIndex = time;
        loopsRemaining = loopCount;
        // Mode -2 is resolved on every reset: one pass, or forever when flag 0 of the sequence is
        // set.
        if (loopCount == -2)
        {
            loopsRemaining = 1;
            if (((boolean[])currentFrame[0])[0])
                loopsRemaining = -1;
        }
        frameTime = 0;
    }

    /**
     * True once the pass count reaches 0, which never happens in a forever mode.
     */
    public final boolean isFinished()
    {
        return loopsRemaining == 0;
    }

    public final int getBoundX()
    {
        return ((int[])currentFrame[5])[0];
    }

    public final int getBoundY()
    {
        return ((int[])currentFrame[5])[1];
    }

    public final int getBoundWidth()
    {
        return ((int[])currentFrame[5])[2];
    }

    public final int getBoundHeight()
    {
        return ((int[])currentFrame[5])[3];
    }

    /**
     * Frees every frame's buffer cache and drops the image and sub-animation references each
     * sequence holds. It then frees any image slot whose count is 0 and marks it reusable with key
     * -1. Other Animations built on the same sequence arrays lose these caches too.
     */
    public final void release()
    {
        if (frames != null)
        {
            int f = frames.length;
            while (--f >= 0)
            {
                Object[] seq = frames[f];
                int j = ((Object[][])seq[6]).length;
                while (--j >= 0)
                {
                    Object[] fd = ((Object[][])seq[6])[j];
                    if (fd[1] != null)
                    {
                        ImageBuffer buf = (ImageBuffer)fd[1];
                        for (int k = buf.pixelRows.length; --k >= 0; )
                            buf.pixelRows[k] = null;
                        buf.drawnParams = null;
                        buf.buffer = null;
                        buf.graphics = null;
                        fd[1] = null;
                    }
                }
                updateTimers(seq, -1);
            }
            f = images.size();
            while (--f >= 0)
            {
                // Checks every slot, not only those this animation used, so any image left
                // unreferenced is dropped here.
                if (imageRefCounts[f] == 0 && getImage(f) != null)
                {
                    images.setElementAt(null, f);
                    imageKeys[f] = -1;
                }
            }
            frames = null;
        }
    }

    private static void setScale(int scaleX, int scaleY)
    {
        Animation.scaleX = scaleX;
        Animation.scaleY = scaleY;
    }

    private static void resetTint()
    {
        // Neutral values: tint 0xff808080 adds nothing to any channel, and scale 1024 is 1.0.
        tintColor = 0xff808080;
        rotationAngle = 0;
        scaleX = 1024;
        scaleY = 1024;
        rotation = 0;
        blurRadiusX = 0;
        blurRadiusY = 0;
        bilinearFilter = false;
    }

    /**
     * Reads a list of 4-byte big-endian palette asset ids and decodes each palette as 3-byte RGB
     * entries into opaque ARGB. A palette's position in the list is the image type buildImage uses
     * to pick it.
     */
    public static void loadPalettes()
    {
        byte paletteIds[] = GameView.loadAsset(65729);
        int count = paletteIds.length >> 2;
        palettes = new int[count][];
        int idx = 0;
        for (int j = 0; j < count; j++)
        {
            int paletteId = paletteIds[idx++] << 24 | (paletteIds[idx++] & 0xff) << 16 | (paletteIds[idx++] & 0xff) << 8 | paletteIds[idx++] & 0xff;
            byte buf[] = GameView.loadAsset(paletteId);
            int entries = buf.length / 3;
            palettes[j] = new int[entries];
            // The red byte is not masked, but its sign-extended bits land only in bits 24-31,
            // which the OR with 0xff000000 sets anyway.
            while (--entries >= 0)
                palettes[j][entries] = buf[entries * 3] << 16 | (buf[entries * 3 + 1] & 0xff) << 8 | buf[entries * 3 + 2] & 0xff | 0xff000000;
            // entry 0 is transparent
            palettes[j][0] = 0;
        }

    }

    /**
     * Restarts the queue's read position without dropping any entries.
     */
    public static void resetPending()
    {
        pendingIndex = 0;
    }

    private static Object[] loadFrames(int id)
    {
        // Resets the queue's read position, then has GameView.initSprite fill a fresh seven-slot
        // sequence array for asset id.
        pendingIndex = 0;
        Object frames[] = new Object[7];
        GameView.initSprite(frames, id, false);
        return frames;
    }

    public static Object[] loadAnimationData(int id)
    {
        return loadFrames(id);
    }

    public static Object[][] loadAnimations(int ids[])
    {
        // One sequence per id, in the same order; the result can back a multi-sequence Animation.
        Object animData[][] = new Object[ids.length][];
        for (int j = 0; j < ids.length; j++)
            animData[j] = loadFrames(ids[j]);

        return animData;
    }

    public static Image loadImage(int id)
    {
        // Uses flip 0 and a default scale, which the overload replaces from the asset's header.
        return loadImage(id, 0, 1024);
    }

    public static Image loadImage(int id, int ox, int downsample)
    {
        Image img = null;
        if (id != -1)
        {
            byte imageData[] = GameView.loadAsset(id);
            // The high nibble n of header byte 0 gives a size factor of n + 1 in 1024-based scale,
            // so n = 1 doubles the image. Bytes 1-4 are the big-endian pixel asset id and byte 5
            // its type. An id of -1 returns null.
            downsample = (imageData[0] & 0xff) >> 4;
            downsample++;
            img = buildImage(imageData[1] << 24 | (imageData[2] & 0xff) << 16 | (imageData[3] & 0xff) << 8 | imageData[4] & 0xff, imageData[5] & 0xff, 0, downsample << 10);
        }
        return img;
    }

    /**
     * Returns the image slot for id, type and scale in result[0] and the flip in result[1]. A
     * matching slot is reused without queueing. Otherwise a freed slot (key -1) or a new slot is
     * filled in and a load is queued for loadNextPending.
     */
    public static void registerImage(int id, int type, int flip, int downscale, boolean allPending, int result[])
    {
        result[1] = 0;
        // Scale key: downscale 1 gives 0 and 3 gives 512.
        int scale = downscale - 1 << 8;
        int found = findImageIndex(id, type, scale);
        if (found == -1)
        {
            // Any freed slot matches regardless of type and scale. The search runs from the end,
            // so the highest freed slot is taken.
            int idx = findImageIndex(-1, 0, 0);
            if (idx == -1)
            {
                idx = images.size();
                // The four parallel arrays double together when the Vector's size reaches their
                // capacity, so idx stays valid in all of them.
                if (idx == imageKeys.length)
                {
                    int newImageKeys[] = new int[idx << 1];
                    byte newImageTypes[] = new byte[idx << 1];
                    short newImageRefCounts[] = new short[idx << 1];
                    short newImageScales[] = new short[idx << 1];
                    System.arraycopy(imageKeys, 0, newImageKeys, 0, idx);
                    System.arraycopy(imageTypes, 0, newImageTypes, 0, idx);
                    System.arraycopy(imageRefCounts, 0, newImageRefCounts, 0, idx);
                    System.arraycopy(imageScales, 0, newImageScales, 0, idx);
                    imageKeys = newImageKeys;
                    imageTypes = newImageTypes;
                    imageRefCounts = newImageRefCounts;
                    imageScales = newImageScales;
                }
                imageRefCounts[idx] = 0;
            }
            imageKeys[idx] = id;
            imageTypes[idx] = (byte)type;
            imageScales[idx] = (short)scale;
            if (idx == images.size())
                images.addElement(null);
            // 500 ints hold 100 entries. The array doubles when the next entry would start at its
            // end, which happens exactly because every length is a multiple of 5.
            if (pendingLoads == null)
                pendingLoads = new int[500];
            int entry = pendingCount * 5;
            if (entry == pendingLoads.length)
            {
                int newPendingLoads[] = new int[pendingLoads.length << 1];
                System.arraycopy(pendingLoads, 0, newPendingLoads, 0, entry);
                pendingLoads = newPendingLoads;
            }
            pendingLoads[entry] = idx;
            pendingLoads[entry + 1] = id;
            pendingLoads[entry + 2] = type;
            pendingLoads[entry + 3] = 0;
            pendingLoads[entry + 4] = downscale;
            pendingCount++;
            // keep the queue sorted by asset id
            for (; entry > 0 && pendingLoads[entry + 1] < pendingLoads[(entry + 1) - 5]; entry -= 5)
            {
                // Insertion step: the new entry swaps five ints at a time with its predecessor
                // until the previous id is no larger; equal ids keep their arrival order.
                int queue[] = pendingLoads;
                int k = 5;
                int src = entry - 5;
                int dst = entry;
                while (--k >= 0)
                {
                    int tmp = queue[dst];
                    queue[dst] = queue[src];
                    queue[src] = tmp;
                    dst++;
                    src++;
                }
            }
            // A newly queued slot has no image yet, and getImage returns null for it until
            // loadNextPending decodes it.
            result[0] = idx;
            result[1] = flip;
            return;
        }
        result[0] = found;
        result[1] = flip;
    }

    public static int getPendingCount()
    {
        return pendingCount;
    }

    public static void loadNextPending()
    {
        // Handles one queued entry per call and skips slots that already hold an image. After the
        // last entry the queue is discarded; at least one entry must be queued.
        int idx = pendingIndex * 5;
        int slot = pendingLoads[idx++];
        if (getImage(slot) == null)
        {
            int id = pendingLoads[idx++];
            int type = pendingLoads[idx++];
            int ox = pendingLoads[idx++];
            int scale = pendingLoads[idx];
            // The stored downscale becomes a 1024-based factor, so 2 doubles the size.
            images.setElementAt(buildImage(id, type, ox, scale << 10), slot);
        }
        if (++pendingIndex == pendingCount)
        {
            pendingLoads = null;
            pendingIndex = 0;
            pendingCount = 0;
        }
    }

    /**
     * Decodes a raw asset into an Image. Type 253 is passed to GameView.loadImage, 254 is 3-byte
     * RGB and 255 is 4-byte RGBA. Any other type indexes palettes, with one byte per pixel after a
     * 10-byte header. Width is the big-endian 16-bit value at the start, and height follows from
     * the data length.
     */
    private static Image buildImage(int id, int type, int flip, int downsampleInt)
    {
        if (type == 253)
            return GameView.loadImage(id);
        byte imageData[] = GameView.loadAsset(id);
        int w = imageData[0] << 8 | imageData[1] & 0xff;
        int palette[] = null;
        int format;
        int ofs;
        int h;
        if (type != 254 && type != 255)
        {
            ofs = 10;
            h = (imageData.length - 10) / w;
            palette = palettes[type];
            format = -1;
        } else
        {
            format = type;
            ofs = 2;
            // Example: type 254 with width 4 and 62 bytes gives (62 - 2) / 4 = 15, and dividing by
            // 3 bytes per pixel gives a height of 5.
            int rowBytes = (imageData.length - 2) / w;
            if (type == 254)
                h = rowBytes / 3;
            else
                h = rowBytes >> 2;
        }
        int bpp = 4;
        if (format == -1)
            bpp = 1;
        else if (format == 254)
            bpp = 3;
        // Output size is the source size times downsampleInt / 1024, at least 1. Each output pixel
        // reads the source at x * 1024 / downsampleInt and y * 1024 / downsampleInt.
        int finalW = scaleDimension(w, downsampleInt);
        int finalH = scaleDimension(h, downsampleInt);
        int buf[] = new int[finalW * finalH];
        int dstIdx = 0;
        for (int y = 0; y < finalH; y++)
        {
            int srcY = y;
            if (downsampleInt != 1024)
                srcY = (srcY << 10) / downsampleInt;
            srcY = srcY * (w * bpp) + ofs;
            // Unscaled palette images use a plain per-row lookup.
            if (format == -1 && downsampleInt == 1024)
            {
                int srcIdx = srcY;
                for (int i = finalW; --i >= 0;)
                    buf[dstIdx++] = palette[imageData[srcIdx++] & 0xff];

            } else
            {
                for (int x = 0; x < finalW; x++)
                {
                    int srcX = x;
                    if (downsampleInt != 1024)
                        srcX = (srcX << 10) / downsampleInt;
                    srcX = srcY + srcX * bpp;
                    if (format == -1)
                    {
                        buf[dstIdx++] = palette[imageData[srcX] & 0xff];
                        continue;
                    }
                    int r = (imageData[srcX] & 0xff) << 16;
                    srcX++;
                    int g = (imageData[srcX] & 0xff) << 8;
                    srcX++;
                    int b = imageData[srcX] & 0xff;
                    if (format == 255)
                    {
                        srcX++;
                        int a = (imageData[srcX] & 0xff) << 24;
                        buf[dstIdx++] = a | r | g | b;
                    } else
                    {
                        buf[dstIdx++] = 0xff000000 | r | g | b;
                    }
                }

            }
        }

        flipPixels(buf, finalW, finalH, flip);
        // Type 254 is created without alpha processing, since every pixel was made opaque above.
        return Image.createRGBImage(buf, scaleDimension(w, downsampleInt), scaleDimension(h, downsampleInt), format != 254);
    }

    private static int scaleDimension(int size, int scale)
    {
        // size * scale / 1024, raised to 1 when it rounds down to 0: 3 at scale 256 gives 0 and
        // returns 1.
        int scaled = size * scale >> 10;
        if (scaled > 0)
            return scaled;
        return 1;
    }

    private static void flipPixels(int pixels[], int w, int h, int flipFlags)
    {
        // Flips in place. Bit 0 mirrors each row, and bit 1 alone reverses the row order. Both
        // bits together reverse the whole buffer, which is a half turn.
        if (flipFlags == 0)
            return;
        if ((flipFlags & 3) == 3)
        {
            // both flips: reverse the whole buffer
            int lo = 0;
            int amount = h * w;
            int half = amount >> 1;
            int hi = amount - 1;
            // With an odd count, the middle element swaps with itself: 5 pixels swap (4,0), (3,1)
            // and (2,2).
            while (hi >= half)
            {
                int tmp = pixels[hi];
                pixels[hi--] = pixels[lo];
                pixels[lo++] = tmp;
            }

        } else
        if ((flipFlags & 1) != 0)
        {
            // Swaps w/2 pairs per row, then skips the rest of the row: width 5 swaps (0,4) and
            // (1,3), then jumps from 2 to 5.
            int half = w >> 1;
            int ofs = 0;
            while (--h >= 0)
            {
                int right = ofs + w - 1;
                int end = ofs + half;
                while (ofs < end)
                {
                    int tmp = pixels[ofs];
                    pixels[ofs++] = pixels[right];
                    pixels[right--] = tmp;
                }

                ofs += w - half;
            }

        } else
        {
            // Each column swaps its top h/2 pixels with the bottom ones; the middle row of an odd
            // height stays put.
            int lastRowOfs = (h - 1) * w;
            int halfOfs = (h >> 1) * w;
            for (int x = w; --x >= 0;)
            {
                int top = x;
                int bottom = lastRowOfs + x;
                int end = top + halfOfs;
                for (; top < end; top += w)
                {
                    int tmp = pixels[top];
                    pixels[top] = pixels[bottom];
                    pixels[bottom] = tmp;
                    bottom -= w;
                }

            }

        }
    }

    private static void updateTimers(Object[] seq, int adj)
    {
        // Adds adj (+1 or -1) to the counts of everything the sequence's frames use: image slots
        // for type 1 segments, clamped at 0, and shared animation slots for type 9 segments. A
        // shared animation whose count falls to 0 or below is released and its slot cleared, which
        // recurses into its own sequences.
        if (seq != null)
        {
            for (int i = ((Object[][])seq[6]).length; --i >= 0;)
            {
                if (((byte[])seq[1])[i] != 255)
                {
                    int[][] segments = (int[][])((Object[][])seq[6])[i][2];
                    int j = segments.length;
                    while (--j >= 0)
                    {
                        int[] seg = segments[j];
                        int type = seg[0];
                        if (type == 1)
                        {
                            int idx = seg[3];
                            int count = imageRefCounts[idx] + adj;
                            if (count < 0)
                                count = 0;
                            imageRefCounts[idx] = (short)count;
                            continue;
                        }
                        if (type == 9)
                        {
                            int idx = seg[4];
                            animTimers[idx] += adj;
                            if (animTimers[idx] <= 0)
                            {
                                animTimers[idx] = 0;
                                Animation a;
                                if ((a = getAnimation(idx)) != null)
                                {
                                    a.release();
                                    animations.setElementAt(null, idx);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    private static int findImageIndex(int imageId, int imageType, int imageScale)
    {
        int idx = images.size();
        while (--idx >= 0)
        {
            // Key -1 matches any freed slot; any other key must also match the type and scale key.
            if (imageKeys[idx] == imageId && (imageId == -1 || imageType == (imageTypes[idx] & 0xff) && imageScale == imageScales[idx]))
                return idx;
        }
        return -1;
    }

    private static int sine(int angle)
    {
        // The angle is in 1/65536 of a turn: the high byte picks a table entry and the low byte
        // interpolates linearly toward the next. Results are scaled so 32768 is 1.0, giving
        // sine(16384) = 32768.
        if (sineTable == null)
        {
            sineTable = new int[256];
            int sin = 0;
            int cos = 32768;
            int i = 0;
            // The first 64 entries rotate a vector step by step, turning by 804/32768 of a radian
            // per entry, about a 256th of a full turn.
            for (; i < 64; i++)
            {
                sineTable[i] = sin;
                cos -= sin * 804 >> 15;
                sin += cos * 804 >> 15;
            }

            // Entry 64 is set to exactly 32768 instead of the recurrence's value. Entries 65-128
            // mirror entries 63-0, and 129-255 are the negated first half.
            sineTable[i++] = 32768;
            for (; i <= 128; i++)
                sineTable[i] = sineTable[64 - (i - 64)];

            for (; i < 256; i++)
                sineTable[i] = -sineTable[i - 128];

        }
        int frac = angle & 0xff;
        int idx = angle >> 8;
        // & 0xff wraps both the index and its neighbour, so any angle, including a negative one,
        // lands in the table.
        return sineTable[idx + 1 & 0xff] * frac + sineTable[idx & 0xff] * (256 - frac) >> 8;
    }

    private static int cosine(int angle)
    {
        // A quarter turn ahead of sine.
        return sine(angle + 16384);
    }

    /**
     * Returns the slot of the shared animation for asset type. If no live one exists, the
     * animation is loaded into the first empty slot. The id and counter arrays start at 100 and
     * double.
     */
    public static int addAnimation(int type)
    {
        if (animKeys == null)
        {
            animKeys = new int[100];
            animTimers = new short[100];
            animations = new Vector(100);
        }
        int size = animations.size();
        for (int k = 0; k < size; k++)
            if (type == animKeys[k] && getAnimation(k) != null)
                return k;

        int k;
        for (k = 0; k < size && getAnimation(k) != null; k++);

        if (k >= animKeys.length)
        {
            short newAnimTimers[] = new short[animKeys.length << 1];
            int newAnimKeys[] = new int[animKeys.length << 1];
            System.arraycopy(animTimers, 0, newAnimTimers, 0, animKeys.length);
            System.arraycopy(animKeys, 0, newAnimKeys, 0, animKeys.length);
            animTimers = newAnimTimers;
            animKeys = newAnimKeys;
        }
        if (k == size)
            animations.addElement(null);
        // A placeholder goes in first, so the slot already reads as occupied while loadFrames
        // runs.
        animations.setElementAt(new Animation(), k);
        animKeys[k] = type;
        Object anim[] = loadFrames(type);
        animations.setElementAt(new Animation(anim), k);
        return k;
    }

    public static Image getImage(int i)
    {
        // Null for slots whose load has not run yet or that release has freed.
        return (Image)images.elementAt(i);
    }

    public static Animation getAnimation(int index)
    {
        return (Animation)animations.elementAt(index);
    }

    private static int interpolate(int a, int b, int t, int d)
    {
        // Integer blend from a to b at t of d, truncating toward zero; d must not be 0.
        return a + (b - a) * t / d;
    }

    private static int sampleBilinear(int pixels[], int x, int y, int w, int h)
    {
        // x and y are in 1/256 of a pixel and may be up to one whole pixel before the source on
        // either axis. Neighbours missing there, or past the right or bottom edge, take an
        // existing neighbour's colour with alpha 0, so edges fade out instead of ending hard.
        int xo = x >> 8;
        int yo = y >> 8;
        int i0 = yo * w + xo;
        int c00;
        int c10;
        int c11;
        int c01;
        if (xo != -1 && yo != -1)
        {
            c00 = pixels[i0];
            if (xo < w - 1)
                c10 = pixels[i0 + 1];
            else
                c10 = c00 & 0xffffff;
            c11 = c10 & 0xffffff;
            c01 = c00 & 0xffffff;
            if (yo < h - 1)
            {
                int below = i0 + w;
                if (xo < w - 1)
                    c11 = pixels[below + 1];
                c01 = pixels[below];
            }
        } else
        if (xo == -1)
        {
            i0++;
            if (yo == -1)
            {
                c11 = pixels[i0 + w];
                int edge = c11 & 0xffffff;
                c01 = edge;
                c10 = edge;
                c00 = edge;
            } else
            {
                c10 = pixels[i0];
                c00 = c11 = c10 & 0xffffff;
                if (yo < h - 1)
                    c11 = pixels[i0 + w];
                c01 = c11 & 0xffffff;
            }
        } else
        {
            int below = i0 + w;
            c01 = pixels[below];
            c00 = c11 = c01 & 0xffffff;
            if (xo < w - 1)
                c11 = pixels[below + 1];
            c10 = c11 & 0xffffff;
        }
        int fracY = y & 0xff;
        int fracX = x & 0xff;
        int a0 = c00 >>> 24;
        // Blends down each column first (c00 to c01 and c10 to c11), then across between the two
        // results.
        int aLeft = a0 + (((c01 >>> 24) - a0) * fracY >> 8);
        int a1 = c10 >>> 24;
        int result = aLeft + ((a1 + (((c11 >>> 24) - a1) * fracY >> 8) - aLeft) * fracX >> 8) << 24;
        // Red and blue are blended together in one int, masked with 0xff00ff after each step so
        // the two fields stay separate.
        int rb0 = c00 & 0xff00ff;
        int rbLeft = rb0 + (((c01 & 0xff00ff) - rb0) * fracY >> 8) & 0xff00ff;
        int rb1 = c10 & 0xff00ff;
        result = result | (rbLeft + ((((rb1 + (((c11 & 0xff00ff) - rb1) * fracY >> 8)) & 0xff00ff) - rbLeft) * fracX >> 8) & 0xff00ff);
        int g0 = c00 & 0xff00;
        int gLeft = g0 + (((c01 & 0xff00) - g0) * fracY >> 8);
        int g1 = c10 & 0xff00;
        return result | (gLeft + ((g1 + (((c11 & 0xff00) - g1) * fracY >> 8) - gLeft) * fracX >> 8) & 0xff00);
    }

    public static void initState(Object state[], Object map[])
    {
        // Builds a character: slot 0 holds nine flags, slot 1 twenty-three ints, slot 2 the map,
        // and slot 3 one Animation per tileAnimIds entry. The animations come from the preload
        // cache and are null if not preloaded.
        state[0] = new boolean[9];
        // Values used: 0 state, 1 queued next state, 2 animation index, 3 dig time, 4-5 marker
        // tile, 6-7 move start, 8-9 pixel position, 10-11 move target, 12-13 dig tile, 14
        // direction, 15 time in state, 16 cracks left, 17 result of updateCharacter, 18 target
        // index, 19 lift, 20 dig count, 21 the amount getGold returns, 22 marker timer.
        state[1] = new int[23];
        state[2] = map;
        boolean[] flags = (boolean[])state[0];
        int[] values = (int[])state[1];
        // When flag 6 is set, a completed gold dig sets flag 7 for consumeDirty instead of raising
        // the dig count.
        flags[6] = false;
        state[3] = new Animation[tileAnimIds.length];
        getAnimationById(-1);
        for (int i = tileAnimIds.length - 1; i >= 0; i--)
            ((Animation[])state[3])[i] = getAnimationById(tileAnimIds[i]);

        // Flag 0 is the facing; true selects the odd-numbered animation variants and is set by
        // moves toward larger x.
        flags[0] = true;
        values[3] = -1;
        values[2] = 0;
        // State 0 picks animation 1 or 0 by facing.
        setState(state, 0);
        values[15] = 0;
        // Flag 5 enables painting and input.
        flags[5] = true;
        flags[4] = false;
        values[20] = 0;
        values[21] = 0;
        values[1] = -1;
        values[19] = 0;
        values[17] = -1;
        values[18] = -1;
        values[4] = -1;
        values[22] = -1;
        flags[7] = false;
    }

    public static final void paint(Object state[], Graphics g, int ox, int oy)
    {
        boolean[] flags = (boolean[])state[0];
        int[] values = (int[])state[1];
        // Draws nothing until flag 5 is set. The animation is raised by the lift in value 19, and
        // a visible marker is filled in red over its 20-pixel tile.
        if (!flags[5])
            return;
        ((Animation[])state[3])[values[2]].draw(g, values[8] - ox, values[9] - oy - values[19]);
        if (values[4] != -1 && flags[1])
        {
            g.setColor(255, 0, 0);
            g.fillArc(values[4] * 20 - ox, values[5] * 20 - oy, 20, 20, 0, 360);
        }
    }

    public static final int updateCharacter(Object state[], int elapsed, Object map[], Object resources[])
    {
        boolean[] flags = (boolean[])state[0];
        int[] values = (int[])state[1];
        Animation[] anims = (Animation[])state[3];
        int previousFrame = anims[values[2]].frameIndex;
        anims[values[2]].advance(elapsed);
        // A smaller frame index than before means the animation wrapped; flag 8 records the
        // completed pass for the dig logic.
        if (previousFrame > anims[values[2]].frameIndex)
            flags[8] = true;
        if (values[4] != -1 && flags[1])
        {
            // The marker disappears 800 time units after it was set.
            values[22] = values[22] + elapsed;
            if (values[22] >= 800)
            {
                values[22] = 0;
                values[4] = -1;
            }
        }
        if (values[0] == 2)
        {
            boolean handled = false;
            if (flags[8])
            {
                // A crack can happen only at the end of a pass whose current frame carries a
                // marker of kind 0.
                Animation anim = anims[values[2]];
                Object fd[] = ((Object[][])anim.currentFrame[6])[anim.frameIndex];
                int[][] markers = (int[][])fd[0];
                int marker[] = null;
                for (int j = markers.length; --j >= 0; )
                {
                    if (markers[j][0] != 0)
                        continue;
                    marker = markers[j];
                    break;
                }
                if (marker != null)
                {
                    handled = true;
                    flags[8] = false;
                    // Counts the whole passes left in the dig time. A crack happens when at most
                    // one pass remains and a crack is left, or when several cracks remain and half
                    // the passes is below their count. Example: dig time 1200 with a pass of 300
                    // gives 4; with 4 cracks, 4 / 2 = 2 < 4, so this pass cracks.
                    int digTimeLeft = values[3] / anims[values[2]].getCellHeight();
                    boolean timeToCrack = false;
                    if (digTimeLeft <= 1)
                    {
                        if (values[16] >= 1)
                            timeToCrack = true;
                    } else
                    if (values[16] > 1 && digTimeLeft / 2 < values[16])
                        timeToCrack = true;
                    // Animations of fewer than three frames crack on their last frame whatever the
                    // counts say, and they also release a held target index.
                    if (anims[values[2]].getFrameCount() < 3 && anims[values[2]].frameIndex == anims[values[2]].getFrameCount() - 1)
                    {
                        timeToCrack = true;
                        flags[3] = true;
                        if (values[18] < 0)
                            values[18] = -values[18];
                    }
                    Object[] tiles = (Object[])state[2];
                    int diggingIndex = values[12] + values[13] * getMapWidth(tiles);
                    int diggingTile = getTileIndexAt(tiles, diggingIndex);
                    new StringBuffer().append("numberTimeToPlayAnimationLeft ").append(digTimeLeft).append(" mNumberOfCracksLeft ").append(values[16]).append(" timeToCrack ").append(timeToCrack).toString();
                    new StringBuffer().append("timeToCrack ").append(timeToCrack).append(" mNeedToDigForThisAnimation ").append(flags[3]).toString();
                    // A crack applies only while flag 3 is set. Flag 3 is cleared after each
                    // handled marker and set again by any update that handles none.
                    if (timeToCrack && flags[3])
                    {
                        new StringBuffer().append("diggingIndex ").append(diggingIndex).append(" mScrollingMap.isThereGold( diggingIndex ) ").append(hasGoldAt(tiles, diggingIndex)).toString();
                        // The last crack ends the dig: it clears the dig flag and makes a held
                        // target index positive so takeTarget returns it. It then credits the
                        // tile: a tile hasGoldAt reports clears its slot and raises the dig count
                        // (or sets flag 7 when flag 6 is on), and types 39 and 40 add 1000 and
                        // 2000 to value 21.
                        if (values[16] == 1)
                        {
                            flags[2] = false;
                            if (values[18] < 0)
                                values[18] = -values[18];
                            if (hasGoldAt(tiles, diggingIndex))
                            {
                                SelectMenu.clearSlot(SelectMenu.getSharedState(), diggingIndex);
                                if (flags[6])
                                    flags[7] = true;
                                else
                                    incrementDigCount(state);
                            } else
                            if (diggingTile == 39)
                                values[21] += 1000;
                            else
                            if (diggingTile == 40)
                                values[21] += 2000;
                        }
                        values[16]--;
                        updateTile(tiles, values[12], values[13]);
                        // With no whole pass left, all the remaining cracks are applied at once.
                        if (digTimeLeft == 0)
                            while (values[16] > 0)
                            {
                                values[16]--;
                                updateTile(tiles, values[12], values[13]);
                            }
                    }
                    // Once no cracks remain, the dig flag is cleared even when the last crack came
                    // through the early-exit path.
                    if (flags[3] && values[16] == 0)
                    {
                        flags[2] = false;
                        if (values[18] < 0)
                            values[18] = -values[18];
                    }
                    flags[3] = false;
                }
            }
            if (!handled)
                flags[3] = true;
        }
        // A queued next state takes over once the animation finishes; flag 4 reports the change to
        // consumeFlag.
        if (anims[values[2]].isFinished() && values[1] != -1)
        {
            setState(state, values[1]);
            values[1] = -1;
            flags[4] = true;
        }
        values[15] += elapsed;
        if (values[0] == 1)
        {
            // Linear move over 500 time units from start to target. Example: start x 10, target
            // 30, 250 elapsed: 10 - (10 - 30) * 250 / 500 = 20.
            values[8] = values[6] - (values[6] - values[10]) * values[15] / 500;
            values[9] = values[7] - (values[7] - values[11]) * values[15] / 500;
            Object[] tiles = (Object[])state[2];
            // The lift rises by one per update up to 6 while the target tile is a support tile,
            // and sinks toward 0 otherwise.
            if (isSupport(tiles, values[10] / 20 + values[11] / 20 * getMapWidth(tiles)))
                values[19] = Math.min(6, values[19] + 1);
            else
                values[19] = Math.max(0, values[19] - 1);
            // At the end, the position snaps to the target and state 3 plays before the queued
            // state 0. A y that is not on a tile boundary records a target aligned to the row.
            if (values[15] >= 500)
            {
                values[8] = values[10];
                values[9] = values[11];
                setStateAndNext(state, 3, 0);
                flags[4] = true;
                if (values[9] % 20 != 0)
                    setTargetPosition(state, values[8], values[9] / 20 * 20);
            }
        }
        if (values[0] == 0)
        {
            if (getTileType(state) == 23)
            {
            }
        } else
        if (values[0] == 7 && anims[values[2]].isFinished())
            setState(state, 0);
        // Dig time counts down. Once it has run out and the animation has finished, state 3 plays,
        // followed by state 0.
        if (values[3] >= 0)
        {
            values[3] -= elapsed;
            if (anims[values[2]].isFinished() && values[3] <= 0)
                setStateAndNext(state, 3, 0);
        }
        // Value 17 is handed out once and reset to -1.
        int target = values[17];
        values[17] = -1;
        return target;
    }

    private static void setMarker(Object state[], int tx, int ty, boolean visible)
    {
        int[] values = (int[])state[1];
        // Value 4 is -1 when no marker is shown; a new marker restarts the 800-unit timer.
        values[4] = tx;
        if (values[4] != -1)
            values[22] = 0;
        values[5] = ty;
        ((boolean[])state[0])[1] = visible;
    }

    public static final int handleInput(Object state[], int dir, Object resources[])
    {
        boolean[] flags = (boolean[])state[0];
        int[] values = (int[])state[1];
        // While a dig is under way, every input is consumed. Only no direction (-1) or the
        // direction opposite the dig stops it; 1 and 3 are opposites, as are 0 and 2.
        if (values[0] == 2 && flags[2])
        {
            // a move away from the dig cancels it
            if (dir == -1 || values[14] == 1 && dir == 3 || values[14] == 3 && dir == 1 || values[14] == 0 && dir == 2 || values[14] == 2 && dir == 0)
                setState(state, 0);
            return -1;
        }
        // Otherwise input is accepted only in states 0 and 3, and only when enabled. Directions
        // are 0 up, 1 toward larger x, 2 down and 3 toward smaller x. The return is 0 for a move,
        // a getDigSlot number for a dig, -2 when the dig limit is reached, and -1 otherwise.
        if ((values[0] != 0 && values[0] != 3) || !flags[5])
            return -1;
        int nx = values[8];
        int ny = values[9];
        if (dir == 1)
            nx += 20;
        else
        if (dir == 3)
            nx -= 20;
        else
        if (dir == 0)
        {
            ny -= 20;
            // Upward moves are refused from the top four rows.
            if (values[9] / 20 < 4)
                return -1;
        } else
        if (dir == 2)
            ny += 20;
        Object map[] = (Object[])state[2];
        int tx = nx / 20;
        int ty = ny / 20;
        // nx is checked on its own because integer division rounds toward zero: nx = -10 gives tx
        // = 0, which would pass the tile check.
        if (nx >= 0 && tx >= 0 && tx < getMapWidth(map) && ty >= 0 && ty < getMapHeight(map))
        {
            new StringBuffer().append("mScrollingMap.getTileType( tilex, tiley ) ").append(getTileAt(map, tx, ty)).toString();
            int value;
            switch (value = getTileAt(map, tx, ty))
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 29:
            case 51:
                // Passable types start a one-tile move, turning first when the direction opposes
                // the facing.
                values[14] = dir;
                setTargetPosition(state, nx, ny);
                setStateWithNext(state, 1, dir);
                return 0;

            case 30:
            case 41:
            case 42:
            case 43:
            case 53:
            case 54:
            case 57:
            case 58:
                // Only sideways or downward digs are allowed here. Types 30 and 57 take four
                // cracks and the others one.
                if (dir != 3 && dir != 1 && dir != 2)
                    break;
                if (value != 30 && value != 57)
                    values[16] = 1;
                else
                    values[16] = 4;
                startDig(state, tx, ty, value, dir);
                return getDigSlot(value);

            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                // Types 31-38 need the dig count to be under its limit. A downward dig is refused
                // when the tile the character stands in is a support tile.
                if (!canDig(state))
                    return -2;
                if (dir == 2 && isSupport(map, tx + (ty - 1) * ((int[])map[1])[4]))
                    break;
                values[16] = 1;
                startDig(state, tx, ty, value, dir);
                return getDigSlot(value);

            case 39:
            case 40:
            case 48:
            case 49:
            case 50:
                values[16] = 1;
                startDig(state, tx, ty, value, dir);
                return getDigSlot(value);

            case 44:
                // Type 44 shows a marker on the target tile, while 56 sets one that paint does not
                // draw.
                setMarker(state, tx, ty, true);
                break;

            case 56:
                setMarker(state, tx, ty, false);
                break;

            default:
                break;
            }
            return -1;
        }
        return -1;
    }

    private static int getDigSlot(int type)
    {
        // Maps a diggable type to the number handleInput returns; any other type gives -1.
        switch (type)
        {
        case 30:
        case 54:
        case 57:
            return 16;

        case 31:
            return 4;

        case 32:
            return 5;

        case 33:
            return 6;

        case 34:
            return 7;

        case 35:
        case 38:
            return 8;

        case 36:
            return 9;

        case 37:
            return 10;

        case 39:
            return 11;

        case 40:
            return 12;

        case 41:
        case 58:
            return 13;

        case 42:
        case 53:
            return 14;

        case 43:
            return 15;

        default:
            return -1;
        }
    }

    private static boolean startDig(Object state[], int tx, int ty, int type, int dir)
    {
        boolean[] flags = (boolean[])state[0];
        int[] values = (int[])state[1];
        // Only direction 3 faces toward smaller x; up and down digs face toward larger x.
        if (dir == 3)
            flags[0] = false;
        else
            flags[0] = true;
        values[12] = tx;
        values[13] = ty;
        values[14] = dir;
        // The dig time comes from GameScreen.tileValues by type: for example, type 42 reads entry
        // 14 and type 33 entry 6.
        if (type == 30 || type == 57)
            values[3] = GameScreen.tileValues[16];
        else
        if (type >= 41 && type <= 43)
            values[3] = GameScreen.tileValues[type + 13 - 41];
        else
        if (type >= 31 && type <= 37)
            values[3] = GameScreen.tileValues[type + 4 - 31];
        else
        if (type >= 39 && type <= 40)
            values[3] = GameScreen.tileValues[type + 11 - 39];
        else
        if (type == 49 || type == 48 || type == 50)
            values[3] = GameScreen.tileValues[12];
        else
            values[3] = GameScreen.tileValues[16];
        setStateWithNext(state, 2, dir);
        return true;
    }

    private static void setStateWithNext(Object state[], int next, int dir)
    {
        boolean[] flags = (boolean[])state[0];
        // turning around first plays the turn animation
        if (dir == 3 && flags[0] || dir == 1 && !flags[0])
        {
            // The turn animation (state 4) plays with next queued, and updateCharacter switches to
            // it once the turn finishes.
            setStateAndNext(state, 4, next);
            return;
        }
        setState(state, next);
    }

    public static final int getTileType(Object state[])
    {
        int[] values = (int[])state[1];
        int tx = values[8] / 20;
        int ty = values[9] / 20;
        Object[] map = (Object[])state[2];
        // Type at the character's tile, foreground first, or -1 outside the map.
        if (tx >= 0 && tx < getMapWidth(map) && ty >= 0 && ty < getMapHeight(map))
            return getTileAt(map, tx, ty);
        return -1;
    }

    public static final boolean consumeFlag(Object state[])
    {
        boolean[] flags = (boolean[])state[0];
        // Returns flag 4 and clears it, so each state change updateCharacter reports is seen once.
        if (flags[4])
        {
            flags[4] = false;
            return true;
        }
        return false;
    }

    public static final void requestRedraw(Object state[])
    {
        ((boolean[])state[0])[5] = true;
    }

    private static void setState(Object state[], int newState)
    {
        new StringBuffer().append("SET STATE ").append(newState).toString();
        boolean[] flags = (boolean[])state[0];
        int[] values = (int[])state[1];
        Animation[] anims = (Animation[])state[3];
        // Entering the dig state sets the dig flag and flag 8, so the first update of the dig
        // already counts as a pass end.
        if (newState != 0 && newState == 2)
        {
            flags[2] = true;
            flags[8] = true;
        }
        values[0] = newState;
        switch (values[0])
        {
        // Each state has a pair of animations, and the odd one is used when facing toward larger
        // x.
        case 0:
            if (flags[0])
                values[2] = 1;
            else
                values[2] = 0;
            break;

        case 1:
            // A move picks its animation from the target's direction. Horizontal moves also set
            // the facing; vertical moves use 4 or 5 and leave the facing unchanged.
            if (values[10] > values[8])
            {
                flags[0] = true;
                values[2] = 3;
            } else
            if (values[10] < values[8])
            {
                flags[0] = false;
                values[2] = 2;
            } else
            if (values[11] > values[9])
                values[2] = 5;
            else
            if (values[11] < values[9])
                values[2] = 4;
            break;

        case 2:
        {
            if (values[14] == 0)
                values[2] = 12;
            else
            if (values[14] == 2)
                values[2] = 13;
            else
            if (flags[0])
                values[2] = 7;
            else
                values[2] = 6;
            // Dig duration in whole passes, with one pass for animations of fewer than three
            // frames. The dig time is then rounded down to whole passes: 1000 with a pass of 300
            // plays 3 passes and keeps 900. Zero passes finish at once.
            int loops = values[3] / anims[values[2]].getCellHeight();
            if (anims[values[2]].getFrameCount() < 3)
                loops = 1;
            // Looping is off, so leftover time carries across frames and the passes keep pace with
            // elapsed time.
            anims[values[2]].play(0, loops, false);
            values[3] = loops * anims[values[2]].getCellHeight();
            break;
        }

        case 3:
            if (flags[0])
                values[2] = 11;
            else
                values[2] = 10;
            // Plays once with looping on, one frame per update at most.
            anims[values[2]].play(0, 1, true);
            break;

        case 4:
            if (flags[0])
                values[2] = 9;
            else
                values[2] = 8;
            anims[values[2]].play(0, 1, true);
            break;

        case 7:
            if (flags[0])
                values[2] = 19;
            else
                values[2] = 18;
            anims[values[2]].play(0, 1, true);
            break;

        default:
            break;
        }
        values[15] = 0;
    }

    private static void setStateAndNext(Object state[], int newState, int next)
    {
        // Queues next in value 1; updateCharacter applies it once the new state's animation
        // finishes.
        new StringBuffer().append("SET STATE ").append(newState).append(" NEXT STATE ").append(next).toString();
        ((int[])state[1])[1] = next;
        setState(state, newState);
    }

    public static final int getX(Object state[])
    {
        return ((int[])state[1])[8];
    }

    public static final int getY(Object state[])
    {
        return ((int[])state[1])[9];
    }

    public static final int getTileX(Object state[])
    {
        return ((int[])state[1])[8] / 20;
    }

    public static final int getTileY(Object state[])
    {
        return ((int[])state[1])[9] / 20;
    }

    public static final int getTileIndex(Object state[])
    {
        int[] values = (int[])state[1];
        return values[8] / 20 + values[9] / 20 * getMapWidth((Object[])state[2]);
    }

    public static final int getCharacterState(Object state[])
    {
        return ((int[])state[1])[0];
    }

    public static final void setPosition(Object state[], int tx, int ty)
    {
        int[] values = (int[])state[1];
        // Places the character on the centre column and bottom pixel row of tile tx, ty: tile 2, 5
        // gives 50, 119. Start and target are set to the same point so no move is under way, and
        // the lift starts at 6 on a support tile.
        values[8] = tx * 20 + 10;
        values[9] = -1 + 20 * (ty + 1);
        if (isSupport((Object[])state[2], getTileIndex(state)))
            values[19] = 6;
        values[10] = values[8];
        values[6] = values[8];
        values[11] = values[9];
        values[7] = values[9];
    }

    private static void setTargetPosition(Object state[], int px, int py)
    {
        int[] values = (int[])state[1];
        // Starts a move from the current position to px, py; the caller sets the state.
        values[6] = values[8];
        values[7] = values[9];
        values[10] = px;
        values[11] = py;
    }

    public static final int getDigCount(Object state[])
    {
        return ((int[])state[1])[20];
    }

    public static final void clearDigCount(Object state[])
    {
        ((int[])state[1])[20] = 0;
    }

    public static final void incrementDigCount(Object state[])
    {
        if (canDig(state))
            ((int[])state[1])[20]++;
    }

    public static final void decrementDigCount(Object state[])
    {
        int[] values = (int[])state[1];
        // The count never goes below 0.
        values[20] = Math.max(0, values[20] - 1);
    }

    private static boolean canDig(Object state[])
    {
        // The limit comes from GameScreen.cellSizes at GameScreen.gridIndex.
        return ((int[])state[1])[20] < GameScreen.cellSizes[GameScreen.gridIndex];
    }

    public static final int getGold(Object state[])
    {
        return ((int[])state[1])[21];
    }

    public static final void clearGold(Object state[])
    {
        ((int[])state[1])[21] = 0;
    }

    public static final boolean consumeDirty(Object state[])
    {
        boolean[] flags = (boolean[])state[0];
        // Returns flag 7 and clears it.
        boolean v = flags[7];
        flags[7] = false;
        return v;
    }

    public static final int takeTarget(Object state[])
    {
        int[] values = (int[])state[1];
        // Value 18 holds a tile index kept negative until the dig that uses it completes. A
        // non-negative value is returned once and replaced with Integer.MIN_VALUE, so later calls
        // return -1.
        if (values[18] < 0)
            return -1;
        int target = values[18];
        values[18] = Integer.MIN_VALUE;
        return target;
    }

    /**
     * Stored negated so takeTarget holds it back until a dig makes it positive; index 0 stays 0
     * and is available at once.
     */
    public static final void setTargetIndex(Object state[], int index)
    {
        ((int[])state[1])[18] = -index;
    }

    public static int getPageCount(int level)
    {
        // Pages hold 300 ids each; a list of exactly 300 still counts two pages, the second empty.
        return 1 + animationIds[level].length / 300;
    }

    public static void preloadAnimations(int level, int page, int numberOfAnimations)
    {
        // Builds a looping animation for each id in the page that is not -1 and not cached yet.
        for (int i = page * 300; i < (page + 1) * 300 && i < animationIds[level].length; i++)
        {
            int id;
            if (i < animationIds[level].length && (id = animationIds[level][i]) != -1)
            {
                Integer key = new Integer(id);
                if (animationCache.get(key) == null)
                {
                    animationCache.put(key, new Animation(loadFrames(id), true));
                }
            }
        }

    }

    public static Animation getAnimationById(int id)
    {
        // Returns null for -1 and for ids that were never preloaded; the warning text is built and
        // discarded.
        if (id == -1)
            return null;
        Animation a;
        if ((a = (Animation)animationCache.get(new Integer(id))) == null)
            new StringBuffer().append("Warning: Animation ").append(id).append(" has not been loaded").toString();
        return a;
    }

    public static void initMap(Object map[], int colorIndex)
    {
        // Map layout: slot 0 holds three colours and slot 1 fifteen ints. Slots 2 and 3 are the
        // background and foreground tile arrays, slot 4 the tile set, and slot 5 the decorations.
        // colorIndex picks the sky colour kept in value 14.
        map[1] = new int[15];
        // Values: 0-1 view position, 2-3 view size in pixels, 4-5 map size in tiles, 6 deepest
        // row, 7-12 explosion state, 13 pending event.
        map[0] = new int[] { 7582968, 16765286, 11380223 };
        int color = ((int[])map[0])[colorIndex];
        ((int[])map[1])[14] = color;
        map[5] = new Animation[crackAnimIds.length];
        for (int i = crackAnimIds.length - 1; i >= 0; i--)
            ((Animation[])map[5])[i] = getAnimationById(crackAnimIds[i]);
    }

    public static final void setViewSize(Object map[], int w, int h)
    {
        int[] values = (int[])map[1];
        if (values[2] == w && values[3] == h)
            return;
        values[2] = w;
        values[3] = h;
    }

    public static final void setMapSize(Object map[], int w, int h)
    {
        int[] values = (int[])map[1];
        values[4] = w;
        values[5] = h;
    }

    /**
     * Clamps the view to the map in pixels. A map narrower than the view gives a negative x: 200
     * pixels wide with a 240 view yields -40 for any x of 0 or more.
     */
    public static final void setViewPosition(Object map[], int px, int py)
    {
        int[] values = (int[])map[1];
        values[0] = px;
        values[1] = py;
        int w = values[2];
        int h = values[3];
        if (values[0] < 0)
            values[0] = 0;
        else if (values[0] + w > values[4] * 20)
            values[0] = values[4] * 20 - values[2];
        if (values[1] < 0)
        {
            values[1] = 0;
            return;
        }
        if (values[1] + h > values[5] * 20)
            values[1] = values[5] * 20 - values[3];
    }

    public static final int getViewX(Object map[])
    {
        return ((int[])map[1])[0];
    }

    public static final int getViewY(Object map[])
    {
        return ((int[])map[1])[1];
    }

    public static final int getMapWidth(Object map[])
    {
        return ((int[])map[1])[4];
    }

    private static int getMapHeight(Object map[])
    {
        return ((int[])map[1])[5];
    }

    public static final int getTileCount(Object map[])
    {
        int[] values = (int[])map[1];
        return values[4] * values[5];
    }

    public static final void updateExplosion(Object map[], int elapsed)
    {
        int[] values = (int[])map[1];
        // While a blast has power above 1, it steps every 200 time units, and each step spends one
        // power. A blast of power 3 therefore covers three steps: the start and two continuations.
        if (values[10] > 1)
        {
            values[12] += elapsed;
            if (values[12] >= 200)
            {
                values[12] = 0;
                dynamiteExplode(map, 0, 0, 0, 0, null, null);
            }
        }
    }

    /**
     * Draws tile images in 20-pixel cells offset by the view, skipping cells off screen. Then,
     * while the view is near the top, it fills the sky band with value 14 and draws the decoration
     * animations for row 3.
     */
    public static final void paintMap(Object map[], Graphics g, int ox, int oy)
    {
        int[] values = (int[])map[1];
        ResourceEntry[] background = (ResourceEntry[])map[2];
        ResourceEntry[] foreground = (ResourceEntry[])map[3];
        int viewW = values[2];
        int viewH = values[3];
        int viewX = values[0];
        int viewY = values[1];
        int skyBottom = -values[1];
        SelectMenu.getSharedState();
        int cols = viewW;
        int rows = viewH;
        // The loop bounds are the view size capped at the map size in tiles. With the view
        // measured in pixels this usually covers every column and row, and off-screen cells are
        // culled below.
        if (cols > values[4])
            cols = values[4];
        if (rows > values[5])
            rows = values[5];
        int rowStart = 0;
        SelectMenu.getSharedState();
        int screenW = GameView.getCanvasWidth();
        int screenH = GameView.getCanvasHeight();
        for (int row = 0; row < rows; row++)
        {
            int index = rowStart;
            int sy = -viewY + row * 20;
            if (sy + 20 >= 0 && sy < screenH)
            {
                for (int col = 0; col < cols; col++)
                {
                    int sx = -viewX + col * 20;
                    // the top four rows are never drawn as tiles
                    if (sx + 20 >= 0 && sx < screenW && index >= values[4] << 2)
                    {
                        if (background[index] != null)
                            g.drawImage(background[index].image, sx, sy, 20);
                        if (foreground[index] != null)
                        {
                            Image image = foreground[index].image;
                            if (image != null)
                                g.drawImage(image, sx, sy, 20);
                        }
                    }
                    index++;
                }
            }
            rowStart += values[4];
        }
        // skyBottom is -viewY. The band above the tile rows is 80 pixels (four rows of 20), so it
        // shows while viewY is at most 80.
        if (skyBottom >= -80)
        {
            g.setClip(0, 0, viewW, skyBottom + 80);
            g.setColor(values[14]);
            g.fillRect(0, 0, GameView.getCanvasWidth(), GameView.getCanvasHeight());
            int col = values[0] / 20;
            int lastCol = col + viewW / 20;
            lastCol++;
            // Decorations come from row 3 and are drawn at skyBottom + 60, the top of that row on
            // screen; a background type t selects decoration t - 19.
            int rowOfs = 3 * values[4];
            int drawY = skyBottom + 60;
            int drawX = col * 20 - values[0];
            Animation[] decorations = (Animation[])map[5];
            while (col <= lastCol)
            {
                ResourceEntry tile;
                int animIndex;
                if ((tile = background[rowOfs + col]) != null && (animIndex = tile.type - 19) >= 0 && animIndex < decorations.length)
                    decorations[animIndex].draw(g, drawX, drawY);
                col++;
                drawX += 20;
            }
            // Resets the clip to the full view.
            g.setClip(0, 0, viewW, viewH);
        }
    }

    public static final int getPixelWidth(Object map[])
    {
        return ((int[])map[1])[4] * 20;
    }

    public static final int getPixelHeight(Object map[])
    {
        return ((int[])map[1])[5] * 20;
    }

    public static final void setBackgroundTiles(Object map[], ResourceEntry tiles[])
    {
        map[2] = tiles;
    }

    public static final void setForegroundTiles(Object map[], ResourceEntry tiles[])
    {
        map[3] = tiles;
    }

    public static final void resetMap(Object map[])
    {
        updateLadders(map);
        int[] values = (int[])map[1];
        values[10] = -1;
        values[13] = -1;
        values[6] = 0;
    }

    public static final void setTileSet(Object map[], SectionTable tileSet)
    {
        map[4] = tileSet;
    }

    public static final void setTile(Object map[], int index, int backgroundType, int foregroundType)
    {
        setTile(map, index, backgroundType, foregroundType, true);
    }

    // -99 leaves a layer unchanged, -98 clears the foreground
    public static final void setTile(Object map[], int index, int backgroundType, int foregroundType, boolean notify)
    {
        // Searches the tile set's sections and entries from last to first for the first entry of
        // each requested type; a foreground match also needs an image. Returns as soon as both
        // layers are settled.
        ResourceEntry[] background = (ResourceEntry[])map[2];
        ResourceEntry[] foreground = (ResourceEntry[])map[3];
        // Clearing a foreground of type 50 with notify set raises event 2 for takeEvent.
        if (foregroundType == -98)
        {
            if (notify && foreground[index] != null && foreground[index].type == 50)
                ((int[])map[1])[13] = 2;
            foreground[index] = null;
            foregroundType = -99;
        }
        int type;
        // A background of type 26-28 is never replaced, although any -98 foreground clear above
        // has already been done.
        if (background[index] != null && ((type = background[index].type) == 26 || type == 27 || type == 28))
            return;
        for (int i = ((SectionTable)map[4]).sections.length - 1; i >= 0; i--)
        {
            SectionGroup group = ((SectionTable)map[4]).sections[i];
            for (int j = group.entries.length - 1; j >= 0; j--)
            {
                ResourceEntry tile;
                if ((tile = group.entries[j]) != null)
                {
                    if (backgroundType != -99 && tile.type == backgroundType)
                    {
                        background[index] = tile;
                        backgroundType = -99;
                    }
                    if (foregroundType != -99 && tile.type == foregroundType && tile.image != null)
                    {
                        foreground[index] = tile;
                        foregroundType = -99;
                    }
                }
            }
            if (backgroundType == -99 && foregroundType == -99)
                return;
        }
    }

    private static boolean isSolidAt(Object map[], int tx, int ty)
    {
        // Types above 29 count as solid; columns outside the map and rows from the last row down
        // do not.
        int[] values = (int[])map[1];
        if (tx >= 0 && tx < values[4] && ty < values[5])
        {
            if (getTileAt(map, tx, ty) <= 29)
                return false;
            return true;
        }
        return false;
    }

    private static boolean hasGoldAt(Object map[], int index)
    {
        // Foreground types 31-38 count as gold.
        ResourceEntry[] foreground = (ResourceEntry[])map[3];
        if (foreground[index] == null)
            return false;
        if (foreground[index].type >= 31 && foreground[index].type <= 38)
            return true;
        return false;
    }

    private static void updateTile(Object map[], int tx, int ty)
    {
        // Applies one crack. Foreground types step down a chain: 43 to 42 to 41 to cleared, 40 to
        // 39, and 32-38 to the type for the slot's remaining value, while 31, 39 and 48-50 clear.
        // With no foreground, background 30 and 57 become 9 and collapse the tile above, and 53
        // becomes 58, which then becomes 30. Ladders are recomputed afterward.
        int[] values = (int[])map[1];
        ResourceEntry[] background = (ResourceEntry[])map[2];
        ResourceEntry[] foreground = (ResourceEntry[])map[3];
        int index = tx + ty * values[4];
        if (foreground[index] != null)
        {
            int type;
            switch (type = foreground[index].type)
            {
            case 31:
            case 39:
                foreground[index] = null;
                break;

            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                setTile(map, index, -99, getGoldTileType(SelectMenu.getSlotValue(SelectMenu.getSharedState(), index)));
                break;

            case 40:
                setTile(map, index, -99, type - 1);
                break;

            case 41:
                setTile(map, index, -99, -98);
                break;

            case 42:
                setTile(map, index, -99, 41);
                break;

            case 43:
                setTile(map, index, -99, 42);
                break;

            case 48:
            case 49:
            case 50:
                setTile(map, index, -99, -98);
                break;

            case 54:
                setTile(map, index, 9, -98);
                collapseTile(map, index - values[4]);
                break;

            default:
                break;
            }
        } else
        {
            int type = background[index].type;
            switch (type)
            {
            case 30:
            case 57:
                setTile(map, index, 9, -98);
                collapseTile(map, index - values[4]);
                break;

            case 53:
                setTile(map, index, 58, -98);
                break;

            case 58:
                setTile(map, index, 30, -98);
                break;

            default:
                break;
            }
        }
        updateLadders(map);
    }

    private static boolean explodeTile(Object map[], int tx, int ty, int foregroundType, boolean vertical, Object unused[])
    {
        // Applies one blast step to tile tx, ty and returns whether the blast may go on past it.
        // Columns outside the map stop it. Support tiles collapse and stop a vertical blast but
        // let a horizontal one pass unchanged, and type 23 and several foreground types stop it.
        int[] values = (int[])map[1];
        if (tx < 0 || tx >= values[4])
            return false;
        ResourceEntry[] background = (ResourceEntry[])map[2];
        ResourceEntry[] foreground = (ResourceEntry[])map[3];
        int index = tx + ty * values[4];
        if (isSupport(map, index))
        {
            if (vertical)
            {
                collapseTile(map, tx + ty * values[4]);
                return false;
            }
            return true;
        }
        if (getTileIndexAt(map, index) == 23)
            return false;
        if (foreground[index] != null)
        {
            new StringBuffer().append("foreground ").append(foreground[index]).toString();
            int type = foreground[index].type;
            switch (type)
            {
            case 19:
            case 20:
            case 21:
            case 22:
                collapseTile(map, index);
                return false;

            case 23:
            case 29:
            case 44:
            case 51:
                return false;

            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            {
                // gold is pushed into the open neighbours on either side
                Object[] items = SelectMenu.getSharedState();
                new StringBuffer().append("Explode tile Gold----------- items.getGold( mapIndex ) ").append(SelectMenu.getSlotValue(items, index)).toString();
                // One unit leaves the tile's slot first. The rest goes to neighbours across the
                // blast direction (left and right for a vertical blast, above and below for a
                // horizontal one) that have background 30 and an empty or gold foreground.
                SelectMenu.reduceSlot(items, index);
                int gold = SelectMenu.getSlotValue(items, index);
                int first = -1;
                int second = -1;
                if (vertical)
                {
                    if (tx > 0)
                        first = index - 1;
                    if (tx < values[4] - 1)
                        second = index + 1;
                } else
                {
                    if (ty > 0)
                        first = index - values[4];
                    if (ty < values[5] - 1)
                        second = index + values[4];
                }
                new StringBuffer().append("mapIndex1 ").append(first).append(",").append(second).append(" gold ").append(gold).toString();
                boolean toFirst = false;
                boolean toSecond = false;
                if (first != -1 && background[first].type == 30 && (foreground[first] == null || hasGoldAt(map, first)))
                    toFirst = true;
                if (second != -1 && background[second].type == 30 && (foreground[second] == null || hasGoldAt(map, second)))
                    toSecond = true;
                if (!toFirst && !toSecond)
                {
                    // With no neighbour to take it, the slot is emptied.
                    SelectMenu.takeFromSlot(items, index, 9999);
                } else
                {
                    // With two takers, each gets half, so an odd amount loses one: 5 gives 2 and
                    // 2. An amount of 1 goes to the second neighbour only.
                    if (toFirst && toSecond)
                    {
                        if (gold == 1)
                            toFirst = false;
                        else
                            gold /= 2;
                    }
                    if (toFirst)
                    {
                        new StringBuffer().append("add to 1 gold ").append(gold).toString();
                        SelectMenu.addToSlot(items, first, gold);
                        setTile(map, first, -99, getGoldTileType(SelectMenu.getSlotValue(items, first)));
                    }
                    if (toSecond)
                    {
                        new StringBuffer().append("add to 2 gold ").append(gold).toString();
                        SelectMenu.addToSlot(items, second, gold);
                        setTile(map, second, -99, getGoldTileType(SelectMenu.getSlotValue(items, second)));
                    }
                }
                setTile(map, index, 9, -98);
                break;
            }

            case 48:
                return false;

            case 49:
                return false;

            case 50:
                return false;

            default:
                foreground[index] = null;
                break;
            }
        }
        // A cleared tile becomes background 9 with the blast's foreground type: 4 on a vertical
        // blast's first step, and unchanged (-99) otherwise.
        if (foreground[index] == null && background[index] != null)
        {
            setTile(map, index, 9, foregroundType);
            return true;
        }
        return false;
    }

    public static final boolean isDiggable(Object map[], int index)
    {
        // False for foreground types 29, 44, 48, 49 and 50 and for a cell with neither layer; true
        // otherwise.
        ResourceEntry[] foreground = (ResourceEntry[])map[3];
        if (foreground[index] != null)
        {
            int type;
            if ((type = foreground[index].type) == 44 || type == 29 || type == 48 || type == 50 || type == 49)
                return false;
        } else if (((ResourceEntry[])map[2])[index] == null)
        {
            return false;
        }
        return true;
    }

    public static final void dynamiteExplode(Object map[], int tx, int ty, int dir, int power, Object unused1[], Object unused2[])
    {
        new StringBuffer().append("dynamiteExplode x,y ").append(tx).append(",").append(ty).toString();
        // Starts or continues a blast. A call made while no blast above power 1 is running starts
        // one at tx, ty with direction dir (0 up, 1 toward larger x, 2 down, 3 toward smaller x)
        // and the given power; later calls spend one power and advance. Front value 7 moves along
        // the direction and front value 8 moves the other way.
        int[] values = (int[])map[1];
        boolean started = false;
        // A continuation call made after both fronts have stopped ends the blast by zeroing its
        // power.
        if (power == 0 && values[7] == -1 && values[8] == -1)
        {
            values[10] = 0;
            return;
        }
        if (values[10] <= 1)
        {
            values[7] = tx;
            values[9] = ty;
            values[10] = power;
            values[11] = dir;
            values[8] = -1;
            int split;
            // A blast toward smaller x asks getExplosionPower how to split it. A result of 0 turns
            // it toward larger x at full power. Any other result below power starts a second front
            // at tx and sets the shared power to that value.
            if (dir == 3 && (split = getExplosionPower(map, tx, ty, power)) != power)
            {
                if (split == 0)
                {
                    values[11] = 1;
                } else
                {
                    values[8] = tx;
                    values[10] = split;
                }
            }
            started = true;
            values[12] = 0;
        } else
        {
            new StringBuffer().append("EXPLOSION mDynamitePower ").append(values[10]).toString();
            values[10]--;
        }
        int dx = 0;
        int dy = 0;
        switch (values[11])
        {
        case 0:
            dy = -1;
            break;

        case 1:
            dx = 1;
            break;

        case 2:
            dy = 1;
            break;

        case 3:
            dx = -1;
            break;

        default:
            break;
        }
        int foregroundType = -99;
        // A vertical blast collapses its starting tile and leaves foreground type 4 on the tiles
        // of its first step.
        if (started && dy != 0)
        {
            foregroundType = 4;
            collapseTile(map, tx + ty * values[4]);
        }
        // The fronts advance only while the row is not negative and the next row is inside the
        // map; a front stops for good once explodeTile returns false.
        if ((values[7] >= 0 || values[8] >= 0) && values[9] >= 0 && values[9] + dy < values[5])
        {
            if (values[7] != -1)
            {
                values[7] += dx;
                values[9] += dy;
                new StringBuffer().append("explodeTile x,y ").append(values[7]).append(",").append(values[9]).toString();
                if (!explodeTile(map, values[7], values[9], foregroundType, dy != 0, null))
                    values[7] = -1;
            }
            if (values[8] != -1)
            {
                values[8] -= dx;
                if (!explodeTile(map, values[8], values[9], foregroundType, dy != 0, null))
                    values[8] = -1;
            }
        }
        updateLadders(map);
    }

    public static final int getExplosionPower(Object map[], int tx, int ty, int power)
    {
        // Decides the split for a blast toward smaller x: 0 sends all of it toward larger x, power
        // keeps it all going toward smaller x, and power / 2 splits it. A blocking neighbour (44,
        // 48, 49 or 50) on one side sends it to the other side. Failing that, a solid neighbour on
        // only one side draws it toward that side.
        int left = getTileAt(map, tx - 1, ty);
        int right = getTileAt(map, tx + 1, ty);
        boolean leftBlocked = left == 44 || left == 50 || left == 48 || left == 49;
        boolean rightBlocked = right == 44 || right == 50 || right == 48 || right == 49;
        boolean leftSolid = tx > 0 && isSolidAt(map, tx - 1, ty);
        boolean rightSolid = tx < ((int[])map[1])[4] - 1 && isSolidAt(map, tx + 1, ty);
        if (leftBlocked && !rightBlocked)
            return 0;
        if (!leftBlocked && rightBlocked)
            return power;
        if (leftSolid && !rightSolid)
            return power;
        if (rightSolid && !leftSolid)
            return 0;
        return power / 2;
    }

    private static boolean collapseTile(Object map[], int index)
    {
        // Turns types 19-23 into background 23 and adjusts the left and right neighbours within
        // the row. On the left, 21 or 14 become 20 and 19 becomes 22; on the right, 21 or 13
        // become 19 and 20 becomes 22. Returns whether anything collapsed.
        int[] values = (int[])map[1];
        int type = getTileIndexAt(map, index);
        if (type == 19 || type == 20 || type == 21 || type == 23 || type == 22)
        {
            int col = index % values[4];
            setTile(map, index, 23, -99);
            if (col > 0)
            {
                int left = getTileIndexAt(map, index - 1);
                if (left == 21 || left == 14)
                    setTile(map, index - 1, 20, -99);
                else if (left == 19)
                    setTile(map, index - 1, 22, -99);
            }
            if (col < values[4] - 1)
            {
                int right = getTileIndexAt(map, index + 1);
                if (right == 21 || right == 13)
                    setTile(map, index + 1, 19, -99);
                else if (right == 20)
                    setTile(map, index + 1, 22, -99);
            }
            return true;
        }
        return false;
    }

    private static int getTileAt(Object map[], int tx, int ty)
    {
        // Row-major lookup with no bounds check; callers check tx and ty.
        return getTileIndexAt(map, ty * ((int[])map[1])[4] + tx);
    }

    public static final int getTileIndexAt(Object map[], int index)
    {
        // The foreground type wins over the background; -1 when both layers are empty.
        ResourceEntry[] foreground = (ResourceEntry[])map[3];
        if (foreground[index] != null)
            return foreground[index].type;
        ResourceEntry[] background = (ResourceEntry[])map[2];
        if (background[index] != null)
            return background[index].type;
        return -1;
    }

    private static boolean isSupport(Object map[], int index)
    {
        // Support types are 10-16 and 19-22.
        int type = getTileIndexAt(map, index);
        if (type != 19 && type != 20 && type != 21 && type != 13 && type != 14 && type != 15
                && type != 16 && type != 12 && type != 11 && type != 22 && type != 10)
            return false;
        return true;
    }

    private static boolean isOpenTile(Object map[], int index)
    {
        // Open types are 0-9 and 26-28; indexes outside the map, including negative ones, are not
        // open.
        int[] values = (int[])map[1];
        int tx = index % values[4];
        int ty = index / values[4];
        if (tx >= 0 && tx < values[4] && ty >= 0 && ty < values[5])
        {
            int type = getTileAt(map, tx, ty);
            if (type >= 0 && type <= 9)
                return true;
            if (type != 26 && type != 27 && type != 28)
                return false;
            return true;
        }
        return false;
    }

    private static void updateLadders(Object map[])
    {
        // Rewrites every interior open tile, skipping the first row and the outer columns. A tile
        // with an open tile or a type 23 tile above becomes background 8 with foreground 4,
        // whatever its other neighbours. Otherwise a tile with an open tile below becomes
        // background 1 with its foreground cleared. The scan runs top to bottom, so later tiles
        // see earlier changes.
        int[] values = (int[])map[1];
        int width = values[4];
        for (int row = 1; row < values[5]; row++)
        {
            int index = row * width + 1;
            for (int col = 1; col < width - 1; col++)
            {
                if (isOpenTile(map, index))
                {
                    boolean left = isOpenTile(map, index - 1);
                    boolean right = isOpenTile(map, index + 1);
                    boolean above = isOpenTile(map, index - width);
                    boolean below = isOpenTile(map, index + width);
                    if (above)
                    {
                        if (below)
                        {
                            if (!left && !right)
                            {
                                int aboveIndex = index - width;
                                boolean shaftAbove;
                                if (aboveIndex >= 0 && aboveIndex < values[5] * values[4])
                                {
                                    int type = getTileIndexAt(map, aboveIndex);
                                    shaftAbove = type == 4 || type == 5 || type == 6;
                                } else
                                {
                                    shaftAbove = false;
                                }
                                if (shaftAbove && getTileIndexAt(map, index - width) != 6)
                                    setTile(map, index, 8, 4, true);
                                else
                                    setTile(map, index, 8, 4, true);
                            } else
                            {
                                setTile(map, index, 8, 4, true);
                            }
                        } else
                        {
                            setTile(map, index, 8, 4, true);
                        }
                    } else if (getTileIndexAt(map, index - width) == 23)
                    {
                        setTile(map, index, 8, 4, true);
                    } else if (below)
                    {
                        setTile(map, index, 1, -98, true);
                    }
                }
                index++;
            }
        }
    }

    private static int getGoldTileType(int gold)
    {
        // Maps an amount to a type. 0 clears the foreground; otherwise the result is 31 plus the
        // index of the first class in GameScreen.tileClasses not below the amount, or of the last
        // class when none is. Example with classes 1, 5, 10: 3 gives 32 and 50 gives 33.
        if (gold == 0)
            return -98;
        for (int i = 0; i < GameScreen.tileClasses.length; i++)
        {
            if (gold <= GameScreen.tileClasses[i])
                return i + 31;
        }
        return 31 + GameScreen.tileClasses.length - 1;
    }

    public static final int getDeepestRow(Object map[])
    {
        return ((int[])map[1])[6];
    }

    public static final void updateDeepestRow(Object map[], int row)
    {
        // Counts rows from the first row below the top four, plus one, and stores the result if it
        // is a new maximum: row 10 gives 7.
        row -= 4;
        row++;
        int[] values = (int[])map[1];
        if (row > values[6])
            values[6] = row;
    }

    public static final int takeEvent(Object map[])
    {
        int[] values = (int[])map[1];
        // Returns the pending event and resets it to -1, which means none.
        int event = values[13];
        values[13] = -1;
        return event;
    }

    public static void setFirst(int values[], int value)
    {
        values[0] = value;
    }

    static
    {
        // Fills the id tables, creates the image registry with room for 100 slots and sets the
        // neutral effect values.
        crackAnimIds = new int[] {
            65556, 65557, 65558, 65559, 65560, -1
        };
        animationCache = new Hashtable();
        animationIds = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, 65554, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, 65555, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65576, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65556, 65557, 65558, 65559, 65560, -1,
                -1, -1, -1, 65561, 65562, 65563, 65564, 65565, 65566, 65567, 65568, 65569, 65570, 65571, 65572, 65573,
                65574, -1, -1, -1, -1, 65575, 65576, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1}};
        tileAnimIds = new int[] {
            65561, 65562, 65563, 65564, 65565, 65566, 65567, 65568, 65569, 65570,
            65571, 65572, 65573, 65574, -1, -1, -1, -1, 65575, 65576
        };
        images = new Vector(100, 100);
        imageRefCounts = new short[100];
        imageKeys = new int[100];
        imageTypes = new byte[100];
        imageScales = new short[100];
        resetTint();
    }
}
