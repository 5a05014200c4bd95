/*
 * Shows one touch-zoomable image that is cached as a local file whose name is derived from its
 * URL, with a spinner in its place while that file is missing. setImageSource cancels any running
 * load, starts a download through the shared command manager when the file is absent, and redraws.
 * The load callbacks hide the spinner, and only for results that match the current source do they
 * clear the running command and redraw from the file.
 */
package com.cynovel.staroeradio.collection.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cynovel.staroeradio.collection.support.SRPathSupport;
import com.cynovel.staroeradio.commands.CommandBase;
import com.cynovel.staroeradio.commands.CommandCallback;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.staroeradio.commands.SRImageLoadCommand;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

import junit.framework.Assert;

public class TrackMetainfoImageCell extends FrameLayout {

    private ImageViewTouch m_imageView;
    private ProgressBar m_activityIndicator;

    private String m_imageSource;
    private SRImageLoadCommand m_loadImageCommand;
    private CommandCallback m_loadImageCommandListener;

    public TrackMetainfoImageCell(Context context) {
        super(context);
        init();
    }

    public void setImageSource(String url) {
        // A load still running for an earlier source is cancelled, and its result no longer comes here.
        if (m_loadImageCommand != null) {
            CommandManager.sharedManager().cancelCommand(m_loadImageCommand);
            m_loadImageCommand.setCallback(null);
        }
        // The cache path is derived from the URL each time, so the same URL always maps to the
        // same file, and a file left by an earlier load skips the download.
        m_imageSource = url;

        String imagePath = SRPathSupport.imageFilePath(SRPathSupport.fileNameForURL(m_imageSource));
        File imageFile = new File(imagePath);
        if (!imageFile.exists())
            downloadImage();

        // Also runs right after a download starts; with no file yet it only shows the spinner and
        // hides the image.
        updateContent();
    }

    public String getImageSourceURL() {
        return m_imageSource;
    }

    public ImageViewTouch getImageView() {
        return  m_imageView;
    }

    protected void init() {

        m_imageView = new ImageViewTouch(getContext(), null);
        m_imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(m_imageView);

        m_activityIndicator = new ProgressBar(getContext());
        m_activityIndicator.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((FrameLayout.LayoutParams)m_activityIndicator.getLayoutParams()).gravity = Gravity.CENTER;
        m_activityIndicator.setIndeterminate(true);
        // Stays hidden until updateContent finds no file, or a file that cannot be decoded.
        m_activityIndicator.setVisibility(INVISIBLE);
        addView(m_activityIndicator);

        // One listener is shared by every load this cell starts; each handler compares the
        // command's URL with the current source, ignoring case, because a load may finish after
        // setImageSource has moved on to another image.
        m_loadImageCommandListener = new CommandCallback() {
            @Override
            public void commandSucceded(CommandBase command) {
                m_activityIndicator.setVisibility(View.INVISIBLE);
                SRImageLoadCommand loadImageCommand = (SRImageLoadCommand) command;
                final String imageUrl = loadImageCommand.loadedImageURL();
                if (imageUrl.equalsIgnoreCase(m_imageSource)) {
                    m_loadImageCommand = null;
                    updateContent();
                } else {
                    // A success for a different URL is treated as a broken assumption: the JUnit
                    // assertion fails and throws.
                    Assert.assertTrue("TrackMetainfoCell>>> Received response on other command!", false);
                }
            }

            @Override
            public void commandFailed(CommandBase command) {
                m_activityIndicator.setVisibility(View.INVISIBLE);
                Log.w("SR", "TrackMetainfoCell>>> command failed!");
                SRImageLoadCommand loadImageCommand = (SRImageLoadCommand) command;
                final String imageUrl = loadImageCommand.loadedImageURL();
                // If no file was written, the redraw shows the spinner again; no new download is
                // started here.
                if (imageUrl.equalsIgnoreCase(m_imageSource)) {
                    m_loadImageCommand = null;
                    updateContent();
                }
            }

            @Override
            public void commandCancelled(CommandBase command) {
                m_activityIndicator.setVisibility(View.INVISIBLE);
                Log.w("SR", "TrackMetainfoCell>>> command cancelled!");
                SRImageLoadCommand loadImageCommand = (SRImageLoadCommand) command;
                final String imageUrl = loadImageCommand.loadedImageURL();
                // A cancellation only drops the command reference and leaves the view as it is.
                if (imageUrl.equalsIgnoreCase(m_imageSource)) {
                    m_loadImageCommand = null;
                }
            }
        };

    }

    /**
     * Leaves the cell in one of two states: image shown with the spinner hidden, or spinner shown
     * with the image hidden. A missing file and a file that fails to decode both give the spinner.
     */
    protected void updateContent() {

        File imageFile = new File(SRPathSupport.imageFilePath(SRPathSupport.fileNameForURL(m_imageSource)));

        if (!imageFile.exists()) {
            m_activityIndicator.setVisibility(VISIBLE);
            m_imageView.setVisibility(INVISIBLE);
            return;
        }

        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            m_imageView.setImageBitmap(bitmap);
            m_activityIndicator.setVisibility(INVISIBLE);
            m_imageView.setVisibility(VISIBLE);
        } else {
            m_activityIndicator.setVisibility(VISIBLE);
            m_imageView.setVisibility(INVISIBLE);
        }

    }

    private void downloadImage() {
        // The download target is the same cache path that updateContent and getBitmap later read
        // from.
        m_loadImageCommand = new SRImageLoadCommand(m_imageSource, SRPathSupport.imageFilePath(SRPathSupport.fileNameForURL(m_imageSource)));
        m_loadImageCommand.setCallback(m_loadImageCommandListener);
        CommandManager.sharedManager().sendCommand(m_loadImageCommand, true);
    }

    /**
     * Returns null when the file is missing, cannot be decoded, or decoding runs out of memory;
     * that error is caught so a very large image leaves the spinner instead of ending the app.
     */
    private Bitmap getBitmap(){

        Bitmap bitmap = null;
        File f = new File(SRPathSupport.imageFilePath(SRPathSupport.fileNameForURL(m_imageSource)));

        if(f.exists()) {
            try {
                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            } catch(OutOfMemoryError ignored) { }
        }

        return bitmap;

    }

}
