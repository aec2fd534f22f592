package de.evbenia.workbench.ui.images;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.xml.XMLEncrypter;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.workbench.I18NKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.scene.image.Image;

/**
 * The ImageManager collects all images stored in the image location of the repository
 * and gives access to them by their id.
 *
 */
@SuppressWarnings("nls")
public class ImageManager implements IApplicationComponent, IElementManager {

    /**
     * Version of the saved data (in imageList.dat)
     */
    private static int VERSION = 0x01;

    private static ImageWrapper dummyWrapper;

    private static Image dummy;

    private Environment env;

    /**
     * Map of all wrapped images with their id.<br>
     * Using this map, ImageViews can request images
     */
    private final Map<Integer, ImageWrapper> images = new ConcurrentHashMap<>();
    
    /**
     * Map all temporarily wrapped images ({@link #createImageList()} and their substitute image
     */
    private final Map<Integer, ImageWrapper> tempImages = new HashMap<>();

    /**
     * Is loading of images completed? ({@link #getImage(int)} and {@link #getImage(String)} will be blocked
     */
    private volatile boolean loaded;
    
    /**
     * is imageList written with an older version (no version byte at its start)
     */
    boolean isOld;
    
    /**
     * Everytime something changes in the imageList.<br>
     */
    public final ChangeTrigger<Void> changeTrigger = new ChangeTrigger<>();

    
    
    public ImageManager() {

    }
    
    @Override public String getId() {
        return "ImageManager";
    }

    @Override public double getPriorityLevel() {
        return 10.9;
    }

    @Override public void initialize(Environment env) {
        this.env = env;        
    }

    @Override public void start() throws Exception {
        // Loading runs on its own thread. Callers of getImage wait for it through waitForLoading.
        ExecutionEngine.runInNewThread(() -> {
            URL url = FxmlLoadHelper.class.getClassLoader().getResource("images/image_loading.png");
            InputStream is = null;
            try {
                is = url.openStream();
                dummy = new Image(is);
                is.close();
                dummyWrapper = new ImageWrapper(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Resource imageList = env.policy.getImageLocation().createResource("imageList.dat");
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(imageList.getInputStream());
                // Files written by saveImageList start with the VERSION byte; older files do not.
                // For those, the stream is reopened so reading starts again at byte 0.
                isOld = (dis.readByte() != VERSION);
                if (isOld) {
                    dis.close();
                    dis = new DataInputStream(imageList.getInputStream());
                }
                
                // Reads records until EOFException marks the end of the list.
                while (true) {
                    ImageWrapper image = new ImageWrapper(this);
                    image.readFromInputStream(dis);
                    images.put(image.id, image);
                    image.deletedProp().addListener(getDeleteListener(image));
                }
            } catch (EOFException e) {
                // end of the image list reached
            } catch (Exception e) {
                // Any failure other than end of file rebuilds the list from the image files
                // themselves.
                createImageList();
            } finally {
                try {
                    if (dis != null) dis.close();
                } catch (IOException e) {
                }
            }
            // Set even after a failed rebuild, so waiting callers stop waiting.
            loaded = true;

        });
    }
    
    private synchronized void saveImageList() {
        // Nothing is written while loading finds no image, so no list is made for an image
        // location without images. Once loaded, an emptied map is written like any other.
        if (images.isEmpty() && !loaded) return;
        try {
            Resource imageList = env.policy.getImageLocation().createResource("imageList.dat");
            imageList.mkdirs();
            DataOutputStream out = new DataOutputStream(imageList.getOutputStream());
            try {
                // The version byte comes first; start() uses it to tell the format apart.
                out.write((byte)VERSION);
                Iterator<ImageWrapper> it = images.values().iterator();
                while (it.hasNext()) {
                    it.next().fillOutputStream(out);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.showError(this, I18NKeys.imageManagerSaveProblem, e);
        }
    }

    @Override public void dispose() {
    }

    /**
     * While images are loaded from the image repository, this image will be shown as default image
     * @return the dummy
     */
    public static Image getDummy() {
        return dummy;
    }
    
    /**
     * While images are loaded from the image repository, this wrapper should be used to ensure
     * that while loading the image, the correct size of the image will be used
     * @return the dummyWrapper
     */
    public static ImageWrapper getDummyWrapper() {
        return dummyWrapper;
    }

    /**
     * @return List of all images that are standalone, sorted by file name
     */
    public List<ImageWrapper> getFixImages() {
        return images.values().stream()
        .filter((i) -> i.standalone)
        .sorted( (i1,i2) -> i1.fileName.toLowerCase().compareTo(i2.fileName.toLowerCase()) )
        .collect(Collectors.toList());
    }
    
    /**
     * Uses the id in the url to get the requested image, or the substitute image from the cache
     * created with {@link #createImageList()} if the image file was a duplicate of another one
     * @param urlString 
     * @return the wrapper or null
     */
    public ImageWrapper getImage(String urlString) {
        waitForLoading();
        ImageWrapper wrapper = null;
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        // The file name of the path must parse as an int id. Otherwise NumberFormatException is
        // thrown to the caller.
        int id = Integer.parseInt(FileUtil.getFileName(url.getPath()));
        wrapper = images.get(id);
        if (wrapper == null) {
            // An id removed as a duplicate by createImageList is redirected to the image that was
            // kept.
            wrapper = tempImages.get(id);
            if (wrapper != null) wrapper = images.get(wrapper.substitute);
        }
        return wrapper;
    }

    /**
     * @param id
     * @return the wrapper or null
     */
    public ImageWrapper getImage(int id) {
        waitForLoading();
        return images.get(id);
    }

    /**
     * Use this method also to request an existing image from an id (file name starting with "image").<br>
     * If an image with the same content already exists, that image is returned with the new file name.
     * @param fName
     * @param standalone
     * @return the wrapper
     */
    public ImageWrapper newImage(String fName, boolean standalone) {
        // Drops the 6-character "file:/" prefix so the rest can be opened as a file path.
        if (fName.startsWith("file:/")) { //$NON-NLS-1$
            fName = fName.substring(6);
        }
        fName = XMLEncrypter.unEscape(fName);
        ImageWrapper wrapper = null;
        try {
            // Names starting with "image" refer to registered images. They are looked up by id
            // without reading any file, and an unknown id returns null.
            if (fName.startsWith("image")) {
                int id = Integer.parseInt(FileUtil.getFileName(fName));
                return images.get(id);
            }
            ByteArrayOutputStream bos  = new ByteArrayOutputStream();
            FileInputStream fin = new FileInputStream(fName);
            try {
                FileUtil.copyData(bos, fin);
            } finally {
                fin.close();
            }
            byte[] bytes = bos.toByteArray();
            fName = FileUtil.getFileNameWithExtension(fName);
            // Identical content reuses the existing wrapper, which takes the new file name instead
            // of a new id.
            for (ImageWrapper candidate : images.values()) {
                if (checkCandidate(candidate, bytes)) {
                    candidate.fileName = fName;
                    saveImageList();
                    return candidate;
                }
            }
            
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            Image img = new Image(in);
            wrapper = new ImageWrapper(this, 0, img, fName, bytes.length, standalone);
            wrapper.id = createNextId();
            wrapper.isNew = true;
            images.put(wrapper.id, wrapper);
            wrapper.deletedProp().addListener(getDeleteListener(wrapper));
            // Rewinds to the start after Image consumed the stream, so the same bytes are written
            // to the file.
            in.reset();
            Resource file = env.policy.getImageLocation().createResource(wrapper.getImageFile());
            file.mkdirs();
            OutputStream out = file.getOutputStream();
            try {
                FileUtil.copyData(out, in);
            } finally {
                out.close();
            }
            saveImageList();
            changeTrigger.changed();
        } catch (IOException e) {
            Logger.showError(this, I18NKeys.imageManagerRegisterProblem, e);
        }
        return wrapper;
        
    }



    private boolean checkCandidate(ImageWrapper candidate, byte[] bytes) {
        // Lengths are compared first so files of a different size are never read.
        if (candidate == null || candidate.length != bytes.length) return false;
        Resource file = env.policy.getImageLocation().createResource(candidate.getImageFile());
        byte[] candidateBytes = getBytes(file);
        // A null from getBytes never equals the bytes, so an unreadable candidate is not a match.
        if (Arrays.equals(bytes, candidateBytes)) {
            if (candidate.image == null) {
                // The returned candidate always carries a decoded image.
                candidate.image = new Image(new ByteArrayInputStream(candidateBytes));
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a listener that removes the image and deletes its file when the deleted property changes
     * @param wrapper
     * @return the listener
     */
    private ChangeListener<? super Boolean> getDeleteListener(final ImageWrapper wrapper) {
        return (observable,oldValue,deleted) -> {
            // remove returns null once the image is already gone, so deletion, save and
            // notification happen at most once per image.
            if (images.remove(wrapper.id) != null) {
                Resource file = env.policy.getImageLocation().createResource(wrapper.getImageFile());
                try {
                    file.delete();
                } catch (IOException e) {
                    Logger.logInternalError(ImageManager.this, "failed to delete image: " + wrapper.getImageFile(), e);
                    // On failure the image is out of the map but stays listed in imageList.dat.
                    return;
                }
                saveImageList();
                changeTrigger.changed();
            }
        };
    }

    /**
     * Waits up to 4 seconds until loading of the image list is completed
     */
    private void waitForLoading() {

        if (!loaded) {
            long start = System.currentTimeMillis();
            // Polls every 100 ms and gives up after 4000 ms, continuing with whatever has loaded
            // so far.
            while (!loaded && (System.currentTimeMillis()-start) < 4000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Loads the image of the wrapper in a new thread, if it is not loaded yet
     * @param image
     */
    synchronized void requestImage(ImageWrapper image) {
        if (image.image != null) {
            image.imageLoaded(image.image);
        } else {
            // Together with synchronized, the loading flag keeps a second request from starting
            // another reader.
            if (image.loading) return; // We are already loading
            image.loading = true;
            ExecutionEngine.runInNewThread(() -> { 
                try {
                    InputStream in = env.policy.getImageLocation().createResource(image.getImageFile()).getInputStream();
                    boolean changed = false;
                    if (image.length != in.available()) {
                        image.length = in.available();
                        changed = true;
                    }
                    // Decoded at the stored size. The size actually produced is written back and
                    // saved only if it differs.
                    Image img = new Image(in, image.width, image.height, image.preserveRatio, image.smooth);
                    in.close();
                    double width = img.getWidth();
                    if (image.width != width) {
                        image.width = width;
                        changed = true;
                    }
                    double height = img.getHeight();
                    if (image.height != height) {
                        image.height = height;
                        changed = true;
                    }
                    if (changed) saveImageList();
                    image.imageLoaded(img);
                    return;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    Logger.showMessage(new I18NMessage(I18NKeys.imageManagerLoadProblem, e, image.id, image.fileName));
                }
                // Reached on any failure. A missing file is not reported to the user.
                image.loadingFailed();
            });
        }   
    }

    /**
     * This method is used by ImageURLStreamHandler
     * @param url
     * @return the stream or null
     */
    public InputStream getInputStream(URL url) {
        InputStream in = null;
        try {
            // Only image: URLs are served; any other protocol gets null.
            if ("image".equals(url.getProtocol())) {
                in = env.policy.getImageLocation().createResource(url.getPath()).getInputStream();
            }
        } catch (IOException e) {
        }
        return in;
    }

    /**
     * @return a random id not yet used
     */
    private Integer createNextId() {
        // Random id from 1 to 10000 (Math.random() * 10000 truncates to 0..9999), retried until
        // unused.
        Integer id = 1 + (int)(Math.random() * 10000);
        Set<Integer> ids = images.keySet();
        while (ids.contains(id)) {
            id = 1 + (int)(Math.random() * 10000);
        }
        return id;
    }
    
    /**
     * Searches all files in the image location and collects data from them.
     * Compares the data to recognize duplicates, deletes them and maps them to the image that
     * was kept.
     */
    private void createImageList() {
        List<Resource> files = null;
        Map<Integer,byte[]> data = new HashMap<>();
        
        try {
            files = env.policy.getImageLocation().members();
        } catch (IOException e) {
        }
        // Without a readable image location nothing is rebuilt or saved.
        if (files == null) return;
        for (Resource file : files) {
            int id = 0;
            try {
                // Only files whose name parses as a number count as images; all others are
                // skipped.
                id = Integer.parseInt(FileUtil.getFileName(file.getName()));
            } catch (NumberFormatException e) {
                continue;
            }
            try {
                byte[] bytes = getBytes(file);
                if (bytes == null) continue;
                ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
                Image img = new Image(bin);
                ImageWrapper wrapper = new ImageWrapper(this, id, img, "", bytes.length, true);
                boolean doubleImage = false;
                // Each file is compared with every image kept so far. The first kept image with
                // equal bytes wins, and the later file is the one deleted.
                for (Integer keptId : data.keySet()) {
                    byte[] keptBytes = data.get(keptId);
                    if (Arrays.equals(bytes, keptBytes)) {
                        // The duplicate is kept only in tempImages, so getImage(String) can still
                        // resolve its old id.
                        tempImages.put(id, wrapper);
                        wrapper.substitute = keptId;
                        file.delete();
                        doubleImage = true;
                        break;
                    }
                }
                if (!doubleImage) {
                    data.put(id,bytes);
                    images.put(id, wrapper);
                    wrapper.deletedProp().addListener(getDeleteListener(wrapper));
                }
            } catch (IOException e) {
            }
        }
        saveImageList();
    }

    /**
     * @param file
     * @return the content of the file or null
     */
    private byte[] getBytes(Resource file)  {
        InputStream is = null;
        try {
            is = file.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileUtil.copyData(bos, is);
            is.close();
            // Returns null on any read error; callers treat that as "no content".
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
    
    @Override public UndoManager getUndoManager() {
        return null;
    }

    @Override public boolean isAllowed(CommandType commandType, JobContext ctx) {
        return true;
    }
}
