import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer {

    Image buffer;
    Graphics graphics;
    boolean dirty;
    int pixelWidth;
    int pixelHeight;
    int rotatedWidth;
    int rotatedHeight;
    int pixelRows[][];
    int drawParams[];
    int drawnParams[];
    int originX;
    int originY;
    int cornerX[];
    int cornerY[];
    int width;
    int height;
    static int sharedPixels[];

    /**
     * Ensures the pixel row buffer holds at least minSize entries.
     * Returns true if the buffer was reallocated (with 20% extra space when allowGrowth is set).
     */
    final boolean allocRow(int row, int minSize, boolean allowGrowth) {
        // A new row starts zeroed and old contents are not copied. With growth, a minSize of 100
        // allocates 120.
        if(pixelRows[row] == null || minSize > pixelRows[row].length) {
            if(allowGrowth) minSize = minSize * 120 / 100;
            pixelRows[row] = new int[minSize];
            return true;
        }
        return false;
    }

    final int[] currentPixels() {
        // Row 8 is returned only when drawParams[0] equals this exact value; any other value reads
        // row 0.
        return drawParams[0] != -8355712 ? pixelRows[0] : pixelRows[8];
    }

    public ImageBuffer() {
        pixelRows = new int[9][];
        drawParams = new int[6];
    }
}
