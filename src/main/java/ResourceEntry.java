/*
 * Loads a resource's bytes on demand, storing the first byte as type and loading an image.
 */
import javax.microedition.lcdui.Image;

public final class ResourceEntry {

    public ResourceEntry(int resId) {
        this.resId = resId;
    }
    private final int resId;
    Image image;
    int type;

    public final void load(Renderer rend) {
        if(image != null) return;
        byte resData[] = GameView.loadAsset(resId);
        type = resData[0];
        int imgId;
        // Bytes 2–5 form a big-endian int, and an id of -1 means no image is loaded.
        if((imgId = (resData[2] << 24) | ((resData[3] & 0xFF) << 16) | ((resData[4] & 0xFF) << 8) | (resData[5] & 0xFF)) != -1) image = Animation.loadImage(imgId, 0, 1024);
    }
}
