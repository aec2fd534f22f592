package de.evbenia.workbench.ui.images;

import de.evbenia.core.facades.ManagedElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javafx.scene.image.Image;

/**
 * Instances of this class hold an image and manage the loading of this image through an 
 * {@link ImageManager}.
 *
 */
public class ImageWrapper extends ManagedElement {

    /*
     * Instances of this class are also used as 'temporary' images. For a temporary image
     * the attribute mgr is null.
     */
    private final ImageManager mgr;
    /** The ID of the image */
    public int id;
    /** Width of the image */
    public double width;
    /** Height of the image */
    public double height;
    /** Name of the image file */
    public String fileName;
    /** Size of the image as byte */
    public int length;
    /** 
     * Flag indicating whether the image is stored alongside the data file or in an external directory
     */
    public boolean standalone = true;
    /** The image object to draw on the canvas */
    public Image image;

    /** Indicates whether the image is currently being loaded through the {@link ImageManager} */
    public boolean loading;
    /** List of requesters which requested the image */
    private Set<IImageTarget> requesters = new HashSet<>();
    /** Id of the substitute image if this image is not available */
    public int substitute;

    /** Marks whether the image was newly imported
     * or loaded from the model file.  */
    public boolean isNew;
    /** Marks whether keeping the ratio should be preserved */
    public boolean preserveRatio;
    /** Marks whether the image should be drawn smoothly */
    public boolean smooth;

    /**
     * Creates a new image wrapper
     * @param mgr The image manager which is responsible for the image
     */
    public ImageWrapper(ImageManager mgr) {
        // The image stays null and the size stays 0 until the manager loads the file or
        // readFromInputStream and setAttributes fill them in.
        this.mgr = mgr;
    }

    /**
     * Creates a temporary image wrapping a given image.
     * @param image The image to be wrapped
     */
    public ImageWrapper(Image image) {
        // A temporary image has no manager, so requestImage returns this wrapped image directly
        // and never asks for a load.
        this.mgr = null;
        this.image = image;
    }

    /**
     * Creates a new image wrapper.
     * @param mgr The image manager which is responsible for the image
     * @param id The ID of the image
     * @param img The JavaFX image to be wrapped
     * @param fileName The file name of the image
     * @param length The length of the image in bytes
     * @param standalone whether the image should be stored alongside the model file
     */
    public ImageWrapper(ImageManager mgr, int id, Image img, String fileName, int length, boolean standalone) {
        this.mgr = mgr;
        this.id = id;
        // The size starts as the image's own pixel size. setAttributes can later replace it with a
        // requested display size.
        this.width = img.getWidth();
        this.height = img.getHeight();
        this.fileName = fileName;
        this.length = length;
        this.image = img;
        this.standalone = standalone;
    }
    
    /**
     * Sets the attributes affecting the display of an image.
     * @param requestedWidth the image's display width
     * @param requestedHeight the image's display height
     * @param preserveRatio whether to preserve the image's original ratio
     * @param smooth whether to use smoothed resampling
     */
    public void setAttributes(double requestedWidth, double requestedHeight, boolean preserveRatio, boolean smooth) {
        // A requested size of 0 means "keep the current value". For example, setAttributes(0, 50,
        // ...) changes only the height.
        if (requestedWidth != 0)
            this.width = requestedWidth;
        if (requestedHeight != 0)
            this.height = requestedHeight;
        this.preserveRatio = preserveRatio;
        this.smooth = smooth;
    }

    /**
     * Writes the image object to a given data stream.
     * @param out The data output stream
     * @throws IOException 
     */
    public void fillOutputStream(DataOutputStream out) throws IOException {
        // The field order must match readFromInputStream exactly: int, double, double, UTF, int,
        // boolean. writeUTF throws on a null fileName.
        out.writeInt(id);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeUTF(fileName);
        out.writeInt(length);
        out.writeBoolean(standalone);
    }

    /**
     * Reads an image object from a data input stream.
     * @param in The data input stream
     * @throws IOException 
     */
    public void readFromInputStream(DataInputStream in) throws IOException {
        id = in.readInt();
        width = in.readDouble();
        height = in.readDouble();
        fileName = in.readUTF();
        length = in.readInt();
        // Old-format records end after the length. Reading a boolean there would consume the first
        // byte of the next record. standalone keeps its current value, which is true unless
        // changed.
        if (!mgr.isOld) // the old format has no standalone flag
            standalone = in.readBoolean();
    }

    /**
     * Updates this image with the properties from another image wrapper.
     * @param other The image wrapper to update with
     */
    public synchronized void update(ImageWrapper other) {
        // The id, fileName and standalone flag are kept. Requesters are merged, not replaced, so
        // listeners of both wrappers get notified.
        width = other.width;
        height = other.height;
        length = other.length;
        image = other.image;
        loading = other.loading;
        requesters.addAll(other.requesters);
    }

    /**
     * Requests to load the image through the image manager, if there is one.
     * @return The JavaFX image object or null, if not already loaded
     */
    public synchronized Image requestImage() {
        // The result is whatever image is set at this moment, which is null until imageLoaded has
        // run. Callers needing the result should register with addListener.
        if (mgr != null) {
            mgr.requestImage(this);
        }
        return image;
    }

    /**
     * Registers a target to be notified once the image has been loaded and requests the image.
     * @param target The instance needing to be notified when the image has been loaded
     * @return The JavaFX image object or null, if not already loaded
     */
    public Image requestImage(IImageTarget target) {
        addListener(target);
        return requestImage();
    }

    /**
     * Registers an object which is notified as soon as the image has been loaded.
     * @param target The instance needing to be notified when the image has been loaded
     */
    public synchronized void addListener(IImageTarget target) {
        // A Set holds the targets, so adding the same target twice still gives only one
        // notification.
        requesters.add(target);
    }

    /**
     * Sets the loaded image and notifies and removes all requesters.
     */
    synchronized void imageLoaded(Image image) {
        // The image is assigned before the callbacks so that listeners can read it. Each requester
        // is removed after its callback, so it is notified once per registration.
        this.image = image;
        for (Iterator<IImageTarget> it = requesters.iterator(); it.hasNext();) {
            IImageTarget listener = it.next();
            listener.imageLoaded();
            it.remove();
        }
    }


    /**
     * @return The image's URL in the format image:"id".image
     */
    public String getImageUrl() {
        // For example, id 7 gives "image:7.image".
        return "image:"+getImageFile();
    }


    /**
     * @return the image's file name in the format "id".image
     */
    public String getImageFile() {
        return id + ".image";
    }

    /**
     * Drops all requesters after loading the image failed.
     */
    synchronized void loadingFailed() {
        // Requesters are dropped without any callback, and the image field is left unchanged.
        requesters.clear();
    }

}
