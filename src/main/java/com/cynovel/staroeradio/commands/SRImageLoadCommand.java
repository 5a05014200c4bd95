/*
 * Downloads an image from a URL and writes it to a given file path. run() builds the URL and opens
 * a stream with a 5000 ms connect timeout through getStreamFromURL. It hands the stream to
 * saveImage, which copies the bytes into a sibling "_temp" file and renames that over the
 * destination only when it is non-empty; the result picks commandSucceded or commandFailed. equals
 * compares only the source URL, so two commands fetching the same image to different paths count
 * as equal. The remaining helpers decode a Bitmap from a URL or compress one into a cache
 * directory as PNG or JPEG.
 */
package com.cynovel.staroeradio.commands;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cynovel.staroeradio.collection.support.SRPathSupport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SRImageLoadCommand extends CommandBase {

    public String loadedImageURL() { return m_imageURL; }
    private String m_imageURL;
    private String m_destinationPath;

    /**
     * Passes a null callback to CommandBase.
     */
    public SRImageLoadCommand(String imageURL, String imageDstPath) {
        super(null);
        m_imageURL = imageURL;
        m_destinationPath = imageDstPath;
    }

    /**
     * Without a destination, run() ends in commandFailed unless cancelled, because saveImage
     * rejects a null path.
     */
    public SRImageLoadCommand(String imageURL) {
        super(null);
        m_imageURL = imageURL;
        m_destinationPath = null;
    }

    @Override
    public boolean equals(Object object) {
        // Requires a non-null URL on this instance, since its equals call is made on that value.
        if (object == null) return false;
        if (object == this) return true;
        if (object.getClass() != getClass()) return false;
        SRImageLoadCommand rhs = (SRImageLoadCommand) object;
        return loadedImageURL().equals(rhs.loadedImageURL());
    }

    @Override
    public void run() {
        // Cancellation is checked only here, before any network work starts.
        if (isCancelled()) return;

        // A malformed URL leaves url null, which getStreamFromURL turns into a null stream and so
        // a failure.
        URL url = null;
        try {
            url = new URL(m_imageURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        Log.d("SR", "SRImageLoadCommand>>> load image: " + m_destinationPath);
        BufferedInputStream  bis = getStreamFromURL(url);
        if (bis != null) {
            Log.d("SR", "SRImageLoadCommand>>> save image: " + m_destinationPath);
            if (saveImage(bis, m_destinationPath)) {
                Log.d("SR", "SRImageLoadCommand>>> load image succeded: " + m_destinationPath);
                commandSucceded();
            } else {
                Log.d("SR", "SRImageLoadCommand>>> load image failed: " + m_destinationPath);
                commandFailed();
            }
        } else {
            Log.d("SR", "SRImageLoadCommand>>> load image failed: " + m_destinationPath);
            commandFailed();
        }
    }

    private BufferedInputStream getStreamFromURL(URL url) {
        if (url == null)
            return null;
        BufferedInputStream inputStream = null;
        try {
            URLConnection urlConnection = url.openConnection();
            // The 5000 ms limit applies to establishing the connection.
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return inputStream;
    }

    /**
     * Closes bis when the path is null, and after the copy whether it succeeds or fails.
     */
    private boolean saveImage(BufferedInputStream bis, String localPath) {
        if (localPath == null) {
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        // create temporary file
        String tmpPath = new StringBuilder(localPath).append("_temp").toString();
        // For "/cache/a.jpg" the bytes first go to "/cache/a.jpg_temp", so a download that fails
        // partway does not overwrite an existing file at the destination.
        File temporaryFile = new File(tmpPath);
        OutputStream output = null;
        try {
            output = new FileOutputStream(temporaryFile);
        } catch (Exception e1) {
            Log.w("SR", "Saving image error: " + e1.getLocalizedMessage());
            return false;
        }
        byte data[] = new byte[1024];
        int count = 0;
        try {
            // read returns -1 at end of stream, which ends the loop. A zero-byte read writes
            // nothing and the loop continues.
            while ((count = bis.read(data, 0, data.length)) >= 0) {
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // On a read or write failure, both streams are closed and false is returned before any
            // rename.
            try {
                output.close();
                bis.close();
                return false;
            } catch (Exception e1) {
                Log.w("SR", "Saving image error: " + e1.getLocalizedMessage());
                return false;
            }
        }
        try {
            output.close();
            bis.close();
        } catch (Exception e1) {
            Log.w("SR", "Saving image error: " + e1.getLocalizedMessage());
            return false;
        }
        // An empty download counts as a failure. Otherwise success depends on File.renameTo, which
        // reports failure by returning false rather than throwing.
        return temporaryFile.length() > 0 ? temporaryFile.renameTo(new File(localPath)) : false;
    }

    /**
     * Decodes the whole response with BitmapFactory. Returns null on a connection error or a close
     * error; otherwise it returns whatever decodeStream gives, which is null for undecodable data.
     */
    private Bitmap loadImage(URL url) {
        if (url == null)
            return null;
        InputStream is;
        try {
            URLConnection conn = url.openConnection();
            conn.connect();

            is = conn.getInputStream();
        } catch (IOException e) {
            Log.d("Your tag here", "Connection error");
            return null;
        }
        BufferedInputStream bis = new BufferedInputStream(is);
        Bitmap bm = BitmapFactory.decodeStream(bis);
        try {
            bis.close();
        } catch (IOException e) {
            Log.d("Your tag here", "Connection error");
            return null;
        }
        return bm;
    }

    /**
     * Returns false when SRPathSupport gives no SD cache directory.
     */
    private boolean saveBitmapOnSD(Bitmap bmp, String picName) {
        String imgDirectory = SRPathSupport.appSDCacheDirectory();
        if (imgDirectory == null) return false;
        return saveBitmapAction(bmp, picName, imgDirectory);
    }

    /**
     * Returns false when SRPathSupport gives no app cache directory.
     */
    private boolean saveBitmapOnDevice(Bitmap bmp, String picName) {
        String imgDirectory = SRPathSupport.appCacheDirectory();
        if (imgDirectory == null) return false;
        return saveBitmapAction(bmp, picName, imgDirectory);
    }

    private boolean saveBitmapAction(Bitmap bmp, String picName, String directory) {
        if (directory == null) return false;
        try {
            File file = new File(directory, picName);
            FileOutputStream out = new FileOutputStream(file);
            // The extension after the last dot picks PNG, compared case-insensitively; any other
            // extension is written as JPEG.
            boolean isPng = picName.substring(picName.lastIndexOf('.') + 1).toLowerCase().equalsIgnoreCase("png");
            // Quality 80 matters only for JPEG, since PNG output is lossless and ignores it.
            if (!bmp.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, out)) {
                return false;
            }
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            Log.w("SR", "Saving image error: " + e.getLocalizedMessage());
        }
        return false;
    }
}
